package com.ixdafen.kaikou.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixdafen.kaikou.MainActivity
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.stubs.BackendStub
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
        BackendStub.start()
        val screen = System.getProperty("screen")
        if (System.getProperty("fresh") == null) {
            val app = RuntimeEnvironment.getApplication()
            Consent.grant(app)
            Prefs.get(app).edit().putInt("onboard_step", 4).commit()
        }
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        screen?.let { intent.putExtra("screen", it) }
        System.getProperty("text")?.let { intent.putExtra("text", it) }
        System.getProperty("send")?.let { intent.putExtra("send", it.toBoolean()) }
        System.getProperty("title")?.let { intent.putExtra("title", it) }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Let the first page settle: effects, the update check against the stub, the quota fetch.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }

        val root = activity.window.decorView as ViewGroup
        fun find(v: View): View? = if (v is ViewRootForTest) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }
        val cv = find(root) as ViewRootForTest
        val texts = all(cv.semanticsOwner.unmergedRootSemanticsNode)
            .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }
        println("[AppStart] screen=${screen ?: "(none)"}")
        texts.forEach { println("  $it") }
        // A sheet over the page (e.g. the update offer) is a dialog window of its own.
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { find(it) as? ViewRootForTest }?.let { d ->
            println("[AppStart] dialog:")
            all(d.semanticsOwner.unmergedRootSemanticsNode)
                .mapNotNull { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() }.forEach { println("  $it") }
        }

        val b = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(b))
        val out = File("target/app-${screen ?: if (System.getProperty("fresh") != null) "fresh" else "home"}.png")
        out.parentFile.mkdirs()
        out.outputStream().use { b.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[AppStart] saved ${out.path}")
    }
}
