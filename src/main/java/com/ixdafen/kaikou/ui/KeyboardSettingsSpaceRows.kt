/*
 * Offers two space-key styles as check rows; a tap sets the caller's string state and saves it
 * under kb_space_style.
 */
package com.ixdafen.kaikou.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class KeyboardSettingsSpaceRows(
    private val preferences: SharedPreferences,
    private val space: MutableState<String>,
) {
    @Composable
    operator fun ColumnScope.invoke() {

    // A row is checked only on an exact match, so any other stored value leaves both rows
    // unchecked.
    CheckRow("原地发光", space.value == "glow") { space.value = "glow"; preferences.edit().putString("kb_space_style", "glow").apply() }
    RowDivider()
    CheckRow("变成录音胶囊", space.value == "capsule") { space.value = "capsule"; preferences.edit().putString("kb_space_style", "capsule").apply() }
    }
}
