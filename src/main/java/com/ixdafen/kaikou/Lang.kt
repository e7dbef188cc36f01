package com.ixdafen.kaikou

/** 目标语言：code 为语言代码，zh/native 给界面显示 */
data class Lang(val code: String, val zh: String, val native: String) {
    /** 短标签 */
    val short get() = if (code == "none") "不翻译" else code.uppercase()
    /** 完整标签 */
    val label get() = if (code == "none") "不翻译（只输入中文）" else "$zh · $native"
}
