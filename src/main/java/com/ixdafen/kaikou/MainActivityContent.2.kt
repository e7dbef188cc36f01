package com.ixdafen.kaikou

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import com.ixdafen.kaikou.net.AppUpdate
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.ui.KColors
import com.ixdafen.kaikou.ui.UpdateUiState

// Root content of MainActivity: route stack, back handling, system bar colors and app self-update.
internal class MainActivityContent(private val activity: MainActivity) {

    /**
     * Suppression covers the deprecated statusBarColor and navigationBarColor setters used below.
     */
    @Suppress("DEPRECATION")
    @Composable
    operator fun invoke() {
        // The route is a "/"-joined stack of segments, saved across recreation. It starts at the
        // requested root if there is one, then consent, then onboarding, then home.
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
        // This reruns whenever the requested value changes, so a new request reaches a screen that
        // is already open.
        LaunchedEffect(req) { requestedRoute(req, activity, route) }

        val segs = routeOf(route).split("/")
        val cur = segs.last()
        // At a bare "home" the handler is disabled, so back goes to the system. Back from
        // onboarding jumps straight to home instead of popping.
        BackHandler(enabled = segs.size != 1 || cur != "home") {
            if (cur == "onboard") setRoute(route, "home") else pop(segs, route)
        }

        // "try" gets a plain black/white background; other pages use cream.
        val dark = isSystemInDarkTheme()
        val isTry = cur == "try"
        // This color, not activity.window, is shared by the system bars and the Surface below.
        val window = if (isTry) { if (dark) Color.Black else Color.White } else KColors.cream
        // Bars are restyled only when the page type or system theme changes. Bar icon contrast
        // follows the system theme, not the page color.
        LaunchedEffect(isTry, dark) {
            val a = activity
            val w = a.window
            w.statusBarColor = window.toArgb()
            w.navigationBarColor = window.toArgb()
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
        // The check starts once per composition entry and does not block the first frame.
        LaunchedEffect(Unit) { versionCheck(activity) }

        Surface(Modifier.fillMaxSize(), color = window) {
            MainActivityScreen(window, segs, cur, route, activity, activity, update.value, currentCode, updateScope)
        }
    }

    private fun onboardDone(activity: MainActivity): Boolean {
        val s = Prefs.get(activity).getInt("onboard_step", 0)
        // A stored step of 3 is promoted to 4 and counts as done, so later checks only need the >=
        // 4 test.
        if (s == 3) { Prefs.get(activity).edit().putInt("onboard_step", 4).apply(); return true }
        return s >= 4
    }

    private fun routeOf(state: MutableState<String>) = state.value
    private fun MutableState<String>.set(path: String) { value = path }
    private fun setRoute(state: MutableState<String>, path: String) { state.set(path) }
    private fun push(state: MutableState<String>, seg: String) { state.set(routeOf(state) + "/" + seg) }
    private fun pop(list: List<String>, state: MutableState<String>) {
        // A one-segment stack falls back to "home", e.g. "consent" -> "home" and "home/settings"
        // -> "home".
        state.set(if (list.size > 1) list.dropLast(1).joinToString("/") else "home")
    }

    private fun afterConsent(list: List<String>, activity: MainActivity, state: MutableState<String>) {
        // This drops the consent segment. If consent was the whole stack, it goes to home or
        // onboarding depending on onboarding progress.
        state.set(if (list.size > 1) list.dropLast(1).joinToString("/")
            else if (onboardDone(activity)) "home" else "onboard")
    }

    private fun updateState(state: State<AppUpdate.State>) = state.value

    /**
     * UpToDate and any other state give null, meaning no update UI. The force flag is judged
     * against the installed version code.
     */
    private fun uiFrom(currentCode: Int, state: AppUpdate.State): UpdateUiState? = when (state) {
        is AppUpdate.State.Available -> UpdateUiState.Available(state.info.versionName, AppUpdate.formatSize(state.info.sizeBytes), state.info.changelog, AppUpdate.shouldForce(state.info, currentCode))
        is AppUpdate.State.Downloading -> UpdateUiState.Downloading(state.progress, AppUpdate.formatSize(state.downloaded), AppUpdate.formatSize(state.info.sizeBytes), AppUpdate.shouldForce(state.info, currentCode))
        is AppUpdate.State.Verifying -> UpdateUiState.Verifying
        is AppUpdate.State.NeedPermission -> UpdateUiState.NeedInstallPermission
        is AppUpdate.State.Ready -> UpdateUiState.ReadyToInstall
        is AppUpdate.State.Failed -> UpdateUiState.Failed(state.force, state.message)
        is AppUpdate.State.UpToDate -> null
        else -> null
    }
}
