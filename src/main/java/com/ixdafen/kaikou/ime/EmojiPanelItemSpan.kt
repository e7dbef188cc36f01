/*
 * Adapts an item-aware span lambda into the index-only span callback a lazy grid expects, looking
 * up each index's item.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

private class EmojiPanelItemSpan(
    private val span: LazyGridItemSpanScope.(Int, Any?) -> GridItemSpan, private val items: List<Any?>,
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // index must lie within items.
        return span(scope, index, items[index])
    }
}
