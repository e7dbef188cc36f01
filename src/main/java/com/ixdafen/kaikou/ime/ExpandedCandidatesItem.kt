/*
 * Renders one cell of the expanded candidate grid: a full-width box at least 46dp tall, with right
 * and bottom dividers and the candidate text centred. Tapping the cell runs CandidateClick for its
 * index, which commits that candidate.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.ixdafen.kaikou.pinyin.PinyinCandidate

internal class ExpandedCandidatesItem(
    private val items: List<PinyinCandidate>,
    private val line: Color,
    private val ctl: KbController,
    private val s: KbState,
    private val c: KbColors,
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyGridItemScope, it: Int) {
        val cand = items[it]
        // Both callbacks are remembered, so they are rebuilt only when the line colour, or the
        // controller, index or state, changes.
        Box(
            Modifier.fillMaxWidth().heightIn(min = 46.dp)
                .drawBehind(remember(line) { DrawDividers(line) })
                .tap(remember(ctl, it, s) { CandidateClick(ctl, it, s) }),
            contentAlignment = Alignment.Center,
        ) {
            T(cand.text, 19f, c.label, Modifier.padding(horizontal = 8.dp))
        }
    }
}
