package com.ixdafen.kaikou.profile

/** What a confirmed import actually changed. */
data class ProfileImportSummary(
    val newWords: Int = 0,
    val newNames: Int = 0,
    val notes: Int = 0,
) {
    /**
     * Zero means the import added no word, name or note.
     */
    val total: Int get() = newWords + newNames + notes
}
