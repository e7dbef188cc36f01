/*
 * Models one key as an absolute rectangle with a fixed 45 dp height and a squared-distance test to
 * a point.
 */
package com.ixdafen.kaikou.ime

// 键模型:x/y/w 为绝对坐标,kind 区分键类型,edge 标记边缘键
internal data class KeyDef(val id: String, val kind: KeyKind, val x: Float, val y: Float, val w: Float, val label: String = "", val edge: Int = 0) {
    val h get() = 45f                           // 键高固定 45
    val cx get() = x + w / 2; val cy get() = y + h / 2
    // 点到键矩形的距离平方,在矩形内为 0
    fun dist(px: Float, py: Float): Float {
        // The result is zero inside the key; for example, a point 3 right of the key and
        // vertically inside gives 9.
        val dx = maxOf(maxOf(x - px, px - (x + w)), 0f); val dy = maxOf(maxOf(y - py, py - (y + h)), 0f)
        return dx * dx + dy * dy
    }
}
