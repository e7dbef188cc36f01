package com.ixdafen.kaikou.profile

import com.ixdafen.kaikou.NameEntry
import java.util.Locale

/**
 * Applies importer selections back into [ProfileData] + the hotword lexicon with
 * (source, date) provenance. Pinyin and ids are injected by the caller.
 * Re-importing from the same source replaces that source's previous contribution
 * instead of duplicating it.
 */
object ProfileMerge {

    private val HAN = Regex("^[\\u4e00-\\u9fff]+$")

    /**
     * Apply a confirmed selection for one source: reconcile its words/names to the
     * picks (replacing that source's previous contribution), merge name/identity/habit/
     * translation/avoid/busy notes (duplicates skipped; non-user-edited notes from this
     * source are replaced), and record the import.
     */
    fun apply(
        sel: ProfileSelection,
        data: ProfileData,
        lexicon: List<NameEntry>,
        pinyinOf: (String) -> String,
        now: Long,
        newId: () -> String,
    ): Triple<ProfileData, List<NameEntry>, ProfileImportSummary> {
        val src = sel.source
        val previous = data.record(src)
        // Lowercased with Locale.ROOT so case-insensitive matching is the same on every device
        // locale. This is what other sources still claim.
        val otherTotal = (data.records.filter { it.source != src }
            .flatMap { it.words + it.names }).map { it.lowercase(Locale.ROOT) }.toSet()
        val picked = (sel.words + sel.names).map { it.lowercase(Locale.ROOT) }.toSet()
        val lex = lexicon.toMutableList()

        // A previous entry is removed only if this source no longer picks it and
        // no other source claims it.
        if (previous != null) {
            val prevTotal = (previous.words + previous.names).map { it.lowercase(Locale.ROOT) }.toSet()
            // Example: previous {a, b, c}, picked {a}, another source claims c → only b leaves the
            // lexicon.
            val stale = prevTotal - picked - otherTotal
            lex.removeAll { it.text.lowercase(Locale.ROOT) in stale }
        }
        val lexSet = lex.map { it.text.lowercase(Locale.ROOT) }.toMutableSet()
        val recordSet = (previous?.let { it.words + it.names } ?: emptyList())
            .map { it.lowercase(Locale.ROOT) }.toSet()

        var newWords = 0
        var newNames = 0
        val recordWords = ArrayList<String>()
        val recordNames = ArrayList<String>()

        // Claim rule:
        //  - already in the lexicon and claimed before (by this source's previous record
        //    or by another source) → recorded, not counted as new.
        //  - already in the lexicon otherwise → left alone.
        //  - not in the lexicon → added with import provenance, recorded and counted.
        fun claim(text: String, isName: Boolean): Boolean {
            val key = text.lowercase(Locale.ROOT)
            if (key in lexSet) {
                // Only entries claimed before are recorded, so the user's own entries stay out of
                // the record and undo never removes them.
                if (key in recordSet || key in otherTotal) (if (isName) recordNames else recordWords).add(text)
                return false
            }
            lex.add(NameEntry(
                text,
                "",
                if (text.matches(HAN)) pinyinOf(text) else "",
                false,
                if (isName) "person" else "term",
                source = "import:$src",
                added = now,
            ))
            lexSet.add(key)
            // The leading semicolon keeps this parenthesised expression a separate statement.
            ;(if (isName) recordNames else recordWords).add(text)
            return true
        }
        // Words run first: text in both lists is added once as a term, and the names pass then
        // finds it already in the lexicon.
        sel.words.forEach { if (claim(it, false)) newWords++ }
        sel.names.forEach { if (claim(it, true)) newNames++ }

        // Notes: same source → replace non-user-edited; duplicates (kind + text) are skipped.
        val notes = data.notes.filterNot { it.source == src && !it.userEdited }.toMutableList()
        val existing = notes.map { "${it.kind}|${it.text}" }.toMutableSet()
        var noteCount = 0
        fun note(kind: String, text: String) {
            val t = text.trim()
            if (t.isEmpty()) return
            // Dedup is on kind plus trimmed text, case-sensitive. It also drops repeats within
            // this selection.
            if (existing.add("$kind|$t")) {
                notes += ProfileNote(newId(), kind, t, src, false, now)
                noteCount++
            }
        }
        if (sel.name.isNotEmpty()) note(ProfileNote.NAME, sel.name)
        if (sel.identity.isNotEmpty()) note(ProfileNote.IDENTITY, sel.identity)
        sel.habits.forEach { note(ProfileNote.HABIT, it) }
        sel.translation.forEach { note(ProfileNote.TRANSLATION, it) }
        sel.avoid.forEach { note(ProfileNote.AVOID, it) }
        sel.busy.forEach { note(ProfileNote.BUSY, it) }

        // This source's old record is replaced, not merged.
        val records = data.records.filter { it.source != src } +
            ProfileImportRecord(src, now, recordWords, recordNames)
        return Triple(
            ProfileData(notes, records),
            lex,
            ProfileImportSummary(newWords, newNames, noteCount),
        )
    }

    /**
     * Undo one source: its words/names not claimed by another source leave the lexicon;
     * notes of that source that the user never edited are removed.
     */
    fun undo(source: String, data: ProfileData, lexicon: List<NameEntry>): Pair<ProfileData, List<NameEntry>> {
        // A source with no record is left untouched, notes included.
        val rec = data.record(source) ?: return data to lexicon
        val otherTotal = (data.records.filter { it.source != source }
            .flatMap { it.words + it.names }).map { it.lowercase(Locale.ROOT) }.toSet()
        // Any lexicon entry with matching text leaves, whatever its own source says.
        val removable = (rec.words + rec.names).map { it.lowercase(Locale.ROOT) }.toSet() - otherTotal
        val notes = data.notes.filterNot { it.source == source && !it.userEdited }
        val records = data.records.filter { it.source != source }
        return ProfileData(notes, records) to lexicon.filterNot { it.text.lowercase(Locale.ROOT) in removable }
    }
}
