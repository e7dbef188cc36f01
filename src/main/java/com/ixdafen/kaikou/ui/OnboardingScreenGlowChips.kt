/*
 * Shows one chip per glow gradient option and marks the chip whose id matches the shared glowId
 * state as active. Tapping a chip updates that state and saves the id with saveGlowPreset.
 */
package com.ixdafen.kaikou.ui

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.GlowOption
import com.ixdafen.kaikou.glowGradients
import com.ixdafen.kaikou.saveGlowPreset

internal class OnboardingScreenGlowChips(
    private val prefs: SharedPreferences,
    private val glowId: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        for (option in glowGradients) {
            Chip(
                label = option.name,
                active = glowId.value == option.id,
                onClick = { pickGlowPreset(option) },
            )
        }
    }

    private fun pickGlowPreset(option: GlowOption) {
        // Changing the state makes Compose redraw the chips, so the tapped chip shows as active
        // and the previous one no longer does.
        glowId.value = option.id
        saveGlowPreset(prefs, option.id)
    }
}
