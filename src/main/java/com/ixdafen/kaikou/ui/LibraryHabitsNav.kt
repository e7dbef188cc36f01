/*
 * Draws the library page's speaking-habits entry row and reports taps to the caller with the key
 * "habits".
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ixdafen.kaikou.profile.LibraryStats

internal class LibraryHabitsNav(
    private val st: LibraryStats,
    private val onOpen: (String) -> Unit,
) {
    /**
     * 资料库页中“我的说话习惯”的入口行。
     */
    @Composable
    fun ColumnScope.Content() {
        // Only a positive notes count gives the descriptive subtitle. Otherwise an empty-state
        // prompt about importing is shown.
        NavRow("我的说话习惯",
            count(st.notes), if (st.notes > 0) "称呼、做什么的、说话方式和翻译偏好" else "还没有 · 从 AI 导入后，这里会记下你的说话方式") { onOpen("habits") }
    }
}
