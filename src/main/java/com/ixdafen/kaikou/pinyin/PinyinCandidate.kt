package com.ixdafen.kaikou.pinyin

/**
 * 一条候选。`text` 是展示文字；`consumed` 是该候选消耗掉的输入量；`isEmoji` 标记表情候选。
 */
data class PinyinCandidate(
    val text: String,
    val consumed: Int,
    val isEmoji: Boolean = false,
)
