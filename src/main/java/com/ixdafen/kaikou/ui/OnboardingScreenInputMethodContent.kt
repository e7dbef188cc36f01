/*
 * Builds the two keyboard-setup rows of onboarding. The first row opens the system input-method
 * settings, and the second opens the system input-method picker. Both done flags are fixed at
 * construction, so the rows show whatever state the caller measured.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal class OnboardingScreenInputMethodContent(
    private val enabled: Boolean,
    private val ctx: Context,
    private val current: Boolean,
    private val imm: InputMethodManager,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        OnbRow(
            "启用 Kaikou 开口",
            enabled,
            "去启用",
            {
                ctx.startActivity(
                    Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            },
        )
        RowDivider()
        OnbRow(
            "切换为当前输入法",
            current,
            "切换",
            { imm.showInputMethodPicker() },
        )
    }
}
