/*
 * Drives MainActivity under Robolectric against BackendStub, finding Compose nodes by their
 * semantics text and tapping or typing into them. Each test launches the activity with intent
 * extras that pick a start screen or prefilled text. It then polls with await while network work
 * runs on IO threads and main-looper idling delivers the results. Every launched controller is
 * recorded so teardown can pause, stop and destroy it before settling background work.
 */
package com.ixdafen.kaikou.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.ixdafen.kaikou.MainActivity
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.freshFrames
import com.ixdafen.kaikou.net.AccountStore
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.net.PaySession
import com.ixdafen.kaikou.semanticsNodes
import com.ixdafen.kaikou.settleBackground
import com.ixdafen.kaikou.stubs.BackendStub
import com.ixdafen.kaikou.tap
import com.ixdafen.kaikou.text
import com.ixdafen.kaikou.typeInto
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AccountPayTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var a: MainActivity
    /**
     * Every controller built by launch is kept here so close can tear it down.
     */
    private val started = mutableListOf<ActivityController<MainActivity>>()

    /**
     * The backend is restarted and local account data cleared, so each test starts signed out.
     */
    @Before fun stub() { freshFrames(); BackendStub.start(); AccountStore.clearLocal(app) }

    /** Compose's main dispatcher outlives a test: leave nothing of this one queued on it. */
    @After fun close() { started.forEach { it.pause().stop().destroy() }; settleBackground() }

    private fun launch(vararg extras: Pair<String, String>) {
        val i = Intent(app, MainActivity::class.java)
        extras.forEach { (k, v) -> i.putExtra(k, v) }
        // setup() takes the activity through create, start and resume; the looper is then idled so
        // the first frame's work runs.
        a = Robolectric.buildActivity(MainActivity::class.java, i).setup().also { started += it }.get()
        ShadowLooper.idleMainLooper()
    }

    private fun nodes() = semanticsNodes(a.window.decorView)

    private fun texts() = nodes().mapNotNull { it.text() }

    /** Waits (the network runs on IO threads) until a text shows. */
    private fun await(text: String) {
        // Polls up to 100 times, 50 ms apart (about five seconds), then fails, listing the texts
        // that are shown.
        repeat(100) { ShadowLooper.idleMainLooper(); if (texts().any { text in it }) return; Thread.sleep(50) }
        throw AssertionError("no \"$text\" in ${texts()}")
    }

    private fun click(text: String) {
        // Matches the whole text exactly; first throws if no node shows it.
        tap(nodes().first { it.text() == text })
        ShadowLooper.idleMainLooper()
    }

    private fun type(text: String) {
        typeInto(nodes(), 0, text)
        ShadowLooper.idleMainLooper()
    }

    private fun signIn(email: String) {
        launch("screen" to "account")
        await("发送验证码")
        type(email)
        click("发送验证码")
        await("输入验证码")
        // A wrong code is refused; the code from the server's log signs in.
        val code = BackendStub.codeFor(email)!!
        // The wrong code is whichever of two fixed codes differs from the real one.
        type(if (code == "000000") "111111" else "000000")
        await("验证码不对")
        type(code)
        await("已登录")
    }

    @Test
    fun firstRunWalksConsentOnboardingToTry() {
        launch("text" to "你好，开口", "title" to "试试看")
        click("我已阅读并同意")
        click("同意并继续")
        await("你好，我是开口")
        click("开始")
        await("启用键盘")
        click("下一步")
        await("选一个配色")
        click("下一步")
        click("去试一试")
        await("试试看")
        // Finishing onboarding leaves onboard_step at 4.
        assertEquals(4, Prefs.get(app).getInt("onboard_step", 0))
        // The text extra appears prefilled in an editable field on the try screen.
        assertTrue(nodes().any { it.config.getOrNull(SemanticsProperties.EditableText)?.text == "你好，开口" })
    }

    @Test
    fun signInShowsAccountWithQuota() {
        Consent.grant(app)
        signIn("me@sample.example")
        assertTrue(texts().containsAll(listOf("me@sample.example", "免费版")))
        assertTrue(AccountStore.isSignedIn(app))
    }

    @Test
    fun payOrderStaysUnpaidAndNeedsSignIn() {
        Consent.grant(app)
        launch("screen" to "pay")
        await("年卡")
        // The pay button's label starts with 去付款 and has more text after it, so it is matched by
        // prefix.
        click(texts().first { it.startsWith("去付款") })
        await("请先登录")
        // Without sign-in no order is created, so no status line appears.
        assertFalse(texts().any { it.startsWith("订单状态") })

        signIn("buyer@sample.example")
        // After signing in, the test returns to the pay screen through the 会员 entry.
        click("会员")
        await("去付款")
        click(texts().first { it.startsWith("去付款") })
        await("订单状态：待支付")
        // Waits past a polling interval to show the order is still unpaid.
        Thread.sleep(3500)
        await("订单状态：待支付")
        assertTrue(PaySession.phase is PaySession.Phase.Paying)
    }
}
