/*
 * Lays out six feel switches with dividers between them, each writing its tap into one of the
 * caller's MutableState flags. Two switches are gated on another flag, and nothing is saved to
 * preferences here.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class KeyboardSettingsFeelRows(
    private val preview: MutableState<Boolean>,
    private val swipe: MutableState<Boolean>,
    private val hints: MutableState<Boolean>,
    private val enSug: MutableState<Boolean>,
    private val logo: MutableState<Boolean>,
    private val surprise: MutableState<Boolean>,
) {
    @Composable
    operator fun ColumnScope.invoke() {

    SwitchRow("按键放大预览", "按下字母时上方弹出大字", preview.value, onChange = { preview.value = it })
    RowDivider()
    SwitchRow("上滑输入符号", "字母键往上滑再松手，输入顶部的数字或符号", swipe.value, onChange = { swipe.value = it })
    // With swipe off, switching hints on stores false && true = false, so hints stay off.
    RowDivider()
    // Hints can only be on while swipe input is enabled
    SwitchRow("显示键上符号提示", "字母键顶部显示能上滑输入的符号", hints.value, onChange = { hints.value = swipe.value && it })
    RowDivider()
    SwitchRow("英文补全", "英文模式下给常用词和你记住的英文名", enSug.value, onChange = { enSug.value = it })
    RowDivider()
    SwitchRow("顶栏显示 Kaikou 标志", "关掉后顶栏左边留空", logo.value, onChange = { logo.value = it })
    // With logo off, the same gate keeps the surprise switch off.
    RowDivider()
    // Surprises can only be on while the logo is shown
    SwitchRow("顶栏偶尔的小惊喜", "时段问候和偶尔一句小提示；新手提示仍会显示", surprise.value, onChange = { surprise.value = logo.value && it })
    }
}
