/*
 * Drives MainActivity under Robolectric with native graphics, finding texts and tapping nodes
 * through the Compose semantics tree, and checks how the first route is chosen, push/pop/back
 * navigation, the rootFor screen map, how AppUpdate states turn into update-sheet UI state, and
 * AppUpdate's check, download and verify flow against BackendStub. Each launch records its
 * controller in started so teardown can close it and then call settleBackground. Setup runs
 * freshFrames first, so a frame flag left set by an earlier test cannot stop this test's window
 * from attaching.
 */
package com.ixdafen.kaikou

import android.content.Intent
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import com.ixdafen.kaikou.identity.PackSyncCore
import com.ixdafen.kaikou.net.AppUpdate
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.stubs.BackendStub
import com.ixdafen.kaikou.ui.UpdateUiState
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {
    /**
     * A getter, so each use reads the application of the test now running.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Controllers made by launch, closed in launch order by closeActivities.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * Five steps of 50 ms advance the main looper's clock by 250 ms in all, running posted
     * messages and any delayed ones that fall due within that time.
     */
    private fun idle() = repeat(5) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /** Compose's main dispatcher outlives the test: close the activities and leave nothing queued. */
    @Before fun start() = freshFrames()

    @After fun closeActivities() {
        // Closes each activity through its lifecycle in order, so settleBackground only runs once
        // no activity is left to schedule frames.
        started.forEach { it.pause().stop().destroy() }
        settleBackground()
    }

    private fun launch(screen: String? = null): MainActivity {
        val i = Intent(app, MainActivity::class.java)
        // With a null screen no extra is set, and the activity picks its own first route.
        screen?.let { i.putExtra("screen", it) }
        // The controller goes into started before idle runs, so teardown closes it even if idling
        // throws; idle lets the first compositions and frames finish, so the semantics tree is
        // filled before any test reads it.
        return Robolectric.buildActivity(MainActivity::class.java, i).setup().also { started += it }.get().also { idle() }
    }

    /**
     * Reads the unmerged semantics tree, so a text and its clickable parent are separate nodes;
     * semanticsNodes throws if no Compose root is attached yet.
     */
    private fun nodes(a: MainActivity) = semanticsNodes(a.window.decorView)

    /**
     * Only nodes with a Text property count, and a node holding several text values gives them
     * joined with ", ".
     */
    private fun texts(a: MainActivity) = nodes(a).mapNotNull { it.text() }

    /** Taps the nearest clickable node holding [text]. */
    private fun click(a: MainActivity, text: String) {
        // Matches the whole text exactly and throws NoSuchElementException when nothing matches;
        // tap then climbs to the nearest ancestor that has OnClick.
        tap(nodes(a).first { it.text() == text })
        idle()
    }

    /**
     * Goes through the back dispatcher, so callbacks the screens registered handle the press just
     * as a real back key would.
     */
    private fun back(a: MainActivity) { a.onBackPressedDispatcher.onBackPressed(); idle() }

    @Test
    fun firstRouteFollowsConsentOnboardingAndScreenExtra() {
        // Fresh install: the consent page; agreeing records consent and leaves it.
        val fresh = launch()
        assertTrue(texts(fresh).contains("同意并继续"))
        // The agreement row is ticked before the continue button is tapped.
        click(fresh, "我已阅读并同意")
        click(fresh, "同意并继续")
        assertTrue(Consent.granted(app))
        assertFalse(texts(fresh).contains("同意并继续"))

        // Consent and onboarding recorded: home with the tab bar. Its retention choice (1 week)
        // prunes older records.
        Prefs.get(app).edit().putInt("onboard_step", 4).putString("history_retention", "week").commit()
        // History records are stamped with times relative to now: 10 × 86,400,000 ms is ten days
        // back, older than the one-week retention, while 60,000 ms is one minute back.
        val now = System.currentTimeMillis()
        History.add(app, HistRec(now - 10 * 86_400_000L, 2, 900, "voice", "zh", "旧的"))
        History.add(app, HistRec(now - 60_000L, 2, 900, "voice", "zh", "新的"))
        val home = launch()
        // The real sleep gives work on other threads time to finish before idle runs what they
        // posted to the main thread.
        Thread.sleep(300); idle()
        assertTrue(texts(home).containsAll(listOf("说话记录", "保留：1 周 ⌄", "新的", "首页", "词库", "设置")))
        // The stored history itself has lost the ten-day-old record, not just the list on screen.
        assertEquals(listOf("新的"), History.list(app).map { it.text })

        // The screen extra wins over both.
        val terms = launch("terms")
        assertTrue(texts(terms).containsAll(listOf("用户协议", "1. 服务内容")))
        // "词库" is a tab label, so its absence shows the terms page is shown without the tab bar.
        assertFalse(texts(terms).contains("词库"))
    }

    @Test
    fun pushPopAndBack() {
        Consent.grant(app)
        Prefs.get(app).edit().putInt("onboard_step", 4).commit()
        val a = launch("settings")
        // A settings extra still leaves home under settings, as the second back below shows.
        assertTrue(texts(a).containsAll(listOf("设置", "账号与会员", "词库")))
        // A pushed page drops the tab bar; back pops to settings, back again to home.
        click(a, "账号")
        assertFalse(texts(a).contains("账号与会员"))
        assertFalse(texts(a).contains("词库"))
        back(a)
        assertTrue(texts(a).containsAll(listOf("账号与会员", "词库")))
        back(a)
        assertTrue(texts(a).contains("说话记录"))
        // The tab bar switches pages.
        click(a, "设置")
        assertTrue(texts(a).contains("账号与会员"))
    }

    @Test
    fun navigationRules() {
        // The route stack is a single string of segments joined by "/".
        val path = mutableStateOf("home")
        Navigation.push(path, "settings")
        Navigation.push(path, "account")
        assertEquals("home/settings/account", path.value)
        // pop builds the new value from the segment list it is given, dropping the last one.
        Navigation.pop(path.value.split("/"), path)
        assertEquals("home/settings", path.value)
        // A one-segment list pops to "home", whatever path held before.
        Navigation.pop(listOf("consent"), path)
        assertEquals("home", path.value)

        // After consent: drop the consent page, or go on to onboarding when it is the root.
        val a = Robolectric.buildActivity(MainActivity::class.java).get()
        Navigation.afterConsent(listOf("home", "settings", "consent"), a, path)
        assertEquals("home/settings", path.value)
        Navigation.afterConsent(listOf("consent"), a, path)
        assertEquals("onboard", path.value)
        // A stored step 3 counts as done and is promoted to 4.
        Prefs.get(app).edit().putInt("onboard_step", 3).commit()
        Navigation.afterConsent(listOf("consent"), a, path)
        assertEquals("home", path.value)
        assertEquals(4, Prefs.get(app).getInt("onboard_step", 0))
    }

    @Test
    fun rootForMapsScreenNames() {
        val a = Robolectric.buildActivity(MainActivity::class.java).get()
        // Each screen name is mapped to a full route under its tab; a name with a suffix after a
        // colon, such as "import:kimi:paste", is kept whole under library.
        mapOf(
            "settings" to "settings", "consent" to "consent",
            "pinyin" to "settings/kb/pinyin", "pro" to "settings/pay", "diag" to "settings/voice/diag",
            "account" to "settings/account", "terms" to "settings/terms",
            "people" to "library/people", "import" to "library/import",
            "import:kimi:paste" to "library/import:kimi:paste",
            "try" to "home/try", "usageinfo" to "home/usageinfo",
        ).forEach { (s, route) -> assertEquals(s, route, a.rootFor(s)) }
    }

    @Test
    fun updateStateMapsToSheet() {
        // versionCode 9 with minVersionCode 9 and 3 × 1024 × 1024 bytes; the size is shown in
        // binary units, as "3.0 MB".
        val info = AppUpdate.Info(9, "1.0.6", 3L * 1024 * 1024, listOf("a"), "/u.apk", "00", minVersionCode = 9)
        // Running version 8 is below minVersionCode 9, so the last flag is true; at 9 it is false.
        assertEquals(UpdateUiState.Available("1.0.6", "3.0 MB", listOf("a"), true), uiFrom(8, AppUpdate.State.Available(info)))
        assertEquals(UpdateUiState.Available("1.0.6", "3.0 MB", listOf("a"), false), uiFrom(9, AppUpdate.State.Available(info)))
        // 512 × 1024 downloaded bytes are shown as "512 KB", next to the 3.0 MB total.
        assertEquals(UpdateUiState.Downloading(0.5f, "512 KB", "3.0 MB", true),
            uiFrom(8, AppUpdate.State.Downloading(info, 0.5f, 512L * 1024)))
        assertEquals(UpdateUiState.NeedInstallPermission, uiFrom(8, AppUpdate.State.NeedPermission(info, File("x"))))
        assertEquals(UpdateUiState.ReadyToInstall, uiFrom(8, AppUpdate.State.Ready(info, File("x"))))
        assertEquals(UpdateUiState.Failed(false, "网络错误"), uiFrom(8, AppUpdate.State.Failed(null, false, "网络错误")))
        // UpToDate and Idle give null, meaning no sheet is shown.
        assertNull(uiFrom(8, AppUpdate.State.UpToDate))
        assertNull(uiFrom(8, AppUpdate.State.Idle))
    }

    @Test
    fun appUpdateChecksDownloadsAndVerifies() = runBlocking {
        BackendStub.start()
        val current = AppUpdate.currentVersionCode(app)
        assertEquals(BuildConfig.VERSION_CODE, current)

        // The backend offers the next release; "later" keeps launch checks quiet, a manual one shows it.
        val offered = AppUpdate.check(app, false) as AppUpdate.State.Available
        // The stub always offers the release one above the build's own version code.
        assertEquals(current + 1, offered.info.versionCode)
        // check also publishes its result to AppUpdate.state.
        assertEquals(offered, AppUpdate.state.value)
        AppUpdate.dismiss(current)
        AppUpdate.check(app, false)
        assertEquals(AppUpdate.State.Idle, AppUpdate.state.value)
        AppUpdate.check(app, true)
        assertEquals(offered, AppUpdate.state.value)

        // Download + SHA-256 check; without install permission it waits for it.
        AppUpdate.downloadAndVerify(app, offered.info)
        // Robolectric starts with install permission not granted, so a verified download waits in
        // NeedPermission.
        val waiting = AppUpdate.state.value as AppUpdate.State.NeedPermission
        // The hash is recomputed here from the file's bytes and compared with the hex string from
        // the offer.
        val sha = PackSyncCore.sha256(waiting.apk.readBytes())
        assertEquals(offered.info.sha256, sha)
        assertEquals(offered.info.sizeBytes, waiting.apk.length())
        assertEquals(File(app.cacheDir, "updates"), waiting.apk.parentFile)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // refreshPermission reads the permission again through an activity; once the shadow grants
        // it, the state moves to Ready with the same file.
        AppUpdate.refreshPermission(Robolectric.buildActivity(MainActivity::class.java).get())
        assertEquals(AppUpdate.State.Ready(offered.info, waiting.apk), AppUpdate.state.value)

        // A package whose hash does not match is thrown away.
        AppUpdate.downloadAndVerify(app, offered.info.copy(sha256 = "0".repeat(64)))
        // A sha256 that differs from the downloaded bytes ends in Failed with the user-facing
        // message below.
        val failed = AppUpdate.state.value as AppUpdate.State.Failed
        assertEquals("安装包校验没通过，请重新下载。", failed.message)
        // After the failed check the file at the earlier download's path no longer exists.
        assertFalse(waiting.apk.exists())
        AppUpdate.dismiss(current)
    }
}
