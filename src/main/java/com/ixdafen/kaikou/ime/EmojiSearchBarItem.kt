package com.ixdafen.kaikou.ime

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class EmojiSearchBarItem(
    private val items: List<String>,
    private val ctl: KbController,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, it: Int) {
        val emoji = items[it]
        // Each cell is a fixed 40dp wide, fills the bar's height and centres the emoji. The tap
        // handler is remembered per controller and emoji, so it is rebuilt only when either
        // changes.
        Box(
            Modifier.width(40.dp).fillMaxHeight()
                .tap(remember(ctl, emoji) { EmojiSearchBarTap(ctl, emoji) }),
            contentAlignment = Alignment.Center,
        ) { Text(emoji, fontSize = 26.sp, maxLines = 1, style = NoPad) }
    }
}
