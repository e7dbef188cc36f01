/*
 * Learns a committed candidate under its pinyin key, trims any loaded engine, and returns a
 * lexicon dump now and then.
 */
package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.AdaptiveLexicon
import com.ixdafen.kaikou.pinyin.PinyinCandidate

/** 描述：拼音自造词学习 + 引擎 trim；第 1、6、11… 次返回 dump，否则返回 null。 */
suspend fun commitPinyinDump(
    lexicon: AdaptiveLexicon, key: String, candidate: PinyinCandidate, controller: KbController,
): String? {
    lexicon.learn(key, candidate.text)
    controller.engine?.trim()
    // The increment comes before the modulo test, so the very first learn returns a dump.
    controller.learnCount++
    return if (controller.learnCount % 5 == 1) lexicon.dump() else null
}
