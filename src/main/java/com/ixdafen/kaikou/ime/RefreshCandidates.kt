/*
 * Asks the engine for its candidate list for the stored pinyin each time it runs.
 */
package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.PinyinCandidate
import com.ixdafen.kaikou.pinyin.PinyinEngine

/**
 * 更新候選字清單
 */
internal class RefreshCandidates(
    private val engine: PinyinEngine,
    private val pinyin: String,
) {
    fun run(): List<PinyinCandidate> = engine.candidates(pinyin)
}
