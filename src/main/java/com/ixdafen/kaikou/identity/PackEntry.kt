/*
 * One word entry in a pack.
 */
package com.ixdafen.kaikou.identity

/** 包内词条；sig 存在时 sig ≥ 2 为强信号，否则取 hot。 */
data class PackEntry(
    val w: String, val py: String, val wt: Int, val hot: Boolean, val sig: Int?
) {
    val key: String get() = py.replace(" ", "")
    /**
     * Example: sig 1 gives false even if hot; a null sig falls back to hot.
     */
    val strong: Boolean get() = sig?.let { it >= 2 } ?: hot
}
