/*
 * Draws one chip per Kinds pair; tapping a chip writes its value into kind, which marks that chip
 * active.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

@Composable
fun NamesKindChips(kind: MutableState<String>) {
    Kinds.forEach { (value, label) ->
        val active = kind.value == value
        // Keyed on value, so each chip keeps the same tap lambda across recompositions.
        val onTap = remember(value) { { kind.value = value } }
        Chip(label, active, onTap)
    }
}
