package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.PinyinCandidate
import com.ixdafen.kaikou.pinyin.PinyinEngine

/** 描述：扩展候选查询。 */
suspend fun loadExpanded(
    engine: PinyinEngine, py: String, base: List<PinyinCandidate>, lim: Int,
): List<PinyinCandidate> = engine.expand(py, base, lim)
