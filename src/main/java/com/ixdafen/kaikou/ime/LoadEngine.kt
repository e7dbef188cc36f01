package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.PinyinEngine

/** 描述：引擎构造 + 设置身份层 + 预热查询。 */
suspend fun loadEngine(factory: () -> PinyinEngine, controller: KbController): PinyinEngine {
    val e = factory()
    e.identity = controller.identityLayer
    // Warm-up query runs after the identity is set; its result is discarded.
    e.candidates("nihao")
    return e
}
