/*
 * Renders a single tappable settings row for clearing learned words, driven by two states the
 * caller owns. A tap only sets confirm to true; clearing and setting cleared happen elsewhere.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class PinyinSettingsClearLearned(
    private val confirm: MutableState<Boolean>,
    private val cleared: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Tapping stays enabled after clearing, so the confirmation can be raised again.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { confirm.value = true }
                .padding(horizontal = 18.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The label reads as already cleared once cleared is true.
            Text(
                if (cleared.value) "已清除学到的词" else "清除学到的词",
                color = KColors.danger,
                fontSize = 16.sp,
            )
        }
    }
}
