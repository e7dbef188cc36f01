/*
 * Builds the consent part of the voice setup page as rows split by dividers: a consent switch
 * driven by st.consent, a privacy policy link, a history switch and a clear-history row. Turning
 * consent on is left to onConsent, while turning it off calls Consent.revoke at once. The three
 * MutableState values are read and written here but are owned by the caller.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.net.Consent

/** Privacy + voice consent (switch + privacy link + history + clear history). */
@Composable
fun ColumnScope.VoicePermissionConsentSection(
    st: SetupState,
    onConsent: () -> Unit,
    ctx: Context,
    historyOn: MutableState<Boolean>,
    confirmClear: MutableState<Boolean>,
    cleared: MutableState<Boolean>,
) {
    val on = st.consent
    SwitchRow(
        "在线语音识别与翻译",
        if (on) "已同意：语音和文字发到国内云端模型处理，录音不保存" else "已关闭：只用本地拼音",
        on,
    ) { enable -> if (enable) onConsent() else Consent.revoke(ctx) }
    RowDivider()
    // Remembered with the scope and ctx as keys, so the same lambda is reused until one of them
    // changes.
    val showPrivacy = remember(this, ctx) {
        {
            // runCatching drops any failure to start the viewer, so if no app can open the link
            // the tap has no effect.
            runCatching {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(Consent.privacyUrl))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
            Unit
        }
    }
    NavRow("查看隐私政策", null, null, showPrivacy)
    RowDivider()
    SwitchRow("保存说话记录", "在首页按天显示说过的话和选的译文", historyOn.value) { v ->
        historyOn.value = v
    }
    RowDivider()
    // Tapping only sets confirmClear to true; this row clears nothing itself.
    Row(
        Modifier.fillMaxWidth().clickable { confirmClear.value = true }.padding(
            horizontal = 18.dp, vertical = 14.dp,
        ),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            if (cleared.value) "已清空" else "清空说话记录",
            color = KColors.danger, fontSize = 16.sp,
        )
    }
}
