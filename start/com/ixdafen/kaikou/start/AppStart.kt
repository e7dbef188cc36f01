/*
 * Launches the app inside Robolectric and runs it as a test: it starts the backend stub, marks
 * consent and onboarding as done unless the fresh property is set, and starts MainActivity with
 * extras taken from system properties. It then idles for about 2 s of real time, prints every
 * visible text and the texts of any dialog still showing, and saves the activity window as a PNG.
 * The consent and Prefs setup must happen before the activity is built, because the activity is
 * created with the stored state already in place.
 */
package com.ixdafen.kaikou.start

import android.content.Intent
import android.os.Looper
import com.ixdafen.kaikou.MainActivity
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.composeRoot
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.savePng
import com.ixdafen.kaikou.semanticsNodes
import com.ixdafen.kaikou.stubs.BackendStub
import com.ixdafen.kaikou.text
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.Shadows.shadowOf

/**
 * 启动 App：像 Android 那样用 intent 启动 MainActivity（Robolectric 做宿主），后端指向本机替身。
 *
 *   mvn -q test -Dtest=AppStart [-Dscreen=settings] [-Dtext=…] [-Dsend=false] [-Dtitle=…] [-Dfresh]
 *
 * 默认当作已同意数据说明、走完引导的用户；-Dfresh 是刚装好的 App（先出同意页）。
 * 等首页画好后打印屏幕上的文字，把窗口存成 target/app-<screen>.png。
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStart {
    @Test
    fun start() {
        // Started before the activity exists, so requests made while the first page loads already
        // find it.
        BackendStub.start()
        val screen = System.getProperty("screen")
        // Only the presence of the property counts, so a bare -Dfresh with no value selects the
        // fresh path.
        if (System.getProperty("fresh") == null) {
            val app = RuntimeEnvironment.getApplication()
            Consent.grant(app)
            // commit() writes synchronously, so the step is stored before MainActivity is created.
            Prefs.get(app).edit().putInt("onboard_step", 4).commit()
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        screen?.let { intent.putExtra("screen", it) }
        System.getProperty("text")?.let { intent.putExtra("text", it) }
        // toBoolean is true only for "true" in any letter case; any other value, such as
        // -Dsend=yes, passes false.
        System.getProperty("send")?.let { intent.putExtra("send", it.toBoolean()) }
        System.getProperty("title")?.let { intent.putExtra("title", it) }
        // setup() takes the activity through create, start and resume and makes it visible.
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Let the first page settle: effects, the update check against the stub, the quota fetch.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }

        val root = activity.window.decorView
        // Only nodes that carry text are printed, in the order `semanticsNodes` returns them.
        val texts = semanticsNodes(root).mapNotNull { it.text() }
        println("[AppStart] screen=${screen ?: "(none)"}")
        texts.forEach { println("  $it") }
        // A sheet over the page (e.g. the update offer) is a dialog window of its own.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.takeIf { composeRoot(it) != null }?.let { d ->
            println("[AppStart] dialog:")
            semanticsNodes(d).mapNotNull { it.text() }.forEach { println("  $it") }
        }

        // The name falls back from the screen property to "fresh" to "home"; for example
        // -Dscreen=settings writes target/app-settings.png.
        val out = File("target/app-${screen ?: if (System.getProperty("fresh") != null) "fresh" else "home"}.png")
        savePng(root, out)
        println("[AppStart] saved ${out.path}")
    }
}
