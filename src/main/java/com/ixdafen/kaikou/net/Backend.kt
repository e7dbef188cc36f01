/*
 * Works out the backend base URL, from a system property or the build config, and builds HTTP and
 * WebSocket URLs from it. It also holds one OkHttp client that every call here shares. Both ping
 * and warmAsync hit /health on the IO dispatcher, and neither sends anything unless configured is
 * true. ping turns the result into a readable status. warmAsync resolves DNS and opens a
 * keep-alive connection at most once per 30 s, reporting to Latency. gateMessage maps server gate
 * codes to user text.
 */
package com.ixdafen.kaikou.net

import android.os.SystemClock
import android.util.Log
import com.ixdafen.kaikou.BuildConfig
import java.net.InetAddress
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** 安卓版后端地址与共享 HTTP/WS 栈。 */
object Backend {
    /**
     * Elapsed-realtime millis of the last accepted warm-up. The initial 0 lets the first call
     * through.
     */
    @Volatile private var lastWarmAt = 0L

    /** BuildConfig.API_BASE, unless the kaikou.api system property names another backend. */
    val base: String get() = System.getProperty("kaikou.api") ?: BuildConfig.API_BASE

    /**
     * Requires an http or https scheme, so a base with any other scheme makes ping and warmAsync
     * do nothing.
     */
    val configured: Boolean get() {
        val b = base
        return b.startsWith("https://") || b.startsWith("http://")
    }

    /**
     * Built on first use and then reused. The 15 s ping interval sends pings on open WebSocket
     * connections.
     */
    val http: OkHttpClient by lazy { OkHttpClient.Builder()
        .connectTimeout(8, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .pingInterval(15, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true).build() }

    /**
     * Plain concatenation, so paths are passed with a leading slash, as in "/health".
     */
    fun url(path: String) = base + path

    /** /health 探活，返回可读状态。IO 线程，供诊断面板用。 */
    suspend fun ping(): String = withContext(Dispatchers.IO) {
        if (!configured) return@withContext "没有配置后端地址"
        // The timing covers DNS, connect and receipt of the response headers.
        val t0 = SystemClock.elapsedRealtime()
        try {
            http.newCall(Request.Builder().url(url("/health")).get().build()).execute().use {
                val ms = SystemClock.elapsedRealtime() - t0
                // A non-2xx reply reports only its code: a 503 gives "服务器返回 503". Exceptions
                // become text through netMessage.
                if (it.isSuccessful) "连接正常 · ${ms}ms" else "服务器返回 ${it.code}"
            }
        } catch (e: Exception) { netMessage(e) }
    }

    fun wsUrl(path: String): String {
        val b = base
        val u = if (b.startsWith("https://")) "wss://" + b.removePrefix("https://")
                else "ws://" + b.removePrefix("http://")
        return u + path
    }

    /** 预热 DNS 与连接，30 秒内最多一次。 */
    fun warmAsync(scope: CoroutineScope) {
        if (!configured) return
        val now = SystemClock.elapsedRealtime()
        // The stamp is set before launching, so a failed warm-up still blocks retries for 30 000
        // ms.
        if (now - lastWarmAt < 30_000L) return
        lastWarmAt = now
        scope.launch(Dispatchers.IO) {
            val t0 = SystemClock.elapsedRealtime()
            // A DNS failure is swallowed here, and the HTTP request below still runs.
            runCatching {
                val host = URI(base).host
                if (host != null) {
                    InetAddress.getAllByName(host)
                    Latency.mark("warm_dns", "host_ok")
                }
            }
            try {
                // The keep-alive request leaves a pooled connection that later calls on the shared
                // client can reuse.
                http.newCall(Request.Builder().url(url("/health")).get()
                    .header("Connection", "keep-alive").build()).execute().use { resp ->
                    Latency.mark("warm_http", "code=${resp.code} ms=${SystemClock.elapsedRealtime() - t0}")
                }
            } catch (e: Exception) {
                Log.w("KaikouNet", "warm failed ${e.javaClass.simpleName}")
            }
        }
    }

    /** 后端风控/限流语义：把机器错误码映射成贴用户语气的话。 */
    fun gateMessage(code: String, scope: String?): String? = when (code) {
        "RATE_LIMITED" -> if (scope == "minute" || scope.isNullOrEmpty()) "用得太快了，歇几秒再试" else "今天的在线额度用完了，明天自动恢复"
        "DEVICE_BLOCKED" -> "此设备的在线功能已停用"
        else -> null
    }
}
