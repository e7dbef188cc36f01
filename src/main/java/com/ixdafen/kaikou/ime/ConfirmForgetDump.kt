package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.AdaptiveLexicon

/** 描述：导出词库 dump。 */
suspend fun confirmForgetDump(lexicon: AdaptiveLexicon): String = lexicon.dump()
