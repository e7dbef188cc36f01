package com.ixdafen.kaikou.ime

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import com.ixdafen.kaikou.Lang
import com.ixdafen.kaikou.sampleFor

// 键盘配色的 CompositionLocal,默认浅色
val LocalKb = staticCompositionLocalOf { KbColors(dark = false) }

// 滑动手势:每个字母键对应的数字/符号
val SwipeZh = mapOf(
    "q" to "1", "w" to "2", "e" to "3", "r" to "4", "t" to "5",
    "y" to "6", "u" to "7", "i" to "8", "o" to "9", "p" to "0",
    "a" to "@", "s" to "#", "d" to "¥", "f" to "&",
    "g" to "*", "h" to "（", "j" to "）", "k" to "“", "l" to "”",
    "z" to "，", "x" to "。", "c" to "？", "v" to "！", "b" to "、",
    "n" to "/", "m" to "："
)
/**
 * Same letter keys as SwipeZh, but with ASCII punctuation, e.g. "d" gives "$" instead of "¥" and
 * "b" gives "-" instead of "、".
 */
val SwipeEn = mapOf(
    "q" to "1", "w" to "2", "e" to "3", "r" to "4", "t" to "5",
    "y" to "6", "u" to "7", "i" to "8", "o" to "9", "p" to "0",
    "a" to "@", "s" to "#", "d" to "$", "f" to "&",
    "g" to "*", "h" to "(", "j" to ")", "k" to "'", "l" to "\"",
    "z" to ",", "x" to ".", "c" to "?", "v" to "!", "b" to "-",
    "n" to "/", "m" to ":"
)

/**
 * Matching ignores case. An unknown tone is shown as given, and only an empty one falls back to
 * "译文".
 */
internal fun toneLabel(l: String): String = when (l.lowercase()) {
    "faithful" -> "忠实"; "natural" -> "自然"; "formal" -> "更正式"
    "casual" -> "更口语"; "shorter" -> "更简短"; "warmer" -> "更亲切"
    else -> l.ifEmpty { "译文" }
}

// 英文且原文含“报价”时给出多版本示例,其余用 sampleFor
internal fun resultRows(src: String, lang: Lang): List<ResultRow> = if (lang.code == "en" && src.contains("报价")) listOf(
    ResultRow("Could you send me the quote by tomorrow?", "忠实", "你能在明天之前把报价发给我吗？"),
    ResultRow("Would it be possible to share the quote by tomorrow? Thanks!", "更温和", "能否在明天之前分享一下报价？谢谢！"),
    ResultRow("Please send the quote by tomorrow.", "更简短", "请在明天之前发送报价。"))
else listOf(ResultRow(sampleFor(lang), "忠实", "你能在明天之前把报价发给我吗？"))
