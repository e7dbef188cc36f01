/*
 * Renders the About section of the settings page as a column of rows separated by RowDivider. The
 * class only holds state objects and callbacks owned by its caller. invoke must run inside a
 * Column's content, because the rows rely on ColumnScope for Modifier.weight. Version taps count
 * into versionTaps and write a developer flag to Prefs. The update row flips checkingUpdate and
 * starts a check in the supplied scope. The link rows open outside apps through intents, with a
 * toast or callback fallback where one is given.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.net.Consent

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 设置页分组内容：版本、检查更新、各链接行与开源许可。 */
internal class SettingsAboutGroup(
    private val ctx: Context,
    private val scope: CoroutineScope,
    private val onTerms: () -> Unit,
    private val onIntro: () -> Unit,
    private val onLicenses: () -> Unit,
    private val versionTaps: MutableIntState,
    private val toast: MutableState<String>,
    private val checkingUpdate: MutableState<Boolean>,
    private val onDiagnostics: () -> Unit = {},
) {
    /**
     * Called with the Column's scope from inside a Group's content.
     */
    @Composable
    operator fun invoke(column: ColumnScope) = with(column) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable {
                    // 连点版本号 7 次解锁开发者信息
                    versionTaps.intValue += 1
                    // Taps 1 to 6 only raise the counter; the 7th tap runs this block.
                    if (versionTaps.intValue >= 7) {
                        // Resetting means an 8th tap starts again at 1, so the unlock runs once
                        // per seven taps, not on every later tap.
                        versionTaps.intValue = 0
                        // apply() writes the flag asynchronously, so the toast and callback do not
                        // wait on disk.
                        Prefs.get(ctx).edit().putBoolean("dev_mode_unlocked", true).apply()
                        toast.value = "已打开开发者信息"
                        onDiagnostics()
                    }
                }
                .padding(horizontal = 18.dp, vertical = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("版本", color = KColors.Ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
            Text(userFacingVersion(ctx), color = KColors.InkSoft, fontSize = 14.sp)
        }
        RowDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(enabled = !checkingUpdate.value) {
                    // Setting the flag before launching disables the clickable at once, which
                    // blocks a second tap from starting a parallel check. The row stays disabled
                    // until something sets this same state object, also passed to
                    // checkSettingsUpdate, back to false.
                    checkingUpdate.value = true
                    scope.launch { checkSettingsUpdate(ctx, toast, checkingUpdate) }
                }
                .padding(horizontal = 18.dp, vertical = 15.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("检查更新", color = KColors.Ink, fontSize = 16.sp, modifier = Modifier.weight(1f))
            // While a check is running, the version text is replaced by a progress label.
            Text(
                if (checkingUpdate.value) "正在检查…" else userFacingVersion(ctx),
                color = KColors.InkSoft,
                fontSize = 14.sp,
            )
        }
        RowDivider()
        NavRow("隐私政策") {
            // Any failure is swallowed, for example when no app can open the link, so this row
            // then silently does nothing.
            runCatching {
                // FLAG_ACTIVITY_NEW_TASK is required because ctx may not be an Activity, and
                // starting an activity from a non-Activity context without it throws.
                ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Consent.privacyUrl))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
        }
        RowDivider()
        // If no external viewer opens, onTerms shows the terms in the app instead.
        NavRow("用户协议") {
            runCatching {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/terms/zh/"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.onFailure { onTerms() }
        }
        RowDivider()
        NavRow("帮助与支持") {
            runCatching {
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/support/zh/"))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
        RowDivider()
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps. If none exists, the
        // failure path shows the address in a toast.
        NavRow("联系我们") {
            runCatching {
                ctx.startActivity(
                    Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:hello@app.example"))
                        .putExtra(Intent.EXTRA_SUBJECT, "开口反馈")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }.onFailure { toast.value = "请发邮件到 hello@app.example" }
        }
        RowDivider()
        NavRow("重看介绍", onClick = onIntro)
        RowDivider()
        // The licences row uses tighter padding (13 dp versus 15 dp) and smaller, softer text than
        // the rows above. A trailing chevron marks it as navigation to onLicenses.
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onLicenses)
                .padding(horizontal = 18.dp, vertical = 13.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "开源许可",
                color = KColors.InkSoft,
                fontSize = 14.sp,
                modifier = Modifier.weight(1f),
            )
            Text("›", color = KColors.Ink3, fontSize = 17.sp)
        }
    }
}
