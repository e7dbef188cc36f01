/*
 * Renders the auto-learn toggle row and keeps the caller's autoLearn state and the stored
 * "autolearn_enabled" preference in step on every change.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ixdafen.kaikou.Prefs

@Composable
internal fun ColumnScope.AutoLearnSwitch(
    ctx: Context,
    autoLearn: MutableState<Boolean>,
) {
    SwitchRow(
        "改过的词自动记住",
        "说完话用开口键盘把认错的词改对，就自动加进来，下次直接认对。只记「错 → 对」两个词，不存整句。",
        autoLearn.value,
    ) { enabled ->
        autoLearn.value = enabled
        // apply() saves in the background, so the switch relies on the state set just above to
        // show the new value at once.
        Prefs.get(ctx).edit().putBoolean("autolearn_enabled", enabled).apply()
    }
}
