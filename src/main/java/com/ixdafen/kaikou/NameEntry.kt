package com.ixdafen.kaikou

import org.json.JSONObject

/** A learned name: text (as written), english rendering, pinyin. */
data class NameEntry(
    val text: String,
    val english: String = "",
    val pinyin: String = "",
    val pinned: Boolean = false,
    /** Category of the name; defaults to "person". */
    val kind: String = "person",
    /** Captured by auto-learning (vs. manual). */
    val auto: Boolean = false,
    /** How the name was actually heard, when it differs from how you wanted it written. */
    val heardAs: String = "",
    /** Where this name was learned. */
    val source: String = "",
    /** When this name was first learned; 0 = unknown. */
    val added: Long = 0L,
) {
    // Optional fields are written only when set.
    fun json(): org.json.JSONObject = org.json.JSONObject()
        .put("text", text).put("english", english).put("pinyin", pinyin)
        .put("pinned", pinned).put("kind", kind)
        .let { if (auto) it.put("auto", true) else it }
        .let { if (heardAs.isNotEmpty()) it.put("heardAs", heardAs) else it }
        .let { if (source.isNotEmpty()) it.put("source", source) else it }
        .let { if (added > 0) it.put("added", added) else it }

    companion object {
        /**
         * Missing keys fall back to the constructor defaults, so the fields json() omits read back
         * unchanged. An added value of 0 or less is not written and reads back as 0.
         */
        fun of(o: org.json.JSONObject) = NameEntry(
            text = o.optString("text"), english = o.optString("english"),
            pinyin = o.optString("pinyin"), pinned = o.optBoolean("pinned", false),
            kind = o.optString("kind", "person"),
            auto = o.optBoolean("auto", false),
            heardAs = o.optString("heardAs"),
            source = o.optString("source"),
            added = o.optLong("added", 0),
        )
    }
}
