package com.ixdafen.kaikou.pinyin

/**
 * 词库接口：按拼音键查词，结果为 (词, 分数) 且分数降序。
 * [SqliteLexicon] 是内置词库，[AdaptiveLexicon] 在其上叠个人学习层。
 */
interface Lexicon {
    /** 键完全等于 [key]（无声调全拼连写，ü 记作 v）的词。 */
    fun exact(key: String, limit: Int): List<Pair<String, Double>>

    /** 键以 [prefix] 开头的词；最多扫描 [scanCap] 行再按分数取前 [limit]。 */
    fun completions(prefix: String, limit: Int, scanCap: Int): List<Pair<String, Double>>

    /** 各音节首字母连写等于 [key] 的词（zhongguo → zg）。 */
    fun initials(key: String, limit: Int): List<Pair<String, Double>>

    /** 紧跟在已上屏词 [prefix] 之后的联想词。 */
    fun associations(prefix: String, limit: Int): List<Pair<String, Double>>

    /** [prev] 后接 [next] 的二元语法分（PMI）；没有数据为 0。 */
    fun bigram(prev: String, next: String): Double

    /** 二元表含句首边界（[bigram] 的 prev 可为空串）。 */
    val boundaryLm: Boolean
}
