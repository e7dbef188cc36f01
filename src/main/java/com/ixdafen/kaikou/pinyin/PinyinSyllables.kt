/*
 * Holds the full set of toneless pinyin syllables, with ü written as v, grouped by initial; from
 * it, object initialization builds a prefix set and an array-backed trie. split, parses and
 * display each run a left-to-right DP over input positions, trying segments of 1 to 6 characters
 * against the syllable set. parses and display also accept a final segment that is only a syllable
 * prefix. split and display keep a fewest-segments parse through back pointers and rebuild it from
 * the end. None of these methods reads the trie arrays.
 */
package com.ixdafen.kaikou.pinyin

/**
 * 拼音音节表：按声母分组的无声调音节全集（ü 统一记作 v），由它导出全部前缀集和一张
 * 整数 trie（trieNext 子节点表 + trieFull 完整音节标记），split / parses / display
 * 是在音节全集上的 DP。
 */
object PinyinSyllables {
    val all: Set<String>

    /** 所有音节的全部前缀（含音节本身）。*/
    val prefixes: Set<String>

    /**
     * Node k's child for a letter is stored at k*27+slot, and node 0 is the root. Slot 0 is never
     * written because letters map to 1..26. For example, the root's child for 'a' sits at index 1.
     */
    val trieNext: IntArray // 27 槽/节点，槽号 = 字符 - 'a' + 1，存子节点索引，-1 缺
    val trieFull: BooleanArray // 节点是完整音节

    private val table = mapOf(
        "" to "a o e ai ei ao ou an en ang eng er",
        "y" to "ya yo ye yao you yan yin yang ying yong yu yue yuan yun yi yv yve yvan yvn",
        "w" to "wa wo wai wei wan wen wang weng wu",
        "b" to "ba bo bai bei bao ban ben bang beng bi bie biao bian bin bing bu",
        "p" to "pa po pai pei pao pou pan pen pang peng pi pie piao pian pin ping pu",
        "m" to "ma mo me mai mei mao mou man men mang meng mi mie miao miu mian min ming mu",
        "f" to "fa fo fei fou fan fen fang feng fu",
        "d" to "da de dai dei dao dou dan den dang deng dong di dia die diao diu dian ding du duo dui duan dun",
        "t" to "ta te tai tei tao tou tan tang teng tong ti tie tiao tian ting tu tuo tui tuan tun",
        "n" to "na ne nai nei nao nou nan nen nang neng nong ni nie niao niu nian nin niang ning nu nuo nuan nun nv nve nue",
        "l" to "la lo le lai lei lao lou lan lang leng long li lia lie liao liu lian lin liang ling lu luo luan lun lv lve lue",
        "g" to "ga ge gai gei gao gou gan gen gang geng gong gu gua guo guai gui guan gun guang",
        "k" to "ka ke kai kei kao kou kan ken kang keng kong ku kua kuo kuai kui kuan kun kuang",
        "h" to "ha he hai hei hao hou han hen hang heng hong hu hua huo huai hui huan hun huang",
        "j" to "ji jia jie jiao jiu jian jin jiang jing jiong ju jue juan jun jv jve jvan jvn",
        "q" to "qi qia qie qiao qiu qian qin qiang qing qiong qu que quan qun qv qve qvan qvn",
        "x" to "xi xia xie xiao xiu xian xin xiang xing xiong xu xue xuan xun xv xve xvan xvn",
        "zh" to "zha zhe zhi zhai zhei zhao zhou zhan zhen zhang zheng zhong zhu zhua zhuo zhuai zhui zhuan zhun zhuang",
        "ch" to "cha che chi chai chao chou chan chen chang cheng chong chu chua chuo chuai chui chuan chun chuang",
        "sh" to "sha she shi shai shei shao shou shan shen shang sheng shu shua shuo shuai shui shuan shun shuang",
        "r" to "ra re ri rao rou ran ren rang reng rong ru rua ruo rui ruan run",
        "z" to "za ze zi zai zei zao zou zan zen zang zeng zong zu zuo zui zuan zun",
        "c" to "ca ce ci cai cao cou can cen cang ceng cong cu cuo cui cuan cun",
        "s" to "sa se si sai sao sou san sen sang seng song su suo sui suan sun",
    )

    init {
        all = table.values.flatMap { it.split(" ") }.toHashSet()
        val px = HashSet<String>()
        for (w in all) for (i in 1..w.length) px.add(w.substring(0, i))
        prefixes = px
        val next = ArrayList<Int>()
        val full = ArrayList<Boolean>()
        // The root node is allocated first, so full.size always equals the node count and serves
        // as the index of the next new node.
        repeat(27) { next.add(-1) }
        full.add(false)
        for (w in all) {
            var s = 0
            for (ch in w) {
                // Assumes every syllable character is in a..z, so the slot stays within 1..26.
                val slot = s * 27 + (ch - 'a' + 1)
                if (next[slot] < 0) {
                    next[slot] = full.size
                    full.add(false)
                    repeat(27) { next.add(-1) }
                }
                s = next[slot]
            }
            // Only the last node is flagged, so a bare prefix such as "zh" stays false.
            full[s] = true
        }
        trieNext = next.toIntArray()
        trieFull = full.toBooleanArray()
    }

    /**
     * 把一段无标点拼音串拆成最少条的音节（每段最长 6 个字符）。拆不开或空串返 null。
     */
    fun split(s: String): List<String>? {
        val n = s.length
        if (n == 0) return null
        // dp[i] is the fewest syllables covering s[0,i). MAX_VALUE marks an unreachable position,
        // which is skipped, so dp[i]+1 cannot overflow.
        val dp = IntArray(n + 1) { Int.MAX_VALUE }
        val back = IntArray(n + 1) { -1 }
        dp[0] = 0
        for (i in 0 until n) {
            if (dp[i] == Int.MAX_VALUE) continue
            // Six characters covers the longest syllables, such as "zhuang" and "shuang".
            for (j in i + 1..minOf(n, i + 6)) {
                // The strict < keeps the first parse found on ties. For "xian", i=0 sets dp[4]=1
                // through "xian" itself, so "xi"+"an" (2) never replaces it.
                if (s.substring(i, j) in all && dp[i] + 1 < dp[j]) {
                    dp[j] = dp[i] + 1
                    back[j] = i
                }
            }
        }
        // For example, "i" matches no syllable, so the result is null.
        if (dp[n] == Int.MAX_VALUE) return null
        val parts = ArrayList<String>()
        var i = n
        while (i > 0) {
            // Walks the back pointers from the end, which collects the segments in reverse order.
            parts.add(s.substring(back[i], i))
            i = back[i]
        }
        return parts.reversed()
    }

    /** 整串能拆成若干完整音节，末段也可以只是某音节的前缀；空串为 false.*/
    fun parses(s: String): Boolean {
        val n = s.length
        if (n == 0) return false
        val ok = BooleanArray(n + 1)
        ok[0] = true
        for (i in 0 until n) {
            if (!ok[i]) continue
            for (j in i + 1..minOf(n, i + 6)) {
                val seg = s.substring(i, j)
                // A prefix is accepted only for the final segment, so "nih" parses as "ni" plus
                // "h", a prefix of "ha". Only reachability is tracked here, not counts.
                if (seg in all || (j == n && seg in prefixes)) ok[j] = true
            }
        }
        return ok[n]
    }

    /** 可解析串按最少音节以空格分隔（末段可为音节前缀）；含非小写字母或解析不了 → 原样.*/
    fun display(s: String): String {
        if (s.isEmpty()) return s
        // Input containing uppercase, digits or separators is returned unchanged before any DP
        // runs.
        if (!s.all { it in 'a'..'z' }) return s
        val n = s.length
        val dp = IntArray(n + 1) { Int.MAX_VALUE }
        val back = IntArray(n + 1) { -1 }
        dp[0] = 0
        for (i in 0 until n) {
            if (dp[i] == Int.MAX_VALUE) continue
            for (j in i + 1..minOf(n, i + 6)) {
                val seg = s.substring(i, j)
                // Example: "xianz" reaches dp[4]=1 through "xian", then the final "z" counts as a
                // prefix, giving "xian z".
                if ((seg in all || (j == n && seg in prefixes)) && dp[i] + 1 < dp[j]) {
                    dp[j] = dp[i] + 1
                    back[j] = i
                }
            }
        }
        // Input such as "i" matches neither a syllable nor a prefix, so it comes back as is.
        if (dp[n] == Int.MAX_VALUE) return s
        val parts = ArrayList<String>()
        var i = n
        while (i > 0) {
            parts.add(s.substring(back[i], i))
            i = back[i]
        }
        return parts.reversed().joinToString(" ")
    }
}
