package com.ixdafen.kaikou.profile

/** The import source and the profile items the user picked from it. */
data class ProfileSelection(
    val source: String,
    val name: String = "",
    val identity: String = "",
    val words: List<String> = emptyList(),
    val names: List<String> = emptyList(),
    val habits: List<String> = emptyList(),
    val translation: List<String> = emptyList(),
    val avoid: List<String> = emptyList(),
    val busy: List<String> = emptyList(),
) {
    /** Number of picked items; a non-empty name or identity counts as one each. */
    val count: Int
        get() = (if (name.isEmpty()) 0 else 1) + (if (identity.isEmpty()) 0 else 1) +
            words.size + names.size + habits.size + translation.size + avoid.size + busy.size

    companion object {
        /**
         * Selects everything parsed from p. For example, a non-empty name, an empty identity, 3
         * words and 2 names give a count of 1 + 0 + 3 + 2 = 6.
         */
        fun all(source: String, p: ParsedProfile) = ProfileSelection(
            source = source,
            name = p.name,
            identity = p.identity,
            words = p.words,
            names = p.names,
            habits = p.habits,
            translation = p.translation,
            avoid = p.avoid,
            busy = p.busy,
        )
    }
}
