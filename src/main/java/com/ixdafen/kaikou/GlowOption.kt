package com.ixdafen.kaikou

// 发光色：start → end 的双色渐变；start==end 为纯色。
data class GlowOption(val id: String, val name: String, val start: Long, val end: Long = start) {
    /**
     * Omitting end gives a solid color, since end defaults to start.
     */
    val isSolid: Boolean get() = start == end
    val color: Long get() = start   // 取起端色
}
