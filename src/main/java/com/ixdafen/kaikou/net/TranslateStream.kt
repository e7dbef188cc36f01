/*
 * Sends translation parameters to the backend's streaming endpoint and turns its server-sent event
 * lines into TEvent values for the caller. run performs the consent, backend and rate-limit checks
 * and drives up to two attempts. once fetches a device token, posts the request on the IO
 * dispatcher and parses the response line by line. Errors from once are held by a wrapper in run
 * rather than forwarded, so only the last one reaches the caller after the attempts end. Data
 * events pass straight through on the main dispatcher.
 */
package com.ixdafen.kaikou.net

import android.content.Context
import android.util.Log
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * 向 /translate/stream 发请求并消费 SSE。
 *
 * 还没有任何数据帧交给 onEvent 之前的失败最多再试一次；已交付过数据帧之后的失败不重试。
 * 重试耗尽仍失败时，把最后一个 Error 交给 onEvent。
 */
object TranslateStream {

    suspend fun run(ctx: Context, p: TranslateParams, onEvent: suspend (TEvent) -> Unit) {
        if (!Consent.granted(ctx)) {
            onEvent(TEvent.Error(Consent.DENIED_MESSAGE))
            return
        }
        if (!Backend.configured) {
            onEvent(TEvent.Error("后端地址没有配置"))
            return
        }
        // Errors are stored in lastErr instead of being passed on; any data event clears it and
        // sets delivered, which stops further attempts.
        var delivered = false
        var lastErr: TEvent.Error? = null
        val wrapped: suspend (TEvent) -> Unit = {
            if (it is TEvent.Error) lastErr = it
            else {
                delivered = true; lastErr = null
                onEvent(it)
            }
        }
        for (i in 0 until 2) {
            coroutineContext.ensureActive()
            // 第二轮前稍等一下再重试
            if (i > 0) delay(800)
            // 每次尝试前都要过限流闸
            if (RateGate.cooling() || !RateGate.tryAcquire()) { onEvent(TEvent.Error("用得太快了，歇几秒再试")); return }
            // The loop ends when once reports that retrying is pointless or a data event has
            // already gone out; otherwise the second pass runs after the delay.
            val attemptOk = once(ctx, p, wrapped)
            if (!attemptOk || delivered) break
        }
        // A cancelled coroutine gets no trailing error.
        lastErr?.takeIf { coroutineContext.isActive }?.let { onEvent(it) }
    }

    /** 返回值表示这次尝试之后是否还可以再试一次（run 另外还会看是否已交付过数据帧） */
    private suspend fun once(ctx: Context, p: TranslateParams, emitRaw: suspend (TEvent) -> Unit): Boolean {
        // 事件统一切回主线程再交给调用方
        val emit: suspend (TEvent) -> Unit = { e -> withContext(Dispatchers.Main) { emitRaw(e) } }
        // A Limited token error also starts the RateGate cooldown, so later calls to run are
        // refused before any request is sent.
        val token = try {
            DeviceAuth.token(ctx)
        } catch (e: DeviceAuth.Err) {
            (e as? DeviceAuth.Limited)?.let { RateGate.coolFor(it.retryAfter) }
            // 只有 Failed 还可以再试，其它授权错误不重试
            emit(TEvent.Error(e.message ?: "连不上服务"))
            return e is DeviceAuth.Failed
        } catch (e: Exception) {
            emit(TEvent.Error(netMessage(e))); return true
        }
        val req = Request.Builder()
            .url(Backend.url("/translate/stream"))
            .header("Authorization", "Bearer $token")
            .header("Accept", "text/event-stream")
            .post(p.json().toString().toRequestBody("application/json".toMediaType()))
            .build()
        val call = Backend.http.newCall(req)
        var delivered = false
        return try {
            withContext(Dispatchers.IO) {
                call.execute().use { resp ->
                    if (resp.code == 401) { DeviceAuth.invalidate(ctx); emit(TEvent.Error("授权过期了，再点一次才行")); return@use true }
                    if (resp.code == 429) { RateGate.coolFor(resp.header("Retry-After")); emit(TEvent.Error("用得太快了，歇几秒再试")); return@use true }
                    if (!resp.isSuccessful) { emit(TEvent.Error(httpMessage(resp.code, resp.body?.string().orEmpty()))); return@use true }
                    val src = resp.body?.source() ?: run { emit(TEvent.Error("没有返回内容")); return@use true }
                    var eventName = "message"
                    var dataLine: String? = null
                    while (!src.exhausted()) {
                        val line = src.readUtf8Line() ?: break
                        // The current event name and pending data are carried from line to line
                        // through feed's result; a non-null out is an event to pass on.
                        val ev = SseParser.feed(line, eventName, dataLine)
                        eventName = ev.curEvent; dataLine = ev.curData
                        ev.out?.let { delivered = true; emit(it) }
                    }
                    true
                }
            }
        } catch (e: Exception) {
            if (e is CancellationException) { call.cancel(); throw e } // 协程被取消时一并取消请求
            Log.w("KaikouNet", "translate failed: ${e::class.java.simpleName}")
            emit(TEvent.Error(netMessage(e)))
            !delivered && e !is UnknownHostException   // 解析不到域名时不重试
        }
    }
}
