/*
 * Shows a hint and one wide button that copies the Chinese prompt to the clipboard, sets the
 * caller-owned opened flag, and opens the AI's web page when one is offered. The opened flag only
 * changes the button label when there is no web page.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.profile.ProfileAI
import com.ixdafen.kaikou.profile.ProfilePrompt

/** 复制提示词，并在有网页版时打开对应的 AI */
@Composable
internal fun ColumnScope.ProfileImportContent(
    profileAi: ProfileAI,
    clip: ClipboardManager,
    ctx: Context,
    opened: MutableState<Boolean>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Whether the AI has a web page decides both the hint and the button label.
        val tip = if (profileAi.web != null)
            "点下面的按钮：先复制提示词，再打开 ${profileAi.title}。在对话框里粘贴并发送。"
        else
            "先复制提示词，到你常用的 AI（Kimi、DeepSeek、豆包…）里粘贴并发送。"
        Text(tip, fontSize = 13.sp, lineHeight = 19.sp, color = KColors.InkSoft)
        WideButton(
            if (profileAi.web != null) "复制并打开 ${profileAi.title}"
            else (if (opened.value) "✓ 已复制" else "复制提示词"),
        ) {
            clip.setText(AnnotatedString(ProfilePrompt.ZH))
            // Set before the early return, so the label can switch to copied even when there is no
            // URL.
            opened.value = true
            // A null URL ends the click after copying.
            val url = profileAi.openUrl(ProfilePrompt.ZH) ?: return@WideButton
            // Any launch failure is swallowed, so the click does not crash.
            runCatching {
                // The new-task flag lets a non-Activity context start the view.
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}
