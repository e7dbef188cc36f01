package com.ixdafen.kaikou.learn

/**
 * 自动学习的**接缝**：调用方不直接碰持久化，只需换这个接口背后的实现。
 */
interface AutoLearnStore {
    /** 功能总开关（用户可关）。 */
    fun enabled(): Boolean

    /** 整词改错意图的处置（见 AutoResult）。 */
    fun learn(p: CorrectionPair): AutoResult

    /** 撤销刚才 learn 的效果：词库还原。 */
    fun undo(p: CorrectionPair, r: AutoResult)

    /** 准入策略；策略态（计数/拉黑）只认这一个实例。 */
    val policy: AutoLearnPolicy
}
