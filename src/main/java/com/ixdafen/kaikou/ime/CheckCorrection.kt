package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.learn.AutoLearnStore
import com.ixdafen.kaikou.learn.AutoResult
import com.ixdafen.kaikou.learn.CorrectionPair

/** 描述：自动学习纠错对；出错时返回 Unchanged。 */
suspend fun checkCorrection(store: AutoLearnStore, pair: CorrectionPair): AutoResult =
    runCatching { store.learn(pair) }.getOrElse { AutoResult.Unchanged }
