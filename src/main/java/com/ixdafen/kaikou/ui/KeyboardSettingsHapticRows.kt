/*
 * Offers three haptic levels as check rows; a tap sets the caller's MutableIntState and saves the
 * value under kb_haptic.
 */
package com.ixdafen.kaikou.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

internal class KeyboardSettingsHapticRows(
    private val preferences: SharedPreferences,
    private val haptic: MutableIntState,
) {
    @Composable
    operator fun ColumnScope.invoke() {

    // Levels 2, 1 and 0 pair with standard, light and off; the index check puts dividers only
    // between rows.
    listOf(2 to "标准", 1 to "轻", 0 to "关").forEachIndexed { index, (value, label) ->
        if (index > 0) RowDivider()
        CheckRow(label, haptic.intValue == value) { haptic.intValue = value; preferences.edit().putInt("kb_haptic", value).apply() }
    }
    }
}
