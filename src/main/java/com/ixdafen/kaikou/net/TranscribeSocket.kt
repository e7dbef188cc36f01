/*
 * Streams microphone PCM to the backend over one WebSocket and turns the server's JSON events into
 * Listener callbacks on the main thread. open() reuses a standby socket or opens a new one, sends
 * the start message, then drains audio and any stop message that were queued while ws was null.
 * feed() batches PCM into a small first frame and then 3200-byte frames, and stop() flushes the
 * remainder before sending stop. Incoming messages, closes and failures are posted to the main
 * looper, where finished lets only one terminal callback through, and cancel() sets closed so
 * later audio and events are dropped.
 */
package com.ixdafen.kaikou.net

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.ByteArrayOutputStream
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString.Companion.toByteString
import org.json.JSONObject

/**
 * 客户端与后端的 WS 连接（/ws/transcribe）。
 *
 * open 时先发 start，之后流式发送 PCM 帧；stop 后等待 final / translation / done。
 * open 之前到达的音频帧和 stop 消息会先暂存，连接就绪后补发。
 */
class TranscribeSocket(
    private val ctx: Context,
    private val listener: Listener
) {
    /**
     * Every call on this interface happens inside a main.post block, so implementations run on the
     * main thread.
     */
    interface Listener {
        fun onTranscript(text: String, final: Boolean)
        fun onTranslation(ev: TEvent)
        fun onDone()
        fun onError(code: String, message: String)
    }

    /**
     * Stays null until open() runs and is cleared by cancel(); feed() and flushFrame() use it to
     * choose between sending a frame and parking it in pending.
     */
    private var ws: WebSocket? = null
    private val main = Handler(Looper.getMainLooper())

    // Set by cancel(); afterwards no audio is forwarded and no incoming
    // events are handled.
    @Volatile
    private var closed = false

    // 累计发出的音频字节。
    var sentBytes: Long = 0L
        /**
         * Grows when a frame is flushed, even if that frame is only parked in pending and later
         * discarded by cancel().
         */
        private set

    // 一轮里遇到多个终止事件（done/error/closed 顺发）时，只回调一次。
    private var finished = false

    // ws 就绪前暂存的数据帧，open() 时补发。
    private val pending = ArrayList<ByteArray>()
    // 攒帧：第一帧小（firstFrameBytes），之后按 3200B 一帧发送。
    private val frame = ByteArrayOutputStream(3200)
    /**
     * Applies only until the first flush; after that, frames wait for the 3200-byte rule.
     */
    private val firstFrameBytes = 640
    private var firstFrameDone = false
    // 各 Latency 打点只记一次。
    @Volatile private var firstSent = false
    @Volatile private var firstPcm = false
    @Volatile private var firstPartial = false

    /**
     * Does nothing after cancel(). Start must be the first message on the socket, so it is sent
     * before parked audio; OkHttp's send only enqueues, so this works before the handshake
     * finishes.
     */
    fun open(token: String, start: JSONObject) {
        if (closed) return
        Latency.mark("ws_open_call")
        val l = listener()
        // take() gets this object's listener l, so a reused socket reports to this instance;
        // otherwise a new socket is opened with the token as the dt query parameter.
        val socket = WsStandby.take(token, l)
            ?.also { Latency.mark("ws_reuse_standby") }
            ?: Request.Builder()
                .url("${Backend.wsUrl("/ws/transcribe")}?dt=$token")
                .build()
                .let { Backend.http.newWebSocket(it, l) }

        socket.send(start.toString())
        Latency.mark("ws_start_sent")
        // ws is set under the frame lock, so older parked frames go out before the partial frame
        // and before anything feed() sends next.
        synchronized(frame) {
            // The lock order here is frame, then pending, the same order flushFrame() uses inside
            // feed(), so the two paths cannot deadlock.
            synchronized(pending) {
                ws = socket
                pending.forEach { socket.send(it.toByteString()) }
                pending.clear()
            }
            // force=true sends the leftover bytes even when they are smaller than 3200.
            if (frame.size() > 0) flushFrame(force = true)  // open 前攒下的帧一并发出
        }
        // open 之前已调用过 stop → 连上后补发。
        stopMsg?.let { socket.send(it) }
    }

    /**
     * A new listener is built for each open(); OkHttp calls it on its own thread, which is why
     * each handler posts to main before touching state.
     */
    private fun listener() = object : WebSocketListener() {
        // 记录握手结果。
        override fun onOpen(webSocket: WebSocket, response: Response) {
            Latency.mark("ws_onOpen", "http=${response.code} protocol=${response.protocol} msg=${response.message}")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            main.post { handle(text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            // Replying with 1000 completes the close handshake. onClosed then posts closedBy a
            // second time, and finished absorbs that second call.
            webSocket.close(1000, null)
            main.post { closedBy(code, reason) }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            main.post { closedBy(code, reason) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            Log.w("KaikouNet", "ws failure ${t.javaClass.simpleName} http=${response?.code}")
            Latency.mark("ws_failure", t.javaClass.simpleName)
            main.post {
                // Checked on the main thread, so a failure that follows done, error or cancel()
                // reports nothing.
                if (finished || closed) return@post
                finished = true
                // 401: the device token was rejected; invalidate it.
                if (response?.code == 401) {
                    // An HTTP 401 during the handshake gets the same handling as close code 4401
                    // in closedBy().
                    DeviceAuth.invalidate(ctx)
                    listener.onError("TOKEN_INVALID", "正在重新连接服务，请再按住说一次")
                } else {
                    listener.onError("NET", netMessage(t))
                }
            }
        }
    }

    /**
     * 送一段 PCM。连接未就绪时先攒着；攒够一帧再发，而不是每段都单独发小包。
     */
    fun feed(pcm: ByteArray, len: Int) {
        if (closed) return
        if (!firstPcm) { firstPcm = true; Latency.mark("first_pcm_feed", "len=$len") }
        synchronized(frame) {
            frame.write(pcm, 0, len)
            // 第一帧攒够 firstFrameBytes 或 ws 已就绪即发；之后每 3200B 发一帧。
            val ready = if (!firstFrameDone) frame.size() >= firstFrameBytes || ws != null
                        else frame.size() >= 3200
            // Example: with ws null, feeds of 320 and then 400 bytes reach 720 ≥ 640 and flush as
            // one forced frame. Later, 3000 buffered bytes wait, and one more 400-byte feed sends
            // all 3400 as a single frame.
            if (ready && frame.size() > 0) flushFrame(force = !firstFrameDone)
        }
    }

    // 单地方 send；必须在 frame 锁内调用（调用方都已持锁）。
    private fun flushFrame(force: Boolean = false) {
        // Non-forced calls skip partial frames only after the first frame has gone out.
        if (frame.size() == 0 || (!force && frame.size() < 3200 && firstFrameDone)) return
        val b = frame.toByteArray()
        frame.reset()
        sentBytes += b.size
        // Set even when the frame is only parked, so the 3200-byte rule applies from here on.
        firstFrameDone = true
        // ws is read under pending, so a flush cannot slip between open() setting ws and draining
        // pending, and frames keep their order.
        synchronized(pending) {
            val socket = ws
            if (socket != null) {
                socket.send(b.toByteString())
                if (!firstSent) { firstSent = true; Latency.mark("first_pcm_sent", "bytes=${b.size}") }
            }
            else pending.add(b)
        }
    }

    // ws 未就绪时暂存的 stop，open() 时补发。
    private var stopMsg: String? = null

    /**
     * Sends {"type":"stop","translate":null} when translate is null. If ws is still null, the
     * message waits in stopMsg, and open() sends it after the queued audio.
     */
    fun stop(translate: JSONObject?) {
        synchronized(frame) { flushFrame(force = true) }   // 刷残留 PCM（可能小于一帧）
        val msg = JSONObject().put("type", "stop").put("translate", translate ?: JSONObject.NULL).toString()
        val socket = ws
        if (socket != null) socket.send(msg) else stopMsg = msg
    }

    // 取消：立刻断开并丢弃暂存帧。
    fun cancel() {
        // closed is set first so that feed() and handle() stop at once; finished makes later
        // closedBy and onFailure posts silent.
        closed = true
        finished = true   // 防 close 后的 closedBy 回调再报 error
        ws?.close(1000, "cancel")
        ws = null
        // Parked frames are dropped; the frame buffer itself is not reset here.
        synchronized(pending) { pending.clear() }
    }

    /**
     * True as soon as a socket object is assigned, not when the handshake completes, because
     * onOpen only logs.
     */
    fun isOpen() = ws != null && !closed

    private fun closedBy(code: Int, reason: String) {
        // 幂等：onClosing+onClosed 连发、或 cancel 后的延迟回调，只认第一个。
        if (finished || closed) return
        finished = true
        // Close code 4401 means a rejected token and 4429 means rate limiting; any other code,
        // including a normal 1000, ends the round with onDone().
        when (code) {
            4401 -> {
                DeviceAuth.invalidate(ctx)
                listener.onError("TOKEN_INVALID", "正在重新连接服务，请再按住说一次")
            }
            4429 -> listener.onError("RATE_LIMITED", "用得太快了，歇几秒再试")
            else -> listener.onDone()
        }
    }

    private fun handle(text: String) {
        // cancel() 之后到达的消息不再处理。
        if (closed) return
        // Text that is not JSON is ignored, as is any type not listed below.
        val j = runCatching { JSONObject(text) }.getOrNull() ?: return
        when (j.optString("type")) {
            "partial" -> {
                // Accepts either a transcript or a text field, preferring transcript.
                val t = j.optString("transcript").ifEmpty { j.optString("text") }
                if (!firstPartial && t.isNotEmpty()) { firstPartial = true; Latency.mark("first_partial", "chars=${t.length}") }
                listener.onTranscript(t, final = false)
            }
            "transcript" -> {
                Log.i("KaikouNet", "transcript len=${j.optString("text").length} metrics=${j.optJSONObject("metrics_ms")?.toString() ?: "-"}")
                // Only this type reports final=true; "final" events below are passed on with
                // final=false.
                listener.onTranscript(j.optString("text"), final = true)
            }
            "final" -> {
                val t = j.optString("transcript").ifEmpty { j.optString("text") }
                listener.onTranscript(t, final = false)
            }
            "translation" -> TEvent.parse(j)?.let { listener.onTranslation(it) }
            "done" -> {
                // The close that follows produces a closedBy that finished ignores, so onDone
                // fires once.
                if (!finished) { finished = true; listener.onDone() }
                ws?.close(1000, null)
            }
            "error" -> {
                val code = j.optString("code")
                Log.w("KaikouNet", "ws error code=$code")
                if (DeviceAuth.isAuthError(code)) {
                    DeviceAuth.invalidate(ctx)
                    finished = true
                    listener.onError(code, "正在重新连接服务，请再按住说一次")
                }
                else if (code == "RATE_LIMITED") {
                    // Waits 30 seconds when retry_after is absent.
                    RateGate.coolFor(j.optInt("retry_after", 30))   // 按 retry_after 冷却
                    finished = true
                    // 文案由 Backend 按 code/scope 给出；没有时用默认文案。
                    listener.onError(code, Backend.gateMessage(code, j.optString("scope")) ?: "使用太频繁，请稍后再试")
                }
                else if (code == "TRANSLATE_FAILED") {
                    // finished stays false, so the round continues and a later done still reaches
                    // onDone().
                    val m = j.optString("message").ifEmpty { "翻译失败" }
                    listener.onTranslation(TEvent.Error(m))
                } else {
                    // Any other code ends the round, so later closes report nothing.
                    finished = true
                    listener.onError(code, j.optString("message").ifEmpty { "识别出错" })
                }
            }
        }
    }
}
