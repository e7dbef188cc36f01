/*
 * Shows the app update prompt as a bottom-aligned sheet inside a full-screen Dialog, with one body
 * per UpdateUiState variant. UpdateSheet works out a force flag from the three states that carry
 * one. It uses that flag to turn off back-press, outside-tap and scrim-tap dismissal. Each private
 * body only lays out text and buttons and passes taps to the matching UpdateUiActions callback.
 * Nothing here holds state, so the caller moves the sheet along by passing a new state and decides
 * when to stop showing it.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * 发现更新弹窗（玻璃 sheet）。
 *
 * - 纯呈现：只依赖 [UpdateUiState] + [UpdateUiActions]。
 * - 强制更新（[UpdateUiState.Available.force]）：没有「以后再说」、只留「遇到问题？联系我们」；
 *   对话框不可取消（force 时禁用 dismissOnClickOutside / dismissOnBackPress）。
 * - [UpdateUiState.NeedInstallPermission] 只显示「去打开」+「取消」。
 */

private val SheetShape = RoundedCornerShape(28.dp)

/**
 * The sheet never removes itself. onDismissRequest is called only when force is false, from back
 * press, an outside tap or a tap on the scrim.
 */
@Composable
fun UpdateSheet(
    state: UpdateUiState,
    actions: UpdateUiActions = UpdateUiActions(),
    onDismissRequest: () -> Unit = {},
) {
    // Only Available, Downloading and Failed carry a force value. Verifying, NeedInstallPermission
    // and ReadyToInstall fall to false, so those screens can be dismissed even in a forced update
    // flow.
    val force = when (state) {
        is UpdateUiState.Available -> state.force
        is UpdateUiState.Downloading -> state.force
        is UpdateUiState.Failed -> state.force
        else -> false
    }
    // When force is true, the Dialog's own dismiss request becomes a no-op, so a request that
    // still arrives is ignored rather than forwarded.
    val safeDismiss = if (force) { {} } else { onDismissRequest }

    // usePlatformDefaultWidth = false lets the content span the whole window, so the Box below can
    // draw a full-screen scrim.
    Dialog(
        onDismissRequest = safeDismiss,
        properties = DialogProperties(
            dismissOnBackPress = !force,
            dismissOnClickOutside = !force,
            usePlatformDefaultWidth = false,
        )
    ) {
        // The Box is the scrim and fills the dialog window. In dark mode it is darker (alpha 0.6
        // versus 0.4), and contentAlignment pins the sheet to the bottom edge.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = if (KColors.dark) .6f else .4f))
                // 点遮罩也不能关掉强制更新
                .then(if (force) Modifier else Modifier.clickable(onClick = onDismissRequest)),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Order matters here: the first padding is the outer margin around the sheet. clip,
            // background and border then share SheetShape, so the fill and the outline follow the
            // same 28dp corners. The last padding(24.dp) is the inner spacing.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 24.dp)
                    .clip(SheetShape)
                    .background(if (KColors.dark) Color(0xD9121212) else Color(0xD9FFFFFF))
                    .border(0.5.dp, KColors.line, SheetShape)
                    // 吃掉面板内点击，不穿透到遮罩
                    .clickable(enabled = false) { }
                    .padding(24.dp),
            ) {
                // Every state variant maps to exactly one body. Verifying, NeedInstallPermission
                // and ReadyToInstall are compared as objects, not with is.
                when (state) {
                    is UpdateUiState.Available -> AvailableBody(state, actions)
                    is UpdateUiState.Downloading -> DownloadingBody(state, actions)
                    UpdateUiState.Verifying -> VerifyingBody()
                    UpdateUiState.NeedInstallPermission -> PermissionBody(actions)
                    UpdateUiState.ReadyToInstall -> ReadyBody(actions)
                    is UpdateUiState.Failed -> FailedBody(state, actions)
                }
            }
        }
    }
}

@Composable
private fun AvailableBody(s: UpdateUiState.Available, a: UpdateUiActions) {
    // The forced layout hides the version, size and changelog. It shows only a fixed message and
    // the update action.
    if (s.force) {
        Text("需要更新后才能继续使用",
            color = KColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(10.dp))
        Text("这个版本修复了重要问题，更新大约需要 1 分钟。",
            color = KColors.InkSoft, fontSize = 15.sp, lineHeight = 22.sp)
        Spacer(Modifier.height(22.dp))
        GlassPrimaryButton("立即更新", onClick = a.onUpdate)
        Spacer(Modifier.height(8.dp))
        // 强制更新没有「以后再说」，只留联系
        Text("遇到问题？联系我们",
            color = KColors.Ink3, fontSize = 12.sp, textAlign = TextAlign.Center,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = a.onContact)
                .padding(8.dp))
    } else {
        Text("开口有新版本了",
            color = KColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // versionName and sizeLabel are shown as given, joined by a middle dot. No formatting
        // happens here.
        Text("${s.versionName} · ${s.sizeLabel}",
            color = KColors.Ink3, fontSize = 12.sp)
        Spacer(Modifier.height(14.dp))
        s.changelog.take(3).forEach { line ->
            Row(Modifier.padding(bottom = 6.dp),
                verticalAlignment = Alignment.Top) {
                Text("·  ",
                    color = KColors.InkSoft, fontSize = 15.sp)
                Text(line, color = KColors.InkSoft, fontSize = 15.sp, lineHeight = 22.sp)
            }
        }
        // The hint appears only when lines were cut off. With exactly 3 lines it is not shown.
        if (s.changelog.size > 3) {
            // 仅视觉，不可点击
            Text("查看全部",
                color = KColors.Ink3, fontSize = 13.sp,
                modifier = Modifier.padding(top = 2.dp))
        }
        Spacer(Modifier.height(22.dp))
        GlassPrimaryButton("立即更新", onClick = a.onUpdate)
        Spacer(Modifier.height(8.dp))
        GlassTextButton("以后再说", onClick = a.onLater)
    }
}

@Composable
private fun DownloadingBody(s: UpdateUiState.Downloading, a: UpdateUiActions) {
    Text("正在下载新版本",
        color = KColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(18.dp))
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The bar clamps progress to 0..1, so a value of 1.2 draws a full bar.
        LinearProgressIndicator(
            progress = { s.progress.coerceIn(0f, 1f) },
            modifier = Modifier
                .weight(1f)
                .height(6.dp)
                .clip(RoundedCornerShape(3.dp)),
            color = if (KColors.dark) Color(0xFFF5F5F5) else KColors.Ink,
            trackColor = KColors.line,
        )
        Spacer(Modifier.width(12.dp))
        // The percentage truncates and does not round. Progress 0.457 gives 45.7, then toInt gives
        // "45%".
        Text("${(s.progress * 100).toInt()}%",
            color = KColors.Ink, fontSize = 15.sp, fontWeight = FontWeight.Bold)
    }
    Spacer(Modifier.height(8.dp))
    // downloadedLabel and totalLabel are preformatted strings from the state. No arithmetic is
    // done here.
    Text("${s.downloadedLabel} / ${s.totalLabel}",
        color = KColors.Ink3, fontSize = 12.sp)
    Spacer(Modifier.height(18.dp))
    // 强制更新时显示「后台下载」，否则「取消下载」；两者都走 onCancelDownload
    GlassTextButton(
        if (s.force) "后台下载"
        else "取消下载",
        onClick = a.onCancelDownload,
    )
}

@Composable
private fun VerifyingBody() {
    Text("正在检查安装包是否完整…",
        color = KColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    // No progress value is passed, so this bar keeps animating until the state changes.
    Spacer(Modifier.height(18.dp))
    // 校验非确定进度；indeterminate 条
    LinearProgressIndicator(
        modifier = Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp)),
        color = if (KColors.dark) Color(0xFFF5F5F5) else KColors.Ink,
        trackColor = KColors.line,
    )
}

@Composable
private fun PermissionBody(a: UpdateUiActions) {
    Text("\uD83D\uDEE1", fontSize = 32.sp)
    Spacer(Modifier.height(10.dp))
    Text("还差一步",
        color = KColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
    Text("为了安装新版本，需要允许开口安装应用。点下方按钮，在打开的页面里打开「允许来自此来源的应用」，再返回这里。",
        color = KColors.InkSoft, fontSize = 15.sp, lineHeight = 22.sp)
    Spacer(Modifier.height(22.dp))
    // Opening the settings page is the caller's job through onOpenInstallSettings. The sheet only
    // shows this screen again once the caller moves to a different state.
    GlassPrimaryButton("去打开",
        onClick = a.onOpenInstallSettings)
    Spacer(Modifier.height(8.dp))
    // "取消" uses the same onLater callback as "以后再说" in the Available body.
    GlassTextButton("取消", onClick = a.onLater)
}

@Composable
private fun ReadyBody(a: UpdateUiActions) {
    Text("下载好了",
        color = KColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
    Text("接下来系统会弹出安装确认，点「安装」即可，你的词库和设置都会保留。",
        color = KColors.InkSoft, fontSize = 15.sp, lineHeight = 22.sp)
    Spacer(Modifier.height(22.dp))
    // Install is the only button. Since force is false here, the sheet can still be closed only by
    // back press or an outside tap.
    GlassPrimaryButton("安装", onClick = a.onInstall)
}

@Composable
private fun FailedBody(s: UpdateUiState.Failed, a: UpdateUiActions) {
    Text("\u2601\uFE0E",
        color = KColors.InkSoft, fontSize = 32.sp)
    Spacer(Modifier.height(10.dp))
    Text("下载没成功",
        color = KColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
    Spacer(Modifier.height(10.dp))
    // The failure text comes from the state unchanged, so the caller decides its wording.
    Text(s.message, color = KColors.InkSoft, fontSize = 15.sp, lineHeight = 22.sp)
    Spacer(Modifier.height(22.dp))
    // Retry is offered in both the forced and the optional case. Only the secondary button below
    // changes.
    GlassPrimaryButton("重新下载", onClick = a.onRetry)
    Spacer(Modifier.height(8.dp))
    // When force is true, the secondary button offers contact instead of postponing, so the forced
    // flow never reaches onLater from this screen.
    GlassTextButton(
        if (s.force) "联系我们"
        else "以后再说",
        onClick = if (s.force) a.onContact else a.onLater,
    )
}
