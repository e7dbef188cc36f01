/*
 * Holds the glow colour presets, the custom gradient, the translation language list and
 * per-language sample sentences, and stores the glow choice in SharedPreferences. Reading checks
 * glow_id first: "custom" rebuilds a gradient from glow_start/glow_end, and any other value goes
 * through the preset lookup. Both save paths write glow_id, and each writes glow_solid only with a
 * real preset id, so glow_solid keeps the last preset chosen.
 */
package com.ixdafen.kaikou

import android.content.SharedPreferences

/**
 * These literals are held as Long because a literal starting with 0xFF is beyond Int's positive
 * range.
 */
const val GLOW_DEFAULT_CUSTOM_START = 0xFF2F6BFFL   // 默认自定义渐变的起色
const val GLOW_DEFAULT_CUSTOM_END = 0xFFED9980L     //               终色
const val GLOW_CUSTOM_ID = "custom"

// 预置发光色：纯色 7 种 + 渐变 7 种（start==end 视为纯色，渐变取 start→end）
val GlowSolid = listOf(
    GlowOption(id = "aurora", name = "海蓝", start = 0xFF2F6BFFL),
    GlowOption(id = "lagoon", name = "湖青", start = 0xFF14B8C8L),
    GlowOption(id = "meadow", name = "森绿", start = 0xFF1FAF6EL),
    GlowOption(id = "blossom", name = "玫粉", start = 0xFFF062A8L),
    GlowOption(id = "silver", name = "月银", start = 0xFF9AA3B0L),
    GlowOption(id = "ember", name = "暖橙", start = 0xFFFF8A3DL),
    GlowOption(id = "lavender", name = "薰衣草", start = 0xFF8B5CF6L),
)

val glowGradients = listOf(
    GlowOption("midnight", "深夜", 0xFF1E2A78L, 0xFF6D5BD0L),
    GlowOption("sunset", "日落", 0xFFFF8A3DL, 0xFFF0466EL),
    GlowOption("mint", "薄荷", 0xFF1FBF8FL, 0xFF4FD1E0L),
    GlowOption("sakura", "樱花", 0xFFF062A8L, 0xFFF7A1C4L),
    GlowOption("ocean", "深海", 0xFF2F6BFFL, 0xFF14B8C8L),
    GlowOption("borealis", "极光", 0xFF1FAF6EL, 0xFF2F6BFFL),
    GlowOption("dusk", "暮色", 0xFF8B5CF6L, 0xFFF062A8L),
)

/**
 * The order matters: solids come first, so glowOptions[0] is aurora, the fallback used by
 * glowById.
 */
val glowOptions: List<GlowOption> = GlowSolid + glowGradients

/**
 * This uses the "custom" id, which matches no preset in glowOptions.
 */
fun glowCustom(start: Long, end: Long) = GlowOption(GLOW_CUSTOM_ID, "自定义渐变", start, end)

/**
 * Null or unknown ids, including "custom", fall back to glowOptions[0], the aurora preset.
 */
fun glowById(id: String?): GlowOption =
    glowOptions.firstOrNull { it.id == id } ?: glowOptions[0]

// 当前生效的发光色：自定义优先读 glow_start/end；否则按 glow_id 取预置（默认海蓝）
fun glowFromPrefs(p: SharedPreferences): GlowOption {
    // This is null when nothing has been saved yet, and glowById(null) then returns aurora.
    val id = p.getString("glow_id", null)
    // Must run before glowById, because "custom" is not in glowOptions and would fall back to the
    // first preset.
    if (id == GLOW_CUSTOM_ID) {
        return glowCustom(
            p.getLong("glow_start", GLOW_DEFAULT_CUSTOM_START),
            p.getLong("glow_end", GLOW_DEFAULT_CUSTOM_END)
        )
    }
    return glowById(id)
}

// 选用某个预置：不覆盖自定义存储
fun saveGlowPreset(p: SharedPreferences, id: String) {
    val e = p.edit().putString("glow_id", id)
    // Passing "custom" switches to the custom gradient but leaves glow_solid and the stored
    // glow_start/glow_end unchanged.
    if (id != GLOW_CUSTOM_ID) e.putString("glow_solid", id)
    e.apply()
}

fun saveGlowCustom(p: SharedPreferences, start: Long, end: Long) {
    // 进自定义前记住上次选用的预置
    val prevId = p.getString("glow_id", null)
    val e = p.edit()
    // When already in custom mode, glow_solid is left alone. For example, going from aurora to
    // custom writes glow_solid=aurora.
    if (prevId != null && prevId != GLOW_CUSTOM_ID) e.putString("glow_solid", prevId)
    e.putString("glow_id", GLOW_CUSTOM_ID).putLong("glow_start", start).putLong("glow_end", end).apply()
}

// 色板（色值 to 名称）
val glowSwatches = listOf(
    0xFF2F6BFFL to "蓝", 0xFF14B8C8L to "青", 0xFF1FAF6EL to "绿",
    0xFFF2C230L to "黄", 0xFFFF8A3DL to "橙", 0xFFEF4A4AL to "红",
    0xFFF062A8L to "粉", 0xFF8B5CF6L to "紫",
    0xFFED9980L to "暖橘粉", 0xFF9AA3B0L to "银灰",
)

// 翻译目标语言；NoTranslate 表示只输入中文、不翻译
val NoTranslate = Lang("none", "不翻译", "只输入中文")
val targetLangs = listOf(
    Lang("en", "英语", "English"),
    Lang("ru", "俄语", "Русский"),
    Lang("th", "泰语", "ไทย"),
    Lang("vi", "越南语", "Tiếng Việt"),
    Lang("id", "印尼语", "Bahasa Indonesia"),
    Lang("ms", "马来语", "Bahasa Melayu"),
    Lang("tl", "菲律宾语", "Filipino"),
    Lang("ko", "韩语", "한국어"),
    Lang("ja", "日语", "日本語"),
)
/**
 * NoTranslate is only in Languages, not in targetLangs, so it can be picked but is never the
 * fallback.
 */
val Languages = listOf(NoTranslate) + targetLangs

/**
 * A null or unknown code falls back to English (targetLangs[0]), while "none" resolves to
 * NoTranslate.
 */
fun langOf(code: String?): Lang = Languages.firstOrNull { it.code == code } ?: targetLangs[0]

const val SAMPLE_ZH = "麻烦你明天之前把报价发给我"
private val SampleOut = mapOf(
    "none" to SAMPLE_ZH,
    "en" to "Could you send me the quote by tomorrow?",
    "ru" to "Не могли бы вы прислать мне предложение до завтра?",
    "th" to "รบกวนส่งใบเสนอราคาให้ฉันภายในพรุ่งนี้ได้ไหม",
    "vi" to "Bạn có thể gửi báo giá cho tôi trước ngày mai không?",
    "id" to "Bisakah Anda mengirimkan penawaran harga sebelum besok?",
    "ms" to "Boleh hantar sebut harga kepada saya sebelum esok?",
    "tl" to "Puwede mo bang ipadala ang quotation bago bukas?",
    "ko" to "내일까지 견적서를 보내 주실 수 있을까요?",
    "ja" to "明日までに見積もりを送っていただけますか？",
)
/**
 * Codes missing from SampleOut show the English sentence, and "none" shows the untranslated
 * Chinese source.
 */
fun sampleFor(lang: Lang): String = SampleOut[lang.code] ?: SampleOut.getValue("en")
