/*
 * Records that word followed prev and now and then returns the next-word dump, counting separately
 * from learnCount.
 */
package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.AdaptiveLexicon

/** 描述：二元组学习；第 1、6、11… 次返回 dumpNext，否则返回 null。 */
suspend fun learnSeq(
    lexicon: AdaptiveLexicon, prev: String, word: String, controller: KbController,
): String? {
    lexicon.learnNext(prev, word)
    // The increment comes before the test, so the first call dumps.
    controller.nextCount++
    return if (controller.nextCount % 5 == 1) lexicon.dumpNext() else null
}
