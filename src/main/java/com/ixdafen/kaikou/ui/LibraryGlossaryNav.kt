/*
 * Draws the library page's glossary entry row and reports taps to the caller with the key
 * "glossary".
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.ixdafen.kaikou.profile.LibraryStats

internal class LibraryGlossaryNav(
    private val st: LibraryStats,
    private val onOpen: (String) -> Unit,
) {
    /**
     * 资料库页中术语表的入口行。
     */
    @Composable
    fun ColumnScope.Content() {
        // Only a count above zero shows the usage hint. Zero, or any lower value, shows the
        // empty-state prompt instead.
        NavRow("术语表",
            count(st.glossary), if (st.glossary > 0) "固定的中英对照，翻译时照用" else "还没有 · 加上要固定译法的词，比如公司名、产品名") { onOpen("glossary") }
    }
}
