/*
 * Shows the clipboard bar and preview switches, writing each tap straight into the caller's
 * MutableState values.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class KeyboardSettingsClipboardRows(
    private val clip: MutableState<Boolean>,
    private val clipPv: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {

    SwitchRow("剪贴板小条", "复制了新文字时顶栏出现「粘贴」", clip.value, onChange = { clip.value = it })
    // With clip off, switching preview on stores false && true = false, so the preview switch
    // stays off.
    RowDivider()
    // Preview can only be on while the clipboard bar is enabled
    SwitchRow("剪贴板预览", "小条上显示前 20 来个字", clipPv.value, onChange = { clipPv.value = clip.value && it })
    }
}
