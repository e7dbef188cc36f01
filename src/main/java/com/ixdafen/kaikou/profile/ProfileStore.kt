package com.ixdafen.kaikou.profile

import android.content.Context
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.UserData
import com.ixdafen.kaikou.identity.IdentityRepo
import java.util.UUID

/** SharedPreferences persistence for the structured profile. */
object ProfileStore {
    /**
     * Renaming this key orphans stored profiles, because load would then pass null to
     * ProfileData.parse.
     */
    const val KEY = "profile_v1"

    /** User-visible name of an import source. */
    fun sourceDisplayName(s: String): String = when (s) {
        "其他" -> "其他 AI"
        else -> s
    }

    fun load(ctx: Context): ProfileData = ProfileData.parse(Prefs.get(ctx).getString(KEY, null))

    fun save(ctx: Context, d: ProfileData) {
        // apply() writes to disk asynchronously but updates the in-memory preferences at once, so
        // the next load reads the new value.
        Prefs.get(ctx).edit().putString(KEY, d.json()).apply()
        // Keep the identity repository in sync with the saved profile.
        IdentityRepo.updateFromProfile(ctx, d)
    }

    /**
     * Merge a selected import into the profile and the saved names.
     * @param pinyinOf converter used to infer a pinyin reading for an imported term.
     * Returns the import summary. Synchronized so concurrent edits can't lose updates.
     */
    @Synchronized
    fun apply(ctx: Context, sel: ProfileSelection, pinyinOf: (String) -> String): ProfileImportSummary {
        // Loading inside the lock means the merge starts from the latest saved profile.
        val p = load(ctx)
        val (np, nn, summary) = ProfileMerge.apply(
            sel, p, UserData.names(ctx), pinyinOf = pinyinOf,
            now = System.currentTimeMillis(), newId = { UUID.randomUUID().toString() },
        )
        // Names imported from this source are wanted again: clear their deletion marks.
        for (n in nn.filter { it.source == "import:" + sel.source }) UserData.clearDeleted(ctx, n.text)
        UserData.saveNames(ctx, nn)
        save(ctx, np)
        return summary
    }

    /** Revert an import from the given source, under the same lock as apply. */
    @Synchronized
    fun undo(ctx: Context, source: String) {
        val p = load(ctx)
        val (np, nn) = ProfileMerge.undo(source, p, UserData.names(ctx))
        UserData.saveNames(ctx, nn)
        save(ctx, np)
    }

    /** Delete one saved note, under the same lock as undo/apply. */
    @Synchronized
    fun deleteNote(ctx: Context, id: String) {
        val cur = load(ctx)
        // An unknown id leaves the notes unchanged, yet the profile is still saved and
        // IdentityRepo refreshed.
        save(ctx, cur.copy(notes = cur.notes.filterNot { it.id == id }))
    }

    /** Edit one saved note's text and mark it as edited, under the same lock as the rest. */
    @Synchronized
    fun updateNote(ctx: Context, id: String, text: String) {
        val cur = load(ctx)
        // The text is stored trimmed, and an unknown id changes no note.
        save(ctx, cur.copy(notes = cur.notes.map { if (it.id == id) it.copy(text = text.trim(), userEdited = true) else it }))
    }
}
