/*
 * Builds the main screen from one saved state that holds a "/"-joined route string.
 * MainActivityContent picks the start route, handles back presses and system bar colors, starts
 * the update check, then passes the split segments to MainActivityScreen. That composable wraps
 * tab roots in MainTabs, shows the usage explainer while the owner's flag is set, and maps
 * AppUpdate.state through uiFrom into an update sheet whose buttons call AppUpdate or the
 * activity. Navigation changes the route state, and the segment list given to pop or afterConsent
 * must come from the current route.
 */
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
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.ui.KColors
import com.ixdafen.kaikou.ui.UpdateUiState

// Root content of the main screen: page stack, tab bar, usage explainer and update sheet.
@Composable
internal fun MainActivityScreen(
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
        // The tab bar appears only when the stack has one segment and that segment is a tab. For
        // example, "library" shows MainTabs, while "home/try" has two segments and shows the page
        // alone.
        val tabs = setOf("home", "library", "settings")
        // ScreenContent returns a composable, which is invoked here, so the same page body runs
        // with or without the tab wrapper.
        val content: @Composable () -> Unit = { ScreenContent(screen, path, stack, activity, owner)() }
        if (stack.size == 1 && screen in tabs) {
            // Keyed on the state object rather than its value, so tab switches reuse the same
            // lambda instance.
            val setPage = remember(path) { { p: String -> path.value = p } }
            MainTabs(screen = screen, onPage = setPage) { content() }
        } else {
            content()
        }

        // Keyed on path.value, so the explainer check runs again after every route change.
        LaunchedEffect(path.value) { showUsageExplainer(stack, tabs, screen, activity, owner) }

        if (owner.usageExplainer.value) {
            UsageExplainer(
                explained = false,
                onBack = remember(owner) { { owner.usageExplainer.value = false } },
            )
        }

        // uiFrom returns null for UpToDate and any state it does not list, and then no sheet is
        // composed.
        val uiState = uiFrom(verCode, updateState.value)
        if (uiState != null) {
            val info = when (val s = updateState.value) {
                is AppUpdate.State.Available -> s.info
                is AppUpdate.State.Downloading -> s.info
                is AppUpdate.State.NeedPermission -> s.info
                is AppUpdate.State.Ready -> s.info
                is AppUpdate.State.Failed -> s.info
                else -> null
            }
            // Only Ready and NeedPermission carry a downloaded file. In every other state
            // onInstall does nothing.
            val apk: File? = when (val s = updateState.value) {
                is AppUpdate.State.Ready -> s.apk
                is AppUpdate.State.NeedPermission -> s.apk
                else -> null
            }
            // onLater and onDismissRequest both dismiss with the installed version code, so the
            // two act the same.
            val actions = UpdateUiActions(
                onUpdate = remember(updateState, scope, activity) { { startDownloadIfAvailable(scope, updateState, activity) } },
                onLater = remember { { AppUpdate.dismiss(verCode) } },
                onCancelDownload = remember { { AppUpdate.cancelDownload() } },
                onRetry = remember(info, updateState, scope, activity) { { onUpdateInfoClick(info, updateState, scope, activity) } },
                onOpenInstallSettings = remember(activity) { { AppUpdate.openInstallSettings(activity) } },
                onInstall = remember(apk, activity) { { if (apk != null) AppUpdate.install(activity, apk) } },
                onContact = remember(owner) { { sendFeedback(owner) } },
            )
            UpdateSheet(
                state = uiState,
                actions = actions,
                onDismissRequest = remember { { AppUpdate.dismiss(verCode) } },
            )
        }
    }
}

/**
 * The state is read when the button is clicked, not when the sheet was composed. A download starts
 * only if it is still Available with non-null info at that moment.
 */
private fun startDownloadIfAvailable(scope: CoroutineScope, updateState: State<AppUpdate.State>, activity: MainActivity) {
    val s = updateState.value
    if (s is AppUpdate.State.Available) {
        val info = s.info
        if (info != null) scope.launch { activity.downloadUpdate(info) }
    }
}

// Retries with the known release, or checks for updates again when none is known.
private fun onUpdateInfoClick(info: AppUpdate.Info?, updateState: State<AppUpdate.State>, scope: CoroutineScope, activity: MainActivity) {
    // The info captured at composition can be null. In that case the info of a Failed state read
    // now is used instead.
    val resolved = info ?: (updateState.value as? AppUpdate.State.Failed)?.info
    if (resolved != null) {
        scope.launch { activity.downloadUpdate(resolved) }
    } else {
        scope.launch { checkForcedUpdate(activity) }
    }
}

private fun sendFeedback(owner: MainActivity) {
    // runCatching swallows any failure of startActivity, such as no app handling mailto, so the
    // button then has no effect.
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
fun MainScreen(activity: MainActivity) {
    // Keyed on the activity, so one MainActivityContent is kept per activity and invoked on each
    // composition.
    remember(activity) { MainActivityContent(activity) }()
}

// Root content of MainActivity: route stack, back handling, system bar colors and app self-update.
internal class MainActivityContent(private val activity: MainActivity) {

    @Suppress("DEPRECATION")
    @Composable
    operator fun invoke() {
        // rememberSaveable keeps the route across configuration changes. Start order: a requested
        // route mapped by rootFor, else consent, then onboarding, else home.
        val route = rememberSaveable {
            mutableStateOf(
                activity.requested.value?.let { activity.rootFor(it) }
                    ?: when {
                        !Consent.decided(activity) -> "consent"
                        !onboardDone(activity) -> "onboard"
                        else -> "home"
                    }
            )
        }
        val req = activity.requested.value
        // Runs again whenever the requested route value changes.
        LaunchedEffect(req) { applyRequestedRoute(req, activity, route) }

        // For example, "home/try" gives ["home", "try"] and cur "try".
        val segs = Navigation.routeOf(route).split("/")
        val cur = segs.last()
        // Back is disabled only on the bare "home" root. From onboarding, back jumps straight to
        // home instead of popping.
        BackHandler(enabled = segs.size != 1 || cur != "home") {
            if (cur == "onboard") Navigation.navigate(route, "home") else Navigation.pop(segs, route)
        }

        // "try" gets a plain black/white background; other pages use cream.
        val dark = isSystemInDarkTheme()
        val isTry = cur == "try"
        val pageBg = if (isTry) { if (dark) Color.Black else Color.White } else KColors.cream
        // pageBg depends only on isTry and dark, so those two keys cover every change of bar
        // color.
        LaunchedEffect(isTry, dark) {
            val w = activity.window
            w.statusBarColor = pageBg.toArgb()
            w.navigationBarColor = pageBg.toArgb()
            // Light bar icons are requested whenever the system is not in dark mode, whatever the
            // page background.
            val light = !dark
            WindowCompat.getInsetsController(w, w.decorView).apply {
                isAppearanceLightStatusBars = light
                isAppearanceLightNavigationBars = light
            }
        }

        // App self-update (checked non-blocking on launch)
        val update = AppUpdate.state.collectAsState()
        val updateScope = rememberCoroutineScope()
        // Read the installed version code once.
        val currentCode = remember { AppUpdate.currentVersionCode(activity) }
        // Runs once when this content enters composition. It does not run again on recomposition.
        LaunchedEffect(Unit) { checkForUpdate(activity) }

        Surface(Modifier.fillMaxSize(), color = pageBg) {
            // The activity is passed both as activity and as owner.
            MainActivityScreen(pageBg, segs, cur, route, activity, activity, update, currentCode, updateScope)
        }
    }

    private fun updateState(state: State<AppUpdate.State>) = state.value
}

internal fun onboardDone(activity: MainActivity): Boolean {
    // A stored step of 3 is rewritten as 4 and counts as done. Below 3 is not done. For example, 3
    // writes 4 and returns true, while 0 returns false.
    val s = Prefs.get(activity).getInt("onboard_step", 0)
    if (s == 3) { Prefs.get(activity).edit().putInt("onboard_step", 4).apply(); return true }
    return s >= 4
}

/** Route stack changes: the route is a "/"-joined stack of segments held in one state. */
object Navigation {
    fun routeOf(state: MutableState<String>) = state.value
    private fun MutableState<String>.set(path: String) { value = path }
    fun navigate(state: MutableState<String>, path: String) { state.set(path) }
    /**
     * Appends a segment, so "home" plus "try" becomes "home/try".
     */
    fun push(state: MutableState<String>, seg: String) { state.set(routeOf(state) + "/" + seg) }
    fun pop(list: List<String>, state: MutableState<String>) {
        // Drops the last segment, so ["home", "try"] gives "home". A single segment always falls
        // back to "home".
        state.set(if (list.size > 1) list.dropLast(1).joinToString("/") else "home")
    }

    /**
     * Like pop, but a one-segment stack goes to home or onboarding depending on onboardDone. That
     * check can also write the step preference.
     */
    fun afterConsent(list: List<String>, activity: MainActivity, state: MutableState<String>) {
        state.set(if (list.size > 1) list.dropLast(1).joinToString("/")
            else if (onboardDone(activity)) "home" else "onboard")
    }
}

/**
 * Available and Downloading mark the sheet as forced through shouldForce with the installed code.
 * Failed carries its own force flag and message.
 */
internal fun uiFrom(currentCode: Int, state: AppUpdate.State): UpdateUiState? = when (state) {
    is AppUpdate.State.Available -> UpdateUiState.Available(state.info.versionName, AppUpdate.formatSize(state.info.sizeBytes), state.info.changelog, AppUpdate.shouldForce(state.info, currentCode))
    is AppUpdate.State.Downloading -> UpdateUiState.Downloading(state.progress, AppUpdate.formatSize(state.downloaded), AppUpdate.formatSize(state.info.sizeBytes), AppUpdate.shouldForce(state.info, currentCode))
    is AppUpdate.State.Verifying -> UpdateUiState.Verifying
    is AppUpdate.State.NeedPermission -> UpdateUiState.NeedInstallPermission
    is AppUpdate.State.Ready -> UpdateUiState.ReadyToInstall
    is AppUpdate.State.Failed -> UpdateUiState.Failed(state.force, state.message)
    is AppUpdate.State.UpToDate -> null
    else -> null
}
