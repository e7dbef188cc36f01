/*
 * Forgets a word, trims any loaded engine, then pairs the blocked-word dump with the next-word
 * dump.
 */
package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.AdaptiveLexicon

/** 描述：遗忘词 + 引擎 trim，返回黑名单与二元组导出。 */
suspend fun confirmForget(
    lexicon: AdaptiveLexicon, word: String, controller: KbController,
): Pair<String, String> {
    lexicon.forget(word)
    controller.engine?.trim()
    return lexicon.dumpBlocked() to lexicon.dumpNext()
}
