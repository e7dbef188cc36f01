package com.ixdafen.kaikou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Diagnose entry of the permission setup page. */
@Composable
fun ColumnScope.VoicePermissionDiagSection(onDiag: () -> Unit) {
    // The tap goes straight to onDiag; this section keeps no state.
    NavRow("诊断", null, "按住说话没反应时看这里", onDiag)
}
