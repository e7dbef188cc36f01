package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.AdaptiveLexicon
import com.ixdafen.kaikou.pinyin.PinyinEngine

/**
 * 計算聯想候選
 */
internal class PredictMerge(
    private val lexicon: AdaptiveLexicon?,
    private val prev: String,
    private val engine: PinyinEngine,
    private val committed: String,
) {
    /** Personalized predictions first (capped at 4), then table ones, capped at 14 together;
     *  emoji at the end. */
    fun run(): List<String> {
        // Lexicon predictions are used only when a lexicon exists and prev is non-empty; otherwise
        // only table associations remain.
        val lex = if (lexicon != null && prev.isNotEmpty()) lexicon.nextOf(prev, 4) else emptyList<String>()
        // distinct runs before take(14) so duplicates don't use up slots; the second distinct
        // drops emoji already listed.
        return ((lex + engine.associations(committed))
            .distinct()
            .take(14) + EmojiSuggest.emojis(committed, 2))
            .distinct()
    }
}
