package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.PinyinCandidate
import com.ixdafen.kaikou.pinyin.PinyinEngine

/** 描述：按默认条数查询拼音候选。 */
suspend fun candsNow(engine: PinyinEngine, py: String): List<PinyinCandidate> = engine.candidates(py)
