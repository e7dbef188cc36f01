/*
 * Shows the completion message held in the shared done state as padded text.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class ProfileImportDoneText(
    private val done: MutableState<String?>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // done.value must be set before this is composed, because a null value makes !! throw
        // NullPointerException.
        Text(text = done.value!!, modifier = Modifier.padding(18.dp), color = KColors.Ink, fontSize = 16.sp)
    }
}
