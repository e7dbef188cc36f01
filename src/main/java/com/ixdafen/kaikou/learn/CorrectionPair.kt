package com.ixdafen.kaikou.learn

/** 纠正对：把 wrong 改成了 right。 */
data class CorrectionPair(val wrong: String, val right: String)
