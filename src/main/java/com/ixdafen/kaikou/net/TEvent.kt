/*
 * Turns one JSON event object into a typed event whose variants mostly carry a candidate position
 * from "index"; an absent or unrecognised "event" name yields null.
 */
package com.ixdafen.kaikou.net

import org.json.JSONArray
import org.json.JSONObject

/** Parsed event payload, selected by its "event" field. */
sealed class TEvent {
    data class Meta(val intent: String, val missing: List<String>) : TEvent()
    data class Start(val i: Int, val label: String) : TEvent()
    data class Delta(val i: Int, val text: String) : TEvent()
    /**
     * backZh comes from "back_zh", or from "text" when that is empty or absent.
     */
    data class Back(val i: Int, val backZh: String, val diffNote: String) : TEvent()
    data class Done(val i: Int, val label: String, val english: String) : TEvent()
    data class Dropped(val i: Int) : TEvent()
    data object Finished : TEvent()
    /**
     * The message falls back to a fixed text when "message" is empty or absent.
     */
    data class Error(val message: String) : TEvent()

    companion object {
        fun parse(o: JSONObject): TEvent? {
            // A missing index becomes 0; Meta, Finished and Error ignore it.
            val idx = o.optInt("index", 0)
            return when (o.optString("event")) {
                "meta" -> {
                    // The field may be an array or a single string, and blank entries are dropped
                    // in both cases, so "" gives an empty list, as does any other type.
                    val miss = o.opt("missing_info_zh")
                    val list = when (miss) {
                        is JSONArray -> (0 until miss.length()).map { miss.optString(it) }.filter { it.isNotBlank() }
                        is String -> listOf(miss).filter { it.isNotBlank() }
                        else -> emptyList()
                    }
                    Meta(o.optString("intent_zh"), list)
                }
                "candidate_start" -> Start(idx, o.optString("label"))
                "delta" -> Delta(idx, o.optString("text"))
                "back_translation" -> Back(idx, o.optString("back_zh").ifEmpty { o.optString("text") }, o.optString("diff_note"))
                "candidate_done" -> Done(idx, o.optString("label"), o.optString("english"))
                "candidate_dropped" -> Dropped(idx)
                "done" -> Finished
                "error" -> Error(o.optString("message").ifEmpty { "翻译失败" })
                else -> null
            }
        }
    }
}
