/*
 * Jumps instantly, with no animation; i must be a valid index into starts.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.foundation.lazy.grid.LazyGridState

/** 把网格滚到指定分区起点。 */
suspend fun scrollToEmojiStart(grid: LazyGridState, starts: List<Int>, i: Int) {
    grid.scrollToItem(starts[i])
}
