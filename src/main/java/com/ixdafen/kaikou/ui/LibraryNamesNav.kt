/*
 * Draws three library entry rows in a fixed order, separated by dividers. Each row picks its
 * subtitle from its own LibraryStats count and passes its own key to onOpen.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ixdafen.kaikou.profile.LibraryStats

internal class LibraryNamesNav(
    private val st: LibraryStats,
    private val onOpen: (String) -> Unit,
) {
    /**
     * 资料库页中人名、常用词和自动学到的词的入口行。
     */
    @Composable
    fun ColumnScope.Content() {
        // The caller tells the rows apart only by these keys: "people", "words" and "autolearned".
        NavRow("人名",
            count(st.names), if (st.names > 0) "说到或打到时优先认成这些名字" else "还没有 · 加上家人、同事的名字，说到时不再认错") { onOpen("people") }
        RowDivider()
        NavRow("常用词",
            count(st.words), if (st.words > 0) "拼音和语音都会优先这些词" else "还没有 · 加上你常说的产品名、地名、行话") { onOpen("words") }
        RowDivider()
        // As with the rows above, a count of zero switches the subtitle to the prompt explaining
        // how entries appear.
        NavRow("✦ 自动学到",
            count(st.auto), if (st.auto > 0) "你改对过的词，已算在人名和常用词里" else "还没有 · 用开口键盘把认错的词改对，就会记下") { onOpen("autolearned") }
    }
}
