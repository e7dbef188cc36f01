/*
 * Lists every fuzzy pinyin rule as a switch, with dividers between them. Each switch is on when
 * the rule's id is in the shared fuzzy set, and toggling it updates and persists that set.
 */
package com.ixdafen.kaikou.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.pinyin.Fuzzy

internal class PinyinSettingsFuzzyRules(
    private val prefs: SharedPreferences,
    private val fuzzy: MutableState<Set<String>>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Fuzzy.RULES.forEachIndexed { idx, rule ->
            if (idx > 0) RowDivider()
            SwitchRow(
                label = rule.label,
                sub = null,
                checked = rule.id in fuzzy.value,
                onChange = { on -> toggleFuzzyRule(rule, on) },
            )
        }
    }

    private fun toggleFuzzyRule(rule: Fuzzy.Rule, on: Boolean) {
        // Set plus and minus build a new set, so assigning it notifies Compose. Adding an id that
        // is present or removing one that is absent leaves the contents unchanged.
        fuzzy.value =
            if (on) fuzzy.value + rule.id
            else fuzzy.value - rule.id
        // The set is stored as one comma-joined string, so the ids a and b become "a,b".
        prefs.edit().putString("pinyin_fuzzy", fuzzy.value.joinToString(",")).apply()
    }
}
