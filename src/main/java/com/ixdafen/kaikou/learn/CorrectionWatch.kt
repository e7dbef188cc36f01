/*
 * start works out where the inserted text sits relative to the cursor and keeps up to ANCHOR
 * characters on each side as anchors. Each later newCorrections call uses currentSegment to cut
 * the text between those anchors from the edited field. It then diffs that text against the
 * insertion with CorrectionDiff.extract and drops pairs already in seen. A null from start or
 * currentSegment means the insertion could not be found.
 */
package com.ixdafen.kaikou.learn

/**
 * 修正监听：插入一条口述后记下它前后的锚点文字；之后每次
 * [newCorrections] 取锚点之间的当前段落，只吐出相对上次新出现的纠正对。
 */
class CorrectionWatch private constructor(
    val inserted: String,
    val anchorBefore: String,
    val anchorAfter: String,
    val started: Long,
    val mode: String, // suffix/tail/locate
) {
    /**
     * Grows across calls, so each pair is returned at most once per watch.
     */
    val seen = HashSet<CorrectionPair>()

    fun expired(now: Long = System.currentTimeMillis()): Boolean = now - started > WINDOW_MS

    fun currentSegment(before: String, after: String): String? {
        val whole = before + after
        val start = if (anchorBefore.isNotEmpty()) {
            val i = before.lastIndexOf(anchorBefore)
            if (i < 0) return null
            i + anchorBefore.length
        } else if (before.length + after.length > inserted.length * 3 + 40) return null else 0
        val end = if (anchorAfter.isNotEmpty()) {
            val j = whole.indexOf(anchorAfter, start)
            if (j < 0) return null
            j
        } else whole.length
        if (end < start) return null
        val seg = whole.substring(start, end)
        if (seg.isBlank()) return null
        // An over-long segment, such as more than 60 characters for a 10-character insertion,
        // means the anchors no longer bracket the insertion.
        if (seg.length > inserted.length * 2 + 40) return null
        return seg
    }

    fun newCorrections(before: String, after: String): List<CorrectionPair> {
        val seg = currentSegment(before, after) ?: return emptyList()
        val out = CorrectionDiff.extract(inserted, seg).filterNot { it in seen }
        seen.addAll(out)
        return out
    }

    companion object {
        const val WINDOW_MS = 90_000L
        const val ANCHOR = 12

        fun start(inserted: String, before: String, after: String, now: Long = System.currentTimeMillis()): CorrectionWatch? {
            if (inserted.length !in 2..400) return null
            val mode: String
            val pre: String
            val post: String
            if (before.endsWith(inserted)) {
                mode = "suffix"; pre = before.dropLast(inserted.length); post = after
            } else if (before.isNotEmpty() && inserted.endsWith(before)) {
                // 光标停在插入文字中间：以光标为边界
                mode = "tail"; pre = ""; post = after
            } else {
                val loc = locate(inserted, before, after) ?: return null
                mode = "locate"; pre = loc.first; post = loc.second
            }
            return CorrectionWatch(inserted, pre.takeLast(ANCHOR), post.take(ANCHOR), now, mode)
        }

        /** 在全文中找离光标最近的 [t]：返回 (其前文, 其后文)。 */
        fun locate(t: String, before: String, after: String): Pair<String, String>? {
            val whole = before + after
            val idxBefore = before.length
            var best: Pair<Int, String>? = null  // (abs偏离, 前缀文本)
            var from = 0
            while (true) {
                val pos = whole.indexOf(t, from)
                if (pos < 0) break
                val afterStart = pos + t.length
                // Distance from the cursor to this occurrence, or 0 when the cursor is inside it;
                // with the cursor at 5 and the occurrence starting at 8, it gives 3.
                val dev = when {
                    idxBefore < pos -> pos - idxBefore
                    idxBefore > afterStart -> idxBefore - afterStart
                    else -> 0
                }
                // Strict less-than keeps the earliest occurrence on ties, and stepping from pos +
                // 1 also finds overlapping ones.
                if (best == null || dev < best.first) best = dev to whole.substring(0, pos)
                from = pos + 1
            }
            val b = best ?: return null
            val pre = b.second
            return pre to whole.substring(pre.length + t.length)
        }
    }
}
