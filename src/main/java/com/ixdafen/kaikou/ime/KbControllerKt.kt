@file:JvmName("KbControllerKt")

package com.ixdafen.kaikou.ime

internal const val TAP_GRACE_MS = 250L
internal const val TAP_GRACE_NO_MIC_MS = 600L

/** Chars in the tail of `before` that form the chunk ⌫ deletes — a trailing space run
 *  plus either a whole trailing ASCII word or up to two trailing Han chars. */
fun wordChunkLen(before: String): Int {
    var n = 0
    var i = before.length - 1
    // Trailing spaces always count. For "ab  " this gives 2, then the word adds 2, for 4.
    while (i >= 0 && before[i] == ' ') { n++; i-- }
    // An ASCII word returns at once, so Han before it is never counted.
    if (i >= 0 && asciiWord(before[i])) {
        while (i >= 0 && asciiWord(before[i])) { n++; i-- }
        return n
    }
    // At most two Han chars: "中文字" gives 2. Other chars give spaces only; "" gives 0.
    if (i >= 0 && han(before[i])) {
        n++; i--
        if (i >= 0 && han(before[i])) n++
    }
    return n
}

/**
 * Non-ASCII letters such as 'é' are excluded.
 */
private fun asciiWord(c: Char) = c.code < 0x80 && c.isLetterOrDigit()
private fun han(c: Char) = c in '\u4E00'..'\u9FFF'

/** True when [t] contains kana or Hangul, or contains no Han but at least two other
 *  letters; COMMON and INHERITED chars are not counted. */
fun looksForeign(t: String): Boolean {
    var kana = 0; var han = 0; var other = 0
    // Each UTF-16 unit is checked alone, so surrogate halves count as nothing.
    for (ch in t) when (Character.UnicodeScript.of(ch.code)) {
        Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA,
        Character.UnicodeScript.HANGUL -> kana++
        Character.UnicodeScript.HAN -> han++
        Character.UnicodeScript.COMMON,
        Character.UnicodeScript.INHERITED -> {}
        else -> if (ch.isLetter()) other++
    }
    // && binds tighter than ||. Any kana or Hangul gives true; "Hello" gives true, "你好ab" gives
    // false.
    return kana > 0 || han == 0 && other >= 2
}

/** True when the shown candidates were made for [composing] and the pick consumes part of it. */
fun canCommitShown(composing: String, candsFor: String, consumed: Int): Boolean =
    composing.isNotEmpty() && candsFor == composing && consumed in 1..composing.length
