/*
 * Turns a span lambda that takes an index and its candidate into the scope-and-index form a lazy
 * grid expects. It runs the lambda with the grid's span scope as its receiver.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.ixdafen.kaikou.pinyin.PinyinCandidate

internal class ExpandedCandidatesSpan(
    private val span: LazyGridItemSpanScope.(Int, Any) -> GridItemSpan,
    private val items: List<PinyinCandidate>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, it: Int): GridItemSpan =
        scope.span(it, items[it])
}
