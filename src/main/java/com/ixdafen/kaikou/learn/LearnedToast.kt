package com.ixdafen.kaikou.learn

/** 自动学习提示：纠正对及其写入结果。 */
data class LearnedToast(val pair: CorrectionPair, val result: AutoResult)
