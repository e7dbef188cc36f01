/*
 * Holds the shared preference key strings, grouped by translation, keyboard, learning and other
 * settings. Changing a key's value leaves data already stored under the old string unread.
 */
package com.ixdafen.kaikou

/** SharedPreferences key 集中处。 */
object K {
    // 翻译
    const val TONE = "tr_tone"
    const val SCENE = "tr_scene"
    const val FAV_LANGS = "tr_fav_langs"
    const val NAMES = "user_names"
    const val NAMES_DELETED = "user_names_deleted"
    const val GLOSSARY = "user_glossary"
    const val AUTO_TRANSLATE = "tr_auto"

    // 键盘行为 / 外观
    const val SWIPE_SYM = "kb_swipe_sym"
    const val KEY_HINTS = "kb_key_hints"
    const val SPACE_STYLE = "kb_space_style"
    const val KEY_PREVIEW = "kb_key_preview"
    const val HAPTIC = "kb_haptic"
    const val TOP_SURPRISE = "kb_top_surprise"
    const val SHOW_LOGO = "kb_show_logo"
    const val CLIP_BAR = "kb_clip_bar"
    const val EN_SUGGEST = "kb_en_suggest"
    const val PINYIN_BLOCKED = "pinyin_blocked"

    // 学习
    const val AUTOLEARN = "autolearn_enabled"
    const val BIGRAM = "pinyin_bigram"
    const val EN_LEARN = "en_learn"

    // 其他
    const val HISTORY = "history_v1"
    /**
     * History reads this with a default of true, so text is stored until it is turned off.
     */
    const val HISTORY_TEXT = "history_text"
    const val ONBOARD = "onboard_step"
    const val DEV_MODE = "dev_mode_unlocked"
    const val CLIP_PREVIEW = "kb_clip_preview_v7"
}
