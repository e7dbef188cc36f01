/*
 * Maps a tap's x-position on the candidate row to a candidate index, splitting each gap between
 * cells at its midpoint, and decides whether a release moved little enough to count as a tap.
 */
package com.ixdafen.kaikou.ime

import kotlin.math.abs

/** 候選列點擊容錯：點在兩格縫隙時回送離最近的格，而不是丟掉這次點選。 */
object CandidateHit {
    // 左右容錯(dp)
    const val SLOP_X_DP = 14f
    // 上下容錯(dp)，比左右寬
    const val SLOP_Y_DP = 40f

    /** 整列點擊 -> 依 x 找該送出的候選 index。spans 為空回 null。 */
    fun index(x: Float, spans: List<Pair<Float, Float>>): Int? {
        if (spans.isEmpty()) return null
        spans.forEachIndexed { i, (l, r) ->
            val nextL = spans.getOrNull(i + 1)?.first
            // Example: spans (0,50) and (60,100) give a boundary of 55, so x=57 picks index 1.
            val hit = if (nextL == null) Float.POSITIVE_INFINITY else (r + nextL) / 2f
            if (i == 0 && x < l) return 0
            if (x < hit) return i
        }
        return spans.lastIndex
    }

    /** true 代表這個放開算「乾淨的點選」(沒拖成滑動)。 */
    fun stillTap(dx: Float, dy: Float, density: Float): Boolean =
        abs(dx) <= SLOP_X_DP * density && abs(dy) <= SLOP_Y_DP * density
}
