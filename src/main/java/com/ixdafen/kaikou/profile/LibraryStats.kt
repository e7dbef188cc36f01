/*
 * Summarizes the lexicon and the profile as counts for display: of fills every field, and the two
 * getters derive a has-content flag and an import line.
 */
package com.ixdafen.kaikou.profile

import com.ixdafen.kaikou.NameEntry

/** 词库摘要：各类条目的计数和导入来源。 */
data class LibraryStats(
    val names: Int = 0,               // 人名
    val words: Int = 0,               // 其它专有词
    val auto: Int = 0,                // 自动添加的条目
    val notes: Int = 0,
    val imported: Int = 0,
    val glossary: Int = 0,
    val tuned: Boolean = false,
    val sources: List<String> = emptyList(),
) {
    /**
     * True if names, words, notes or glossary sum above zero, or if tuned; auto and imported are
     * not part of the sum.
     */
    val knowsAnything: Boolean
        get() = names + words + notes + glossary > 0 || tuned

    val importLine: String?
        get() {
            // With no sources there is no line, even when imported is above zero.
            if (sources.isEmpty()) return null
            return "$imported 个词和名字来自${sources.joinToString("、") { ProfileStore.sourceDisplayName(it) }}"
        }

    companion object {
        /**
         * Entries split into person and everything else, so names plus words equals the lexicon
         * size, while auto counts across both.
         */
        fun of(lexicon: List<NameEntry>, profile: ProfileData, glossary: Int, tuned: Boolean): LibraryStats = LibraryStats(
            names = lexicon.count { it.kind == "person" },
            words = lexicon.count { it.kind != "person" },
            auto = lexicon.count { it.auto },
            notes = profile.notes.size,
            imported = profile.liveImportedCount(lexicon),
            glossary = glossary,
            tuned = tuned,
            sources = profile.importedSources,
        )
    }
}
