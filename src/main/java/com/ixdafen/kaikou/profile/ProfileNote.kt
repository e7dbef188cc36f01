/*
 * Holds one confirmed profile note and converts it to and from a JSONObject under matching keys,
 * so a note written by json() reads back through of().
 */
package com.ixdafen.kaikou.profile

import org.json.JSONObject

/**
 * One confirmed statement about the user, with source provenance.
 * `kind` is one of the constants in the companion.
 */
data class ProfileNote(
    val id: String,
    val kind: String,
    val text: String,
    val source: String,
    val userEdited: Boolean = false,
    val date: Long,
) {
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("kind", kind)
        .put("text", text)
        .put("source", source)
        .put("userEdited", userEdited)
        .put("date", date)

    companion object {
        // ProfileMerge.apply skips a new note when another note already has the same kind and
        // trimmed text.
        const val NAME = "name"
        const val IDENTITY = "identity"
        const val HABIT = "habit"
        const val TRANSLATION = "translation"
        const val AVOID = "avoid"
        const val BUSY = "busy"

        // Missing keys fall back to the org.json defaults of empty string, false and 0.
        fun of(o: JSONObject) = ProfileNote(
            o.optString("id"), o.optString("kind"), o.optString("text"),
            o.optString("source"), o.optBoolean("userEdited"), o.optLong("date"),
        )
    }
}
