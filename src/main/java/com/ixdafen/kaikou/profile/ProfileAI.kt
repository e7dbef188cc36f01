/*
 * Describes an AI target and builds the link that opens it with a prompt.
 */
package com.ixdafen.kaikou.profile

import java.net.URLEncoder

/** 一个"去问 AI"目标。deep-link 的查询键是 ChatGPT=q / Claude=q。 */
data class ProfileAI(val id: String, val web: String?, val query: String?) {
    /** 显示名。 */
    val title: String
        get() = ProfileStore.sourceDisplayName(id)

    /**
     * No web gives null and no query key gives the bare page; otherwise the prompt is URL-encoded
     * with spaces as %20, so "a b" becomes web?q=a%20b.
     */
    fun openUrl(prompt: String): String? {
        val web = web ?: return null
        val q = query ?: return web
        val encoded = URLEncoder.encode(prompt, "UTF-8").replace("+", "%20")
        return "$web?$q=$encoded"
    }

    companion object {
        // Gemini 没有查询键，只打开网页。
        val ALL: List<ProfileAI> = listOf(
            ProfileAI("ChatGPT", "https://chatgpt.com/", "q"),
            ProfileAI("Claude", "https://claude.ai/new", "q"),
            ProfileAI("Gemini", "https://gemini.google.com/app", null),
            ProfileAI("其他", null, null),
        )
    }
}
