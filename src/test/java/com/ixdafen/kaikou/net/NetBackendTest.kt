/*
 * Exercises the app's network clients against BackendStub, which is started fresh before each test
 * with consent granted and the rate-limit cooldown cleared. The clients call back on the main
 * looper. So io runs each suspend call on Dispatchers.IO while waitFor keeps idling the
 * Robolectric main looper until the call completes. A plain blocking wait would never see those
 * callbacks. Tests cover device then account tokens, access-token refresh and rotation, streamed
 * translation, rate limiting, the transcription socket, the payment order flow and the SSE line
 * parser.
 */
package com.ixdafen.kaikou.net

import android.content.Context
import android.os.Looper
import com.ixdafen.kaikou.stubs.BackendStub
import com.ixdafen.kaikou.ui.ProStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's net clients (DeviceAuth, AccountSession, TranslateStream, TranscribeSocket, PaySession) against BackendStub. */
@RunWith(RobolectricTestRunner::class)
class NetBackendTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Before fun setUp() {
        BackendStub.start()
        Consent.grant(ctx)
        // coolUntil is global, so resetting it stops a rate limit from an earlier test from
        // blocking this one.
        RateGate.coolUntil = 0L
    }

    /** Idles the main looper (where the clients post their callbacks) until [done]. */
    private fun waitFor(what: String, done: () -> Boolean) {
        // Each pass idles the looper, sleeps 5 ms and fails the test once 30 seconds have gone by.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        }
    }

    private fun <T> io(block: suspend () -> T): T {
        // The block runs off the main thread so the main looper stays free to be idled here.
        // runBlocking then only collects a finished result or rethrows its exception.
        val d = CoroutineScope(Dispatchers.IO).async { block() }
        waitFor("call") { d.isCompleted }
        return runBlocking { d.await() }
    }

    /**
     * Requests a code, reads it back from BackendStub and verifies it, leaving AccountSession
     * signed in.
     */
    private fun signIn(email: String = "lin@example.cn") = io {
        AccountSession.sendCode(ctx, email)
        AccountSession.verify(ctx, BackendStub.codeFor(email)!!)
    }

    /**
     * Collects every TEvent the stream emits, in arrival order, asking for two English candidates.
     */
    private fun translate(text: String) = mutableListOf<TEvent>().also { out ->
        io { TranslateStream.run(ctx, TranslateParams(text, targetLang = "en", numCandidates = 2)) { out += it } }
    }

    @Test fun registersSignsInWithMailedCodeAndReadsQuota() {
        val dev = io { DeviceAuth.token(ctx) }!!
        // Before sign-in the token carries the d1. prefix and a second call returns the same
        // token; after sign-in it carries a1.
        assertTrue(dev.startsWith("d1."))
        assertEquals(dev, io { DeviceAuth.token(ctx) })

        // The address is trimmed and lower-cased before the code is sent, as the CodeSent phase
        // shows.
        io { AccountSession.sendCode(ctx, " Lin@Example.cn") }
        assertEquals(AccountSession.Phase.CodeSent("lin@example.cn"), AccountSession.phase)
        val code = BackendStub.codeFor("lin@example.cn")!!
        // Submits whichever of two fixed codes differs from the real one, so the guess is always
        // wrong. The phase stays CodeSent and an error text is set.
        io { AccountSession.verify(ctx, if (code == "111111") "222222" else "111111") }
        assertEquals(AccountSession.Phase.CodeSent("lin@example.cn"), AccountSession.phase)
        assertNotNull(AccountSession.errorText)

        io { AccountSession.verify(ctx, code) }
        assertEquals(AccountSession.Phase.SignedIn, AccountSession.phase)
        assertTrue(AccountStore.isSignedIn(ctx))
        assertTrue(io { DeviceAuth.token(ctx) }!!.startsWith("a1."))

        io { ProStore.refresh(ctx, force = true) }
        val q = ProStore.quota!!
        assertTrue(q.loggedIn)
        assertEquals(false, q.pro)
        assertEquals(false, ProStore.isPro(ctx))
    }

    @Test fun rejectedAccessRefreshesAndReusedRefreshSignsOut() {
        signIn()
        val refresh = AccountStore.refreshToken(ctx)!!
        // The server does not know this access token: 401, then the retry refreshes and succeeds.
        AccountStore.storeTokens(ctx, "a1.stale", System.currentTimeMillis() / 1000 + 3600, refresh)
        val ev = translate("早上好")
        assertEquals(TEvent.Finished, ev.last())
        assertTrue(ev.none { it is TEvent.Error })
        val rotated = AccountStore.refreshToken(ctx)!!
        assertNotEquals(refresh, rotated)
        assertNotEquals("a1.stale", AccountStore.peekAccess(ctx))

        // A refresh token that was already rotated away answers REFRESH_INVALID and signs out.
        AccountStore.storeTokens(ctx, "a1.stale", 0L, refresh)
        // The refresh returns null, and both the sign-in and the stored refresh token are gone
        // afterwards.
        assertNull(io { AccountApi.refresh(ctx) })
        assertTrue(!AccountStore.isSignedIn(ctx) && !AccountStore.hasRefresh(ctx))
    }

    @Test fun streamsTranslationInOrderAndHonoursRateLimit() {
        val ev = translate("你好 世界")
        assertTrue(ev.first() is TEvent.Meta)
        assertEquals(TEvent.Finished, ev.last())
        // Keeps only Start and Done indices. The order 0, 0, 1, 1 means candidate 0 starts and
        // finishes before candidate 1 starts.
        val order = ev.map { (it as? TEvent.Start)?.i ?: (it as? TEvent.Done)?.i }.filterNotNull()
        assertEquals(listOf(0, 0, 1, 1), order)
        val done0 = ev.filterIsInstance<TEvent.Done>().first()
        assertEquals("[en] 你好 世界", done0.english)
        // The deltas for candidate 0, joined in order, equal its final English text.
        assertEquals(done0.english, ev.filterIsInstance<TEvent.Delta>().filter { it.i == 0 }.joinToString("") { it.text })
        assertEquals("你好 世界", ev.filterIsInstance<TEvent.Back>().first().backZh)

        // After limit("minute") the backend answers rate-limited. The client maps this to a
        // user-facing error and starts cooling.
        BackendStub.limit("minute")
        assertEquals(listOf(TEvent.Error("用得太快了，歇几秒再试")), translate("你好"))
        assertTrue(RateGate.cooling())
        // While cooling, nothing is sent.
        assertEquals(listOf(TEvent.Error("用得太快了，歇几秒再试")), translate("你好"))
    }

    /**
     * Records every listener callback so the test can inspect order and finality after the socket
     * finishes.
     */
    private class Rec : TranscribeSocket.Listener {
        val texts = mutableListOf<Pair<String, Boolean>>()
        val translations = mutableListOf<TEvent>()
        var done = false
        var error: Pair<String, String>? = null
        override fun onTranscript(text: String, final: Boolean) { texts += text to final }
        override fun onTranslation(ev: TEvent) { translations += ev }
        override fun onDone() { done = true }
        override fun onError(code: String, message: String) { error = code to message }
    }

    /**
     * Builds 16-bit little-endian PCM in which samples alternate +amp and -amp, each written low
     * byte then high byte. 320 samples make 640 bytes, which is 20 ms at 16 kHz.
     */
    private fun pcm(samples: Int, amp: Int) = ByteArray(samples * 2) { i ->
        val s = if ((i / 2) % 2 == 0) amp else -amp
        (if (i % 2 == 0) s and 0xff else s shr 8 and 0xff).toByte()
    }

    @Test fun transcribesFedAudioInOrder() {
        val token = io { DeviceAuth.token(ctx) }!!
        val start = JSONObject().put("type", "start").put("sample_rate", 16000).put("format", "pcm")
        val r = Rec()
        val sock = TranscribeSocket(ctx, r)
        // 120 ms of silence, then 31 ms loud, all before the socket opens (parked and flushed on open).
        repeat(6) { sock.feed(pcm(320, 0), 640) }
        // 500 samples at 16 kHz is 31.25 ms. Added to the 1920 silent samples, that makes 2420
        // samples, or 151.25 ms, reported as 151.
        sock.feed(pcm(500, 16000), 1000)
        sock.open(token, start)
        sock.stop(JSONObject().put("target_lang", "en").put("num_candidates", 1))
        waitFor("transcript") { r.done || r.error != null }
        assertNull(r.error)
        // Exactly one transcript is final, and the first one received is interim.
        val final = r.texts.single { it.second }.first
        assertEquals(false, r.texts.first().second)
        // The stand-in reports the level of the first and last 100 ms: silence first means order kept.
        assertTrue(final, Regex("收到151毫秒语音，音量0→[1-9]\\d*").matches(final))
        assertEquals("[en] $final", r.translations.filterIsInstance<TEvent.Done>().single().english)

        BackendStub.limit(null)   // RATE_LIMITED without a scope
        val r2 = Rec()
        // stop(null) ends the stream without translation options.
        TranscribeSocket(ctx, r2).apply { open(token, start); stop(null) }
        waitFor("rate limit") { r2.done || r2.error != null }
        assertEquals("RATE_LIMITED" to "用得太快了，歇几秒再试", r2.error)
    }

    @Test fun payOrderStaysPendingUntilMarkedPaid() {
        signIn("pay@example.cn")
        // PaySession is shared state, so it is reset before plans are loaded.
        PaySession.reset()
        io { PaySession.loadPlans() }
        assertEquals(listOf("month", "quarter", "year"), (PaySession.phase as PaySession.Phase.Plans).plans.map { it.id })
        // The year plan is preselected.
        assertEquals("year", PaySession.selectedPlan!!.id)
        // startPay keeps running until the order is paid, so it is launched rather than awaited;
        // job completion marks success.
        val job = CoroutineScope(Dispatchers.IO).launch { PaySession.startPay(ctx) }
        waitFor("paying") { PaySession.phase is PaySession.Phase.Paying }
        val paying = PaySession.phase as PaySession.Phase.Paying
        assertEquals("pending", paying.order.status)
        assertNotNull(paying.qr)
        Thread.sleep(3500)   // one poll later it is still pending, and the account is not Pro
        assertTrue(PaySession.phase is PaySession.Phase.Paying)
        assertEquals("pending", (io { PayApi.getOrder(ctx, paying.order.orderId) } as PayApi.Result.Ok).body.getString("status"))
        io { ProStore.refresh(ctx, force = true) }
        assertEquals(false, ProStore.isPro(ctx))

        // Polling goes on behind the claim form, and leaving it returns to the same QR.
        PaySession.openClaim()
        Thread.sleep(3500)
        PaySession.backToPaying()
        assertEquals(paying.qr, (PaySession.phase as PaySession.Phase.Paying).qr)

        // Marking the order paid lets the running poll move the phase to Success and the account
        // to Pro.
        BackendStub.markPaid(paying.order.orderId)
        waitFor("success") { job.isCompleted }
        assertEquals("paid", (PaySession.phase as PaySession.Phase.Success).order.status)
        assertTrue(ProStore.isPro(ctx))
    }

    @Test fun sseParserRules() {
        // Threads the parser's current event name and accumulated data from line to line, starting
        // from message, and keeps each non-null output.
        fun feed(vararg lines: String): List<TEvent> {
            var ev = "message"; var data: String? = null
            return lines.mapNotNull { l -> SseParser.feed(l, ev, data).also { ev = it.curEvent; data = it.curData }.out }
        }
        // The event: line names an event whose JSON has no "event"; comments are skipped.
        assertEquals(listOf(TEvent.Delta(1, "hi")), feed(": ping", "event: delta", "data: {\"index\":1,", "data: \"text\":\"hi\"}", ""))
        // "event" inside the JSON wins; a blank line resets the name to "message".
        assertEquals(listOf(TEvent.Finished, TEvent.Dropped(0)),
            feed("event: meta", "data: {\"event\":\"done\"}", "", "data: {\"event\":\"candidate_dropped\"}", ""))
        // Non-JSON data ends without an event, and a blank line with no data gives nothing.
        assertEquals(emptyList<TEvent>(), feed("data: [DONE]", "", "", "event: done"))
        // A blank line with non-JSON data emits nothing and resets to the message event with no
        // data.
        assertEquals(SseParser.FeedResult("message", null, null), SseParser.feed("", "delta", "oops"))
    }
}
