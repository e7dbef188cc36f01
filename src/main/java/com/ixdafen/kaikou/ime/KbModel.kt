/*
 * Builds the keyboard's static model in dp. It provides swipe maps from each letter to the digit
 * or symbol it carries, a lookup that turns tone names into display labels, and fixed sample
 * result rows. keysFor lays out every key of a page as absolute KeyDef rectangles computed from
 * the keyboard width. Letter key ids are the same lowercase letters that the swipe maps use.
 */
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
 * English counterpart of SwipeZh with the same 26 keys, where ASCII punctuation replaces the
 * full-width marks and d gives $ instead of ¥.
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
 * Matching ignores case, so "Formal" maps like "formal", and an unknown label comes back
 * unchanged; only an empty one becomes the default label.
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

/** 翻译结果的一行：译文、标签（语气）、回译。 */
data class ResultRow(val text: String, val label: String, val back: String)

// 键盘坐标（dp，原点在键盘左上）：顶栏高 45，其下四行键的 y（键高 45，行距 12）。
internal const val KEYS_TOP = 45f
internal const val KEYS_H = 225f
/**
 * Rows are 57 apart, which is 45 of key height plus a 12 gap, and the first row starts 5 below the
 * 45 top bar, so the last row ends at 266.
 */
private val ROW_Y = floatArrayOf(50f, 107f, 164f, 221f)

// 数字页与符号页的三行字符：中文标点 / 英文标点。
private val NumZh = listOf("1234567890".map { "$it" }, listOf("-", "/", "：", "；", "（", "）", "¥", "@", "“", "”"), listOf("。", "，", "、", "？", "！"))
private val SymZh = listOf(listOf("【", "】", "{", "}", "#", "%", "^", "*", "+", "="), listOf("_", "\\", "|", "~", "《", "》", "$", "&", "·", "…"), listOf("。", "，", "、", "？", "！"))
private val NumEn = listOf("1234567890".map { "$it" }, listOf("-", "/", ":", ";", "(", ")", "$", "&", "@", "\""), listOf(".", ",", "?", "!", "'"))
private val SymEn = listOf(listOf("[", "]", "{", "}", "#", "%", "^", "*", "+", "="), listOf("_", "\\", "|", "~", "<", ">", "€", "£", "¥", "•"), listOf(".", ",", "?", "!", "'"))

/** 按页面与键盘宽度（dp）排出全部键：每行 10 个单位宽，键两侧各留 3dp 缝。 */
internal fun keysFor(page: Page, symbols: Boolean, zh: Boolean, width: Float): List<KeyDef> {
    // One unit is a tenth of the width left after a 6 dp total inset, so a width of 366 gives u =
    // 36.
    val u = (width - 6f) / 10f
    val out = ArrayList<KeyDef>()
    fun key(id: String, kind: KeyKind, at: Float, units: Float, row: Int, label: String = "") {
        // A 3 dp inset and a 3 dp half-gap are added on the left and 6 is trimmed from the width,
        // so at u = 36 key 0 spans 6..36 and key 1 starts at 42.
        out.add(KeyDef(id, kind, 3f + at * u + 3f, ROW_Y[row], units * u - 6f, label))
    }
    if (page == Page.Letters) {
        "qwertyuiop".forEachIndexed { i, ch -> key("$ch", KeyKind.Letter, i.toFloat(), 1f, 0) }
        "asdfghjkl".forEachIndexed { i, ch -> key("$ch", KeyKind.Letter, 0.5f + i, 1f, 1) }
        key("shift", KeyKind.Shift, 0f, 1.5f, 2)
        "zxcvbnm".forEachIndexed { i, ch -> key("$ch", KeyKind.Letter, 1.5f + i, 1f, 2) }
    } else {
        // One of four three-row tables is picked by language and the symbols flag, and the flag
        // only matters off the letters page.
        val t = if (zh) (if (symbols) SymZh else NumZh) else (if (symbols) SymEn else NumEn)
        t[0].forEachIndexed { i, c -> key("c0$i", KeyKind.Char, i.toFloat(), 1f, 0, c) }
        t[1].forEachIndexed { i, c -> key("c1$i", KeyKind.Char, i.toFloat(), 1f, 1, c) }
        key("sym", KeyKind.SymToggle, 0f, 1.5f, 2, if (symbols) "123" else "#+=")
        // Five 1.4-unit keys fill 1.5..8.5 and end exactly where delete starts, as z..m do on the
        // letters page.
        t[2].forEachIndexed { i, c -> key("c2$i", KeyKind.Char, 1.5f + i * 1.4f, 1.4f, 2, c) }
    }
    key("del", KeyKind.Delete, 8.5f, 1.5f, 2)
    key("layout", KeyKind.Layout, 0f, 1.25f, 3, if (page == Page.Letters) "123" else "ABC")
    key("emoji", KeyKind.Emoji, 1.25f, 1f, 3)
    // This key shares KeyKind.Layout with the layout key, so only the id tells them apart.
    key("lang", KeyKind.Layout, 2.25f, 1f, 3, if (zh) "中" else "EN")
    key("space", KeyKind.Space, 3.25f, 4.75f, 3)
    key("return", KeyKind.Return, 8f, 2f, 3)
    return out
}
