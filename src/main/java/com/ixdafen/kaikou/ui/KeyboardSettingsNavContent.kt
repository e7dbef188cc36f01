package com.ixdafen.kaikou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Group body of KeyboardSettingsScreen: the pinyin navigation row
internal class KeyboardSettingsNavContent(
    private val fuzzyOn: Boolean,
    private val onPinyin: () -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
        // The subtitle shows whether fuzzy sound is on. Tapping the row calls onPinyin.
        NavRow("拼音输入", if (fuzzyOn) "模糊音开" else "模糊音关", null, onPinyin)
    }
}
