/*
 * Lists three setup steps in order: enabling the keyboard, making it the current input method and
 * allowing the microphone. Each step is shown through SetupRow with its done flag from st and an
 * action label that is null once the step is done. Each action is a remembered lambda keyed on
 * what it uses, so it keeps its identity across recompositions.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Input settings: keyboard on/off + current IME + mic permission. */
@Composable
fun ColumnScope.VoicePermissionInputSection(
    st: SetupState,
    ctx: Context,
    imm: InputMethodManager,
    onMic: () -> Unit,
) {
    val openIme = remember(ctx) {
        {
            // FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity context.
            ctx.startActivity(
                Intent(Settings.ACTION_INPUT_METHOD_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            Unit
        }
    }
    SetupRow(
        st.enabled, "启用开口键盘",
        "系统设置 → 屏幕键盘 / 管理键盘 → 打开「开口」",
        if (st.enabled) null else "去开启", openIme,
    )
    Spacer(Modifier.height(14.dp))
    val pickIme = remember(imm) { { imm.showInputMethodPicker(); Unit } }
    SetupRow(
        st.current, "设为当前输入法",
        "在输入法列表里选「开口」", if (st.current) null else "去切换", pickIme,
    )
    Spacer(Modifier.height(14.dp))
    val grantMic = remember(onMic) { { onMic() } }
    SetupRow(
        st.mic, "麦克风",
        "按住空格说话时才录音，松手立即停止",
        if (st.mic) null else "去允许", grantMic,
    )
}
