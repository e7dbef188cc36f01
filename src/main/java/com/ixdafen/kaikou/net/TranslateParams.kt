/*
 * Holds the inputs of one translation request, with defaults, and serializes them into the
 * snake_case JSON body the backend reads. Candidate counts are clamped, and names and glossary
 * entries are capped in size.
 */
package com.ixdafen.kaikou.net

import com.ixdafen.kaikou.GlossEntry
import com.ixdafen.kaikou.NameEntry
import org.json.JSONArray
import org.json.JSONObject

/** 一次翻译请求的全量参数。 */
data class TranslateParams(
    val text: String,
    val targetLang: String = "en",
    val scene: String = "auto",
    val tone: String = "professional",
    val numCandidates: Int = 3,
    val names: List<NameEntry> = emptyList(),
    val glossary: List<GlossEntry> = emptyList()
) {
    /** withText=false 时不带 text。 */
    fun json(withText: Boolean = true): JSONObject = JSONObject().apply {
        if (withText) put("text", text)
        put("scene", scene)
        put("tone", tone)
        // Example: 0 becomes 1 and 5 becomes 3.
        put("num_candidates", numCandidates.coerceIn(1, 3))
        put("target_lang", targetLang)
        // 目标语为中文时不带人名与词表。
        if (targetLang != "zh") {
            namesJson(names)?.let { put("names", it) }
            if (glossary.isNotEmpty())
                put("glossary", JSONArray().apply {
                    // Only the first 200 entries are sent, in list order.
                    glossary.take(200).forEach { put(JSONObject().put("zh", it.zh).put("en", it.en)) }
                })
        }
    }
}
