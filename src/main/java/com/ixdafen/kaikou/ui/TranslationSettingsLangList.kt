/*
 * Shows one row per target language, followed by a final no-translation row. The selected row is
 * the one whose code equals the shared selectedLang state. Tapping a row updates that state and
 * writes the choice to SharedPreferences.
 */
package com.ixdafen.kaikou.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.Lang
import com.ixdafen.kaikou.targetLangs

internal class TranslationSettingsLangList(
    private val prefs: SharedPreferences,
    private val selectedLang: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        targetLangs.forEachIndexed { idx, item ->
            if (idx > 0) RowDivider()
            LangRow(
                zh = item.zh,
                native = item.native,
                selected = selectedLang.value == item.code,
                onClick = { selectTargetLang(item) },
            )
        }
        // This divider separates the no-translation row from the language list.
        RowDivider()
        LangRow(
            zh = "不翻译",
            native = "只出中文",
            selected = selectedLang.value == "none",
            onClick = { selectNoTranslation() },
        )
    }

    /**
     * Writes both target_lang and target_lang_last. Choosing no translation later overwrites only
     * target_lang, so the last real language stays stored.
     */
    private fun selectTargetLang(item: Lang) {
        selectedLang.value = item.code
        prefs.edit()
            .putString("target_lang", item.code)
            .putString("target_lang_last", item.code)
            .apply()
    }

    /**
     * The literal "none" is the code that the no-translation row checks to decide whether it is
     * selected.
     */
    private fun selectNoTranslation() {
        selectedLang.value = "none"
        prefs.edit().putString("target_lang", "none").apply()
    }
}
