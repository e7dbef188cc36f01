package com.ixdafen.kaikou

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.ixdafen.kaikou.net.AppUpdate
import com.ixdafen.kaikou.ui.MainTabs
import com.ixdafen.kaikou.ui.UpdateSheet
import com.ixdafen.kaikou.ui.UpdateUiActions
import com.ixdafen.kaikou.ui.UsageExplainer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.File

// Root content of the main screen: page stack, tab bar, usage explainer and update sheet.
@Composable
internal fun MainActivityContent(
    bg: Color,
    stack: List<String>,
    screen: String,
    path: MutableState<String>,
    activity: MainActivity,
    owner: MainActivity,
    updateState: State<AppUpdate.State>,
    verCode: Int,
    scope: CoroutineScope,
) {
    Box(
        modifier = Modifier
            .background(bg)
            .systemBarsPadding()
            .imePadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        val tabs = setOf("home", "library", "settings")
        val page = screen
        val content: @Composable () -> Unit = { screenContent(page, path, stack, activity, owner) }
        // The tab bar wraps the page only at the root of the stack and only for a tab page; deeper
        // pages render bare.
        if (stack.size == 1 && page in tabs) {
            val setPage = remember(path) { { p: String -> path.value = p } }
            MainTabs(screen = page, onPage = setPage) { content() }
        } else {
            content()
        }

        // Keyed on the path value, so each navigation cancels the running effect and starts it
        // again.
        LaunchedEffect(path.value) { stackEffect(stack, tabs, page, activity, owner) }

        if (owner.usageExplainer.value) {
            UsageExplainer(
                show = false,
                onDone = remember(owner) { { owner.usageExplainer.value = false } },
            )
        }

        // A null result means no update sheet is shown at all.
        val uiState = MainActivity.uiFrom(verCode, updateState.value)
        if (uiState != null) {
            val info = when (val s = updateState.value) {
                is AppUpdate.State.Available -> s.info
                is AppUpdate.State.Downloading -> s.info
                is AppUpdate.State.NeedPermission -> s.info
                is AppUpdate.State.Ready -> s.info
                is AppUpdate.State.Failed -> s.info
                else -> null
            }
            // Only Ready and NeedPermission carry a downloaded file; in any other state onInstall
            // does nothing.
            val apk: File? = when (val s = updateState.value) {
                is AppUpdate.State.Ready -> s.apk
                is AppUpdate.State.NeedPermission -> s.apk
                else -> null
            }
            // Each callback is keyed on what it captures, so a new info or apk value yields a
            // fresh lambda rather than a stale one.
            val actions = UpdateUiActions(
                onUpdate = remember(updateState, scope, activity) { { startDownloadIfAvailable(scope, updateState, activity) } },
                onLater = remember { { AppUpdate.dismiss(verCode) } },
                onCancel = remember { { AppUpdate.cancelDownload() } },
                onInfo = remember(info, updateState, scope, activity) { { onUpdateInfoClick(info, updateState, scope, activity) } },
                onOpenInstallSettings = remember(activity) { { AppUpdate.openInstallSettings(activity) } },
                onInstall = remember(apk, activity) { { if (apk != null) AppUpdate.install(activity, apk) } },
                onFeedback = remember(owner) { { sendFeedback(owner) } },
            )
            // Dismissing the sheet records the same choice as "later".
            UpdateSheet(
                state = uiState,
                actions = actions,
                onDismiss = remember { { AppUpdate.dismiss(verCode) } },
            )
        }
    }
}

private fun startDownloadIfAvailable(scope: CoroutineScope, updateState: State<AppUpdate.State>, activity: MainActivity) {
    val s = updateState.value
    // Taps outside the Available state, or with no release info, start nothing.
    if (s is AppUpdate.State.Available) {
        val info = s.info
        if (info != null) scope.launch { activity.downloadUpdate(info) }
    }
}

// Retries with the known release, or checks for updates again when none is known.
private fun onUpdateInfoClick(info: AppUpdate.Info?, updateState: State<AppUpdate.State>, scope: CoroutineScope, activity: MainActivity) {
    // The state can move on between composition and the tap, so a Failed state's release is read
    // again here; with no known release, the check is rerun instead.
    val resolved = info ?: (updateState.value as? AppUpdate.State.Failed)?.info
    if (resolved != null) {
        scope.launch { activity.downloadUpdate(resolved) }
    } else {
        scope.launch { activity.retryUpdateCheck() }
    }
}

private fun sendFeedback(owner: MainActivity) {
    // startActivity throws when no app handles mailto, so failures are swallowed rather than
    // crashing.
    runCatching {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:feedback@mail.example")
            putExtra(Intent.EXTRA_SUBJECT, "开口更新问题")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        owner.startActivity(intent)
    }
}

@Composable
private fun screenContent(screen: String, path: MutableState<String>, stack: List<String>, activity: MainActivity, owner: MainActivity) {
}

private suspend fun stackEffect(stack: List<String>, tabs: Set<String>, page: String, activity: MainActivity, owner: MainActivity) {
}
