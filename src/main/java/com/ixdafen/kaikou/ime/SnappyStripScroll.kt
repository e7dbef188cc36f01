/*
 * Animates the strip's scroll state to the given offset in pixels.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.foundation.ScrollState

// 选词条滚动到指定偏移（带动画）
internal suspend fun snappyStripScroll(scroll: ScrollState, offset: Int) {
    scroll.animateScrollTo(offset)
}
