/*
 * 后端替身：一个在本机跑的小服务器，代替 App 的后端（Backend.base）。它不是正式后端，是照 App 里
 * 的调用方（net/DeviceAuth、AccountApi、TranslateStream、TranscribeSocket、PayApi 等）读写的接口和字段
 * 写出来的。设备令牌、账号 access/refresh 令牌（a1. 前缀、有到期时间、刷新即轮换）、/me、同步设置、
 * 额度、套餐和订单都是真做的；外部服务只做替身：登录邮件（验证码打印在服务器日志里，只有那个码能通过）、
 * 语音识别（转写文字由收到的音频字节算出）、翻译（由原文和目标语言算出，按客户端读的 SSE 事件顺序发）、
 * 收款（订单一直是 pending、pro 一直是 false，除非测试自己调用 markPaid）。
 * 身份词包和更新包的路径交给 PackRoutes / UpdateRoutes。
 *
 * 单独运行：见 README（main 按 -Dkaikou.api 的端口监听，默认 http://127.0.0.1:8787/voice-ime）。
 */
package com.ixdafen.kaikou.stubs

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.BindException
import java.net.InetAddress
import java.net.URI
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import okio.ByteString
import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs a MockWebServer whose dispatcher sends every request through route, which turns any thrown
 * exception into a 500 JSON error. Route strips the configured path prefix, hands /packs/ and
 * /update/ paths to PackRoutes and UpdateRoutes, and otherwise switches on method plus path. start
 * must run first: it sets prefix and base, binds the requested port or falls back to a free one,
 * and writes base into the kaikou.api property. All state lives in in-memory concurrent maps keyed
 * by email, token or order id, so it is lost when the process ends. Access tokens expire after
 * 3600 seconds and device tokens after seven days. limit arms a one-shot 429 that the next
 * register, translate or transcribe call uses up. Each transcription WebSocket gets its own
 * listener, which buffers PCM until a stop message arrives.
 */
object BackendStub {
    private const val DEFAULT_API = "http://127.0.0.1:8787/voice-ime"
    private var server: MockWebServer? = null
    private var base = ""
    private var prefix = ""
    private val rnd = SecureRandom()

    private class Acct(val id: String, val email: String) {
        var sync = JSONObject().put("sync_names", false).put("sync_manual_words_only", true)
            .put("sync_langs", true).put("sync_prefs", true)
        var proUntil = 0L
        fun json(): JSONObject = JSONObject().put("id", id).put("email", email).put("sync", sync)
    }
    private class Order(val email: String, val o: JSONObject)

    private val codes = ConcurrentHashMap<String, String>()        // email -> 登录验证码
    private val devices = ConcurrentHashMap<String, Pair<String, Long>>()   // 设备令牌 -> (device_id, 到期秒)
    private val accounts = ConcurrentHashMap<String, Acct>()       // email -> 账号
    private val access = ConcurrentHashMap<String, Pair<String, Long>>()    // access -> (email, 到期秒)
    private val refreshes = ConcurrentHashMap<String, String>()    // 有效的 refresh -> email
    private val orders = ConcurrentHashMap<String, Order>()
    private val used = ConcurrentHashMap<String, DoubleArray>()    // 调用方 -> [audio_sec, translate]
    @Volatile private var limited: Array<String?>? = null

    private val plans = listOf(Triple("month", 30, "12.00"), Triple("quarter", 90, "30.00"), Triple("year", 365, "98.00"))

    /** 启动（已启动则直接返回）；返回后端地址，同 Backend.base 的形式。 */
    @Synchronized fun start(): String {
        // Robolectric gives each test configuration its own copy of this object: point the app back
        // at this copy's server.
        if (server != null) { System.setProperty("kaikou.api", base); return base }
        val uri = URI(System.getProperty("kaikou.api") ?: DEFAULT_API)
        prefix = uri.path.trimEnd('/')
        fun server() = MockWebServer().apply { dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                runCatching { route(request) }.getOrElse { e -> e.printStackTrace(); err(500, "INTERNAL", "$e") }
        } }
        val host = InetAddress.getByName(uri.host ?: "127.0.0.1")
        // 端口被别的进程占着时改用空闲端口，并把 kaikou.api 指过去（Backend.base 每次都读它）。
        val s = try { server().apply { start(host, if (uri.port > 0) uri.port else 8787) } }
            catch (e: BindException) { server().apply { start(host, 0) } }
        server = s
        base = "http://${uri.host ?: "127.0.0.1"}:${s.port}$prefix"
        System.setProperty("kaikou.api", base)
        println("[BackendStub] listening on $base")
        return base
    }

    /** 最近一次发给这个邮箱、还没用掉的验证码（服务器日志里也有）。 */
    fun codeFor(email: String): String? = codes[email.trim().lowercase()]

    /** 把订单标成已付款，并给下单账号加 Pro 天数。只给测试自己调用。 */
    fun markPaid(orderId: String) {
        val ord = orders[orderId] ?: error("no order $orderId")
        val acct = accounts[ord.email] ?: error("no account ${ord.email}")
        val now = now()
        val until = maxOf(now, acct.proUntil) + ord.o.getInt("days") * 86400L
        acct.proUntil = until
        ord.o.put("status", "paid").put("paid_at", now).put("granted_until", until)
    }

    /** 下一次 /register、/translate/stream 或 /ws/transcribe 回 RATE_LIMITED（scope 为 null 时不带 scope）。 */
    fun limit(scope: String? = "minute") { limited = arrayOf(scope) }

    private fun now() = System.currentTimeMillis() / 1000
    private fun hex(n: Int) = (1..n).map { "0123456789abcdef"[rnd.nextInt(16)] }.joinToString("")
    private fun json(o: JSONObject, code: Int = 200) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString())
    private fun err(code: Int, c: String, msg: String, extra: JSONObject = JSONObject()) =
        json(extra.put("code", c).put("message", msg), code)
    private fun ok() = json(JSONObject().put("ok", true))

    private fun takeLimit(): JSONObject? {
        val l = limited ?: return null
        limited = null
        return JSONObject().put("retry_after", 30).apply { l[0]?.let { put("scope", it) } }
    }

    private fun bearer(r: RecordedRequest) = r.getHeader("Authorization")?.removePrefix("Bearer ")?.trim()
    private fun account(tok: String?): Acct? =
        tok?.let { access[it] }?.takeIf { it.second > now() }?.let { accounts[it.first] }
    /** 账号或设备令牌对应的调用方；都不认识时为 null。 */
    private fun caller(tok: String?): String? = account(tok)?.let { "acct:${it.email}" }
        ?: tok?.let { devices[it] }?.takeIf { it.second > now() }?.let { "dev:${it.first}" }
    private fun use(who: String, audioSec: Double, tr: Int) =
        used.getOrPut(who) { DoubleArray(2) }.let { synchronized(it) { it[0] += audioSec; it[1] += tr } }

    private fun tokens(a: Acct): JSONObject {
        val at = "a1." + hex(32); val rt = "r1." + hex(40); val exp = now() + 3600
        access[at] = a.email to exp
        refreshes[rt] = a.email
        return JSONObject().put("access_token", at).put("refresh_token", rt).put("access_expires_at", exp)
            .put("user", a.json())
    }

    private fun route(r: RecordedRequest): MockResponse {
        val full = r.path.orEmpty()
        if (!full.startsWith("$prefix/")) return err(404, "NOT_FOUND", "no route")
        val rel = full.removePrefix(prefix)
        if (rel.startsWith("/packs/")) return PackRoutes.respond(rel) ?: err(404, "NOT_FOUND", "no pack")
        if (rel.startsWith("/update/")) return UpdateRoutes.respond(rel) ?: err(404, "NOT_FOUND", "no update")
        val path = rel.substringBefore('?')
        val query = rel.substringAfter('?', "")
        val body = runCatching { JSONObject(r.body.clone().readUtf8()) }.getOrDefault(JSONObject())
        val tok = bearer(r)
        return when ("${r.method} $path") {
            "GET /health" -> ok()
            "POST /register" -> {
                val id = body.optString("device_id")
                takeLimit()?.let { return err(429, "RATE_LIMITED", "too many registrations", it) }
                if (id.isEmpty()) return err(400, "DEVICE_INVALID", "device_id missing")
                val t = "d1." + hex(32); val exp = now() + 7 * 86400
                devices[t] = id to exp
                json(JSONObject().put("token", t).put("expires_at", exp))
            }
            "POST /auth/email/start" -> {
                val email = body.optString("email").trim().lowercase()
                if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) return err(400, "EMAIL_INVALID", "bad email")
                val code = (100000 + rnd.nextInt(900000)).toString()
                codes[email] = code
                println("[BackendStub] 登录验证码 $email -> $code")
                json(JSONObject().put("ok", true).put("resend_after", 60))
            }
            "POST /auth/email/verify" -> {
                val email = body.optString("email").trim().lowercase()
                val code = codes[email] ?: return err(400, "CODE_EXPIRED", "no code sent")
                if (code != body.optString("code")) return err(400, "CODE_INVALID", "wrong code")
                codes.remove(email)
                json(tokens(accounts.getOrPut(email) { Acct("u_" + hex(12), email) }))
            }
            "POST /auth/refresh" -> {
                // 轮换：用过的 refresh 立即作废，重用或不认识的都回 401。
                val email = refreshes.remove(body.optString("refresh_token"))
                val a = email?.let { accounts[it] } ?: return err(401, "REFRESH_INVALID", "refresh token invalid")
                json(tokens(a))
            }
            "POST /auth/logout" -> { refreshes.remove(body.optString("refresh_token")); ok() }
            "GET /me" -> account(tok)?.let { json(it.json()) }
                ?: err(401, "UNAUTHORIZED", "login required")
            "DELETE /me" -> account(tok)?.let { a ->
                accounts.remove(a.email)
                access.values.removeIf { it.first == a.email }; refreshes.values.removeIf { it == a.email }
                ok()
            } ?: err(401, "UNAUTHORIZED", "login required")
            "PUT /me/sync-settings" -> account(tok)?.let { a ->
                for (k in a.sync.keys().asSequence().toList()) if (body.has(k)) a.sync.put(k, body.optBoolean(k))
                json(JSONObject(a.sync.toString()))
            } ?: err(401, "UNAUTHORIZED", "login required")
            "GET /me/quota" -> {
                val who = caller(tok) ?: return err(401, "TOKEN_INVALID", "bad token")
                val a = account(tok)
                val pro = a != null && a.proUntil > now()
                val u = used[who] ?: DoubleArray(2)
                json(JSONObject().put("tier", if (pro) "pro" else "free").put("pro", pro).put("logged_in", a != null)
                    .apply { if (pro) put("pro_until", a!!.proUntil) }
                    .put("limits", JSONObject().put("audio_sec", (if (pro) 60 else 20) * 60)
                        .put("translate", if (pro) 2000 else 30).put("ai", if (pro) 2000 else 30))
                    .put("used", JSONObject().put("audio_sec", u[0]).put("translate", u[1].toInt()).put("ai", 0)))
            }
            "POST /translate/stream" -> {
                val who = caller(tok) ?: return err(401, "TOKEN_INVALID", "bad token")
                takeLimit()?.let { return err(429, "RATE_LIMITED", "slow down", it).setHeader("Retry-After", it.getInt("retry_after")) }
                use(who, 0.0, 1)
                val sse = translation(body.optString("text"), body)
                    .joinToString("") { "event: ${it.getString("event")}\ndata: $it\n\n" }
                MockResponse().setHeader("Content-Type", "text/event-stream").setBody(sse)
            }
            "GET /ws/transcribe" -> {
                val dt = query.split('&').firstOrNull { it.startsWith("dt=") }?.removePrefix("dt=")
                val who = caller(dt) ?: return err(401, "TOKEN_INVALID", "bad token")
                MockResponse().withWebSocketUpgrade(Transcriber(who, takeLimit()))
            }
            "GET /pay/plans" -> json(JSONObject().put("alipay_enabled", true).put("plans", JSONArray(plans.map { (id, days, price) ->
                JSONObject().put("id", id).put("days", days).put("price", price) })))
            "POST /pay/orders", "POST /pay/alipay/orders" -> {
                val a = account(tok) ?: return err(401, "LOGIN_REQUIRED", "login required")
                val (id, days, price) = plans.firstOrNull { it.first == body.optString("plan") }
                    ?: return err(400, "PLAN_UNKNOWN", "unknown plan")
                val oid = "ord_" + hex(16); val now = now()
                val o = JSONObject().put("order_id", oid).put("plan", id).put("days", days).put("amount", price)
                    .put("amount_cents", price.replace(".", "").toInt()).put("pay_amount_text", "请付恰好 ¥$price")
                    .put("status", "pending").put("created_at", now).put("expires_at", now + 1800)
                    .put("instructions", "扫码付款后自动到账；长时间没到账可以提交申诉")
                    .put("qr", JSONObject().put("wechat", "$base/pay/qr/$oid/wechat.png").put("alipay", "$base/pay/qr/$oid/alipay.png"))
                if (path == "/pay/alipay/orders") o.put("channel", "alipay_f2f")
                    .put("alipay", JSONObject().put("qr_code", "$base/pay/qr/$oid/alipay.png"))
                orders[oid] = Order(a.email, o)
                json(o)
            }
            "POST /pay/claim" -> order(tok, body.optString("order_id")) { o ->
                if (o.optString("status") == "pending") o.put("status", "claimed").put("note", body.optString("note"))
                json(o)
            }
            else -> when {
                r.method == "GET" && path.startsWith("/pay/orders/") -> order(tok, path.removePrefix("/pay/orders/")) { json(it) }
                r.method == "GET" && path.startsWith("/pay/qr/") -> MockResponse().setHeader("Content-Type", "image/png").setBody(qrPng(path))
                else -> err(404, "NOT_FOUND", "no route ${r.method} $path")
            }
        }
    }

    private fun order(tok: String?, id: String, then: (JSONObject) -> MockResponse): MockResponse {
        val a = account(tok) ?: return err(401, "LOGIN_REQUIRED", "login required")
        val ord = orders[id] ?: return err(404, "ORDER_NOT_FOUND", "no such order")
        if (ord.email != a.email) return err(403, "ORDER_FORBIDDEN", "not your order")
        return synchronized(ord) { then(ord.o) }
    }

    /** 翻译替身：由原文和请求（目标语言、条数、语气、场景）算出的候选，按 meta、各候选（start、delta…、back_translation、done）、done 的顺序。 */
    private fun translation(text: String, req: JSONObject): List<JSONObject> {
        val labels = listOf("自然", "正式", "简洁")
        val target = req.optString("target_lang", "en"); val n = req.optInt("num_candidates", 1)
        val intent = "按${req.optString("tone")}语气、${req.optString("scene")}场景把这句话翻成 $target"
        val out = mutableListOf(JSONObject().put("event", "meta").put("intent_zh", intent).put("missing_info_zh", JSONArray()))
        for (i in 0 until n.coerceIn(1, 3)) {
            val english = "[$target${if (i > 0) "#${i + 1}" else ""}] $text"
            out += JSONObject().put("event", "candidate_start").put("index", i).put("label", labels[i])
            english.split(" ").forEachIndexed { k, w ->
                out += JSONObject().put("event", "delta").put("index", i).put("text", if (k == 0) w else " $w") }
            out += JSONObject().put("event", "back_translation").put("index", i).put("back_zh", text).put("diff_note", "")
            out += JSONObject().put("event", "candidate_done").put("index", i).put("label", labels[i]).put("english", english)
        }
        return out + JSONObject().put("event", "done")
    }

    /** 一条 /ws/transcribe 连接：攒下 PCM，stop 时回 partial、transcript、（要翻译时）translation 事件，最后 done。 */
    private class Transcriber(val who: String, val limitedReply: JSONObject?) : WebSocketListener() {
        private val pcm = ByteArrayOutputStream()

        override fun onOpen(webSocket: WebSocket, response: Response) {
            limitedReply?.let { webSocket.send(it.put("type", "error").put("code", "RATE_LIMITED").put("message", "slow down").toString()) }
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) { synchronized(pcm) { pcm.write(bytes.toByteArray()) } }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val j = runCatching { JSONObject(text) }.getOrNull() ?: return
            if (j.optString("type") != "stop" || limitedReply != null) return
            val b = synchronized(pcm) { pcm.toByteArray() }
            val samples = b.size / 2
            // 音量（0..100）：开头和末尾各 100 毫秒的 RMS。
            fun level(from: Int, to: Int): Int {
                var sum = 0.0
                for (k in from until to) { val s = ((b[2 * k + 1].toInt() shl 8) or (b[2 * k].toInt() and 0xff)).toDouble(); sum += s * s }
                return if (to <= from) 0 else (sqrt(sum / (to - from)) / 32768 * 100).toInt()
            }
            val ms = samples / 16
            val t = "收到${ms}毫秒语音，音量${level(0, minOf(1600, samples))}→${level(maxOf(0, samples - 1600), samples)}"
            use(who, ms / 1000.0, 0)
            webSocket.send(JSONObject().put("type", "partial").put("transcript", "收到${ms}毫秒语音").toString())
            webSocket.send(JSONObject().put("type", "transcript").put("text", t).put("metrics_ms", JSONObject().put("audio", ms)).toString())
            j.optJSONObject("translate")?.let { tr ->
                use(who, 0.0, 1)
                translation(t, tr)
                    .forEach { webSocket.send(it.put("type", "translation").toString()) }
            }
            webSocket.send(JSONObject().put("type", "done").toString())
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
    }

    /** 付款码替身：由路径算出的一张小 PNG。 */
    private fun qrPng(path: String): Buffer {
        val img = BufferedImage(84, 84, BufferedImage.TYPE_INT_RGB)
        val h = path.hashCode()
        for (y in 0 until 84) for (x in 0 until 84) {
            val cx = x / 4; val cy = y / 4
            val on = cx == 0 || cy == 0 || cx == 20 || cy == 20 || ((cx * 31 + cy * 17 + h) ushr 3) % 3 == 0
            img.setRGB(x, y, if (on) 0x000000 else 0xffffff)
        }
        return Buffer().apply { ImageIO.write(img, "png", outputStream()) }
    }
}

/** 单独运行替身后端，直到进程被结束。 */
fun main() {
    BackendStub.start()
    Thread.currentThread().join()
}
