package com.ixdafen.kaikou

// 历史记录：时间、字数、语音时长、类型、语言、原文与译文
data class HistRec(
    val t: Long,
    val chars: Int,
    val speechMs: Long,
    val kind: String,
    val lang: String,
    val text: String = "",
    val tr: String = ""
)
