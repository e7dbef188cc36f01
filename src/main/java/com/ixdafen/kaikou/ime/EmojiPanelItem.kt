/*
 * Renders the emoji at the given index, centered in a 47 dp column that fills the row height.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 单个 emoji 单元格（点击上屏 + 触觉）。 */
@Composable
fun LazyGridItemScope.EmojiPanelItem(index: Int, items: List<String>, ctl: KbController) {
    // index must lie within items, or this lookup throws.
    val e = items[index]
    Box(
        Modifier.width(47.dp).fillMaxHeight()
            .tap { ctl.hapticKey(false); ctl.insertEmoji(e) },
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps the glyph on one line inside the narrow 47 dp cell, styled with
        // NoPad.
        Text(e, fontSize = 32.sp, maxLines = 1, style = NoPad)
    }
}
