/*
 * Pairs tone and scene ids with display labels; the lookup functions give back a label and fall
 * back to the first entry's label when an id is unknown.
 */
package com.ixdafen.kaikou

// ─── Options: id to display name ───
val Tones = listOf("professional" to "专业", "friendly" to "亲切", "concise" to "简短", "firm" to "强硬")
val Scenes = listOf(
    "auto" to "自动判断", "inquiry_reply" to "回复询盘", "quotation" to "报价", "payment_reminder" to "催款",
    "apology" to "道歉", "decline" to "婉拒", "follow_up" to "跟进", "negotiation" to "谈判",
    "shipping_update" to "物流进度", "sample" to "样品", "casual" to "日常聊天", "formal" to "正式",
    "friend" to "朋友", "general" to "通用",
)

/**
 * Matching is exact and case-sensitive, so "Friendly" or "" falls back to "专业", the "professional"
 * label.
 */
fun toneName(id: String) = Tones.firstOrNull { it.first == id }?.second ?: "专业"
/**
 * An unknown id shows the "auto" label.
 */
fun sceneName(id: String) = Scenes.firstOrNull { it.first == id }?.second ?: "自动判断"
