/*
 * Expands a pinyin key into spellings that differ by the enabled initial or final swaps, working
 * one syllable at a time. Each syllable gets its own list of alternatives, and those lists are
 * combined into full keys. RULES carries the ids and labels for display, while INITIALS and FINALS
 * hold the pairs that are actually swapped.
 */
package com.ixdafen.kaikou.pinyin

/**
 * 模糊音规则。启用的规则 id 以逗号连接存在 prefs `pinyin_fuzzy`；
 * [variants] 按规则逐音节替换声母/韵母，给出键的各种模糊写法。
 */
object Fuzzy {
    class Rule(val id: String, val label: String)

    val RULES = listOf(
        Rule("z-zh", "z ↔ zh"), Rule("c-ch", "c ↔ ch"), Rule("s-sh", "s ↔ sh"),
        Rule("n-l", "n ↔ l"), Rule("f-h", "f ↔ h"), Rule("r-l", "r ↔ l"),
        Rule("an-ang", "an ↔ ang"), Rule("en-eng", "en ↔ eng"), Rule("in-ing", "in ↔ ing"),
        Rule("ian-iang", "ian ↔ iang"), Rule("uan-uang", "uan ↔ uang"),
    )

    /** 声母规则：(规则 id, 一方, 另一方)，长的写在前。 */
    private val INITIALS = listOf(
        Triple("z-zh", "zh", "z"), Triple("c-ch", "ch", "c"), Triple("s-sh", "sh", "s"),
        Triple("n-l", "n", "l"), Triple("f-h", "f", "h"), Triple("r-l", "r", "l"),
    )

    /** 韵母规则：先匹配较长的 iang/uang，使 ian/uan 不被 an↔ang 兼管。 */
    private val FINALS = listOf(
        Triple("ian-iang", "iang", "ian"), Triple("uan-uang", "uang", "uan"),
        Triple("an-ang", "ang", "an"), Triple("en-eng", "eng", "en"), Triple("in-ing", "ing", "in"),
    )

    private const val MAX_VARIANTS = 32

    /** [key] 在 [enabled] 规则下的其它写法（不含自身）；拆不成完整音节则没有。 */
    fun variants(key: String, enabled: Set<String>): Iterable<String> {
        if (enabled.isEmpty()) return emptyList()
        val sy = PinyinSyllables.split(key) ?: return emptyList()
        var acc = listOf("")
        for (s in sy) {
            val alts = alternatives(s, enabled)
            // Builds the cartesian product, cut to MAX_VARIANTS + 1 at each step. The one spare
            // entry means that dropping the key itself at the end still leaves up to 32 variants.
            acc = acc.flatMap { p -> alts.map { p + it } }.take(MAX_VARIANTS + 1)
        }
        return acc.filter { it != key }.take(MAX_VARIANTS)
    }

    /** 一个音节自身在前，加上各规则替换后仍是合法音节的写法。 */
    private fun alternatives(s: String, enabled: Set<String>): List<String> {
        val heads = LinkedHashSet<String>().apply { add(s) }
        // Each rule is tested against the original syllable, so swaps never chain. With n-l and
        // r-l both enabled, lan gives nan and ran.
        for ((id, a, b) in INITIALS) if (id in enabled) {
            // 同一音节只按最先匹配到的一方替换：zh 开头不再被当作 z 开头。
            when {
                s.startsWith(a) -> heads.add(b + s.removePrefix(a))
                s.startsWith(b) -> heads.add(a + s.removePrefix(b))
            }
        }
        val out = LinkedHashSet<String>()
        for (h in heads) {
            out.add(h)
            // The first final that matches decides, even when its rule is off. For example, jiang
            // matches ian-iang and is left alone when only an-ang is enabled.
            val rule = FINALS.firstOrNull { (_, a, b) -> h.endsWith(a) || h.endsWith(b) } ?: continue
            val (id, a, b) = rule
            if (id !in enabled) continue
            out.add(if (h.endsWith(a)) h.removeSuffix(a) + b else h.removeSuffix(b) + a)
        }
        return out.filter { it in PinyinSyllables.all }
    }
}
