/*
 * Wraps the payment backend as suspend calls that run blocking OkHttp requests on the IO
 * dispatcher and always return a Result instead of throwing. Authenticated calls first obtain a
 * token through bearer(); if none is found they return LOGIN_REQUIRED before any network traffic.
 * Every endpoint call goes through request(), which turns error bodies into a code and a Chinese
 * message via friendly(). Callers then convert Ok bodies with parsePlans or parseOrder, which
 * default missing fields instead of failing. downloadBitmap fetches QR images on its own path,
 * sharing only Backend.http.
 */
package com.ixdafen.kaikou.net

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * 支付 API：
 * - GET  /pay/plans      公开
 * - POST /pay/orders     创建下单（Bearer）
 * - POST /pay/alipay/orders  创建支付宝下单（Bearer）
 * - GET  /pay/orders/{id} 订单状态（Bearer）
 * - POST /pay/claim      提交凭据（Bearer）
 *
 * 登录态由 AccountApi 提供：AccessToken 缺失时调用 AccountApi.refresh()，
 * 仍拿不到返回 LOGIN_REQUIRED（UI 引导登录后重试）。
 *
 * 脱敏：日志只记录异常类名。
 */
object PayApi {

    /**
     * days becomes 0 when the server omits it, and price keeps the server's text as is.
     */
    data class Plan(val id: String, val label: String, val days: Int, val price: String)

    /**
     * paidAt and grantedUntil are null unless the server sent a positive value; channel,
     * instructions and the four QR fields are null when blank.
     */
    data class Order(
        val orderId: String,
        val plan: String,
        val days: Int,
        val amount: String,
        /** 应付金额（分）。 */
        val amountCents: Int,
        /** 用户实际支付金额展示，如 "请付恰好 ¥12.30"。 */
        val payAmountText: String,
        val status: String,
        val createdAt: Long,
        val expiresAt: Long,
        val paidAt: Long?,
        val channel: String?,
        val grantedUntil: Long?,
        val instructions: String?,
        /** 付款码图片 URL，可为 null。 */
        val qrWechat: String?,
        val qrAlipay: String?,
        /** 支付宝当面付 qr_code；可为 null。 */
        val alipayQrCode: String? = null,
        /** 支付宝 app 跳转链接；可为 null。 */
        val alipayAppUrl: String? = null,
    ) {
        /** 是否支付宝自动订单（channel == alipay_f2f）。 */
        val isAlipayAuto: Boolean get() = channel == "alipay_f2f"

        /** 按支付渠道取付款码 URL；其他渠道回退 wechat→alipay。 */
        fun qrUrl(channel: String): String? = when (channel) {
            "wechat" -> qrWechat
            "alipay" -> qrAlipay
            else -> qrWechat ?: qrAlipay
        }
    }

    /**
     * Err.status is 0 when no HTTP response was received, as with NO_BACKEND and NETWORK.
     */
    sealed class Result {
        data class Ok(val body: JSONObject) : Result()
        data class Err(val status: Int, val code: String, val message: String) : Result()
    }

    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** GET /pay/plans（公开端点） */
    suspend fun plans(): Result = withContext(Dispatchers.IO) {
        // Passing a null bearer sends no Authorization header, but NO_BACKEND and NETWORK errors
        // can still be returned.
        request("GET", "/pay/plans", null, bearer = null)
    }

    fun parsePlans(o: JSONObject): List<Plan> {
        // A missing or non-array "plans" field yields an empty list, not an error.
        val arr = o.optJSONArray("plans") ?: return emptyList()
        val out = ArrayList<Plan>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            val p = arr.optJSONObject(i) ?: continue
            // A blank price falls back to the price_cny field.
            out.add(
                Plan(
                    id = p.optString("id"),
                    label = p.optString("label").ifBlank {
                        // A blank label uses a Chinese name for known ids, else the raw id;
                        // {"id":"year"} without a label becomes 年卡.
                        when (p.optString("id")) {
                            "month" -> "月卡"; "quarter" -> "季卡"; "year" -> "年卡"
                            else -> p.optString("id")
                        }
                    },
                    days = p.optInt("days"),
                    price = p.optString("price").ifBlank { p.optString("price_cny") },
                )
            )
        }
        return out
    }

    /** 后端是否已开启支付宝当面付（决定下单 UI 是否显示「支付宝」选项）。无该字段视为关。 */
    fun alipayEnabled(o: JSONObject): Boolean = o.optBoolean("alipay_enabled", false)

    /** POST /pay/orders  body={plan}（Bearer） */
    suspend fun createOrder(ctx: Context, plan: String): Result = withContext(Dispatchers.IO) {
        // The token check comes first, so a logged-out user gets 401 LOGIN_REQUIRED even when the
        // backend is not configured.
        val bearer = bearer(ctx) ?: return@withContext Result.Err(401, "LOGIN_REQUIRED", "请先登录")
        request("POST", "/pay/orders", JSONObject().put("plan", plan), bearer = bearer)
    }

    /** POST /pay/alipay/orders  body={plan}（Bearer） */
    suspend fun createAlipayOrder(ctx: Context, plan: String): Result = withContext(Dispatchers.IO) {
        val bearer = bearer(ctx) ?: return@withContext Result.Err(401, "LOGIN_REQUIRED", "请先登录")
        request("POST", "/pay/alipay/orders", JSONObject().put("plan", plan), bearer = bearer)
    }

    /** GET /pay/orders/{id}（Bearer） */
    suspend fun getOrder(ctx: Context, orderId: String): Result = withContext(Dispatchers.IO) {
        val bearer = bearer(ctx) ?: return@withContext Result.Err(401, "LOGIN_REQUIRED", "请先登录")
        request("GET", "/pay/orders/$orderId", null, bearer = bearer)
    }

    /** POST /pay/claim body={order_id, note?}（Bearer） */
    suspend fun claim(ctx: Context, orderId: String, note: String?): Result = withContext(Dispatchers.IO) {
        val bearer = bearer(ctx) ?: return@withContext Result.Err(401, "LOGIN_REQUIRED", "请先登录")
        // A null or blank note is left out of the body entirely.
        val body = JSONObject().put("order_id", orderId).apply { if (!note.isNullOrBlank()) put("note", note) }
        request("POST", "/pay/claim", body, bearer = bearer)
    }

    /** 从订单 JSON 解析出 Order；空白字段视为 null。 */
    fun parseOrder(o: JSONObject): Order {
        // The qr and alipay objects are optional; when either is absent, its URL fields become
        // null.
        val q = o.optJSONObject("qr")
        val a = o.optJSONObject("alipay")
        // Missing strings read as empty and missing numbers as 0. payAmountText falls back to text
        // built from amount, so "12.30" gives 请付恰好 ¥12.30. channel also drops the literal text
        // "null".
        return Order(
            orderId = o.optString("order_id"),
            plan = o.optString("plan"),
            days = o.optInt("days"),
            amount = o.optString("amount"),
            amountCents = o.optInt("amount_cents"),
            payAmountText = o.optString("pay_amount_text").ifBlank { "请付恰好 ¥${o.optString("amount")}" },
            status = o.optString("status"),
            createdAt = o.optLong("created_at"),
            expiresAt = o.optLong("expires_at"),
            paidAt = o.optLong("paid_at").takeIf { it > 0L },
            channel = o.optString("channel").takeIf { it.isNotBlank() && it != "null" },
            grantedUntil = o.optLong("granted_until").takeIf { it > 0L },
            instructions = o.optString("instructions").takeIf { it.isNotBlank() },
            qrWechat = q?.optString("wechat")?.takeIf { it.isNotBlank() },
            qrAlipay = q?.optString("alipay")?.takeIf { it.isNotBlank() },
            // 支付宝当面付
            alipayQrCode = a?.optString("qr_code")?.takeIf { it.isNotBlank() },
            alipayAppUrl = a?.optString("app_url")?.takeIf { it.isNotBlank() },
        )
    }

    /**
     * 下载付款码图片 → Bitmap，失败返回 null。
     */
    suspend fun downloadBitmap(url: String): Bitmap? = withContext(Dispatchers.IO) {
        try {
            // The URL is used as given, not through Backend.url, and no Authorization header is
            // sent.
            val req = Request.Builder().url(url).get().build()
            Backend.http.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return@withContext null
                val bytes = resp.body?.bytes() ?: return@withContext null
                // decodeByteArray returns null for bytes that are not an image, so a non-image
                // response also yields null.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            }
        } catch (e: Exception) {
            // 脱敏：只记录异常类名
            Log.w("KaikouPay", "qr download: ${e.javaClass.simpleName}")
            // Any exception, including a malformed URL, ends as null.
            null
        }
    }

    /** 内部 Bearer 获取：内存有 → 否则 refresh。 */
    private suspend fun bearer(ctx: Context): String? {
        // A stored access token wins; refresh runs only when there is none, and a null from it
        // means the user must log in.
        return AccountStore.peekAccess(ctx) ?: AccountApi.refresh(ctx)
    }

    /**
     * Blocking call; every caller wraps it in Dispatchers.IO.
     */
    private fun request(method: String, path: String, body: JSONObject?, bearer: String?): Result {
        if (!Backend.configured) return Result.Err(0, "NO_BACKEND", "服务地址没配置")
        return try {
            val rb = Request.Builder().url(Backend.url(path))
            // Any non-GET method always sends a body, "{}" when none is given.
            when (method) {
                "GET" -> rb.get()
                else -> rb.method(method, (body?.toString() ?: "{}").toRequestBody(JSON))
            }
            bearer?.let { rb.header("Authorization", "Bearer $it") }
            if (method != "GET") rb.header("Content-Type", "application/json")
            val resp = Backend.http.newCall(rb.build()).execute()
            resp.use {
                val raw = it.body?.string().orEmpty()
                // An empty or non-JSON body becomes an empty object, so a 2xx reply with no body
                // is still Ok.
                val obj = runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
                if (it.code in 200..299) return Result.Ok(obj)
                // Error fields are read from a "detail" object when present, else from the top
                // level. A 400 with {"detail":{"code":"PLAN_UNKNOWN"}} gives Err(400,
                // "PLAN_UNKNOWN", "套餐不存在").
                val detail = obj.optJSONObject("detail") ?: obj
                // With no code, one is built from the status, such as HTTP_503, and friendly then
                // maps it by status.
                val code = detail.optString("code").ifEmpty { "HTTP_${it.code}" }
                val server = detail.optString("message")
                Result.Err(it.code, code, friendly(it.code, code, server))
            }
        } catch (e: Exception) {
            // Any failure, such as an IO error or a bad URL, becomes NETWORK with status 0.
            Log.w("KaikouPay", "net: ${e.javaClass.simpleName}")
            Result.Err(0, "NETWORK", "网络不通，稍后再试")
        }
    }

    /** 按 code/status 给出中文提示。 */
    fun friendly(status: Int, code: String, serverMsg: String): String {
        // Known codes take precedence over the server's text. The server message is shown only for
        // unknown codes whose status is not 404, 502 or 503.
        return when (code) {
            "PLAN_UNKNOWN" -> "套餐不存在"
            "AMOUNT_EXHAUSTED" -> "下单太火爆，请稍后再试"
            "ORDER_NOT_FOUND" -> "订单不存在"
            "ORDER_FORBIDDEN" -> "无权查看此订单"
            "LOGIN_REQUIRED", "UNAUTHORIZED" -> "请先登录"
            "ALIPAY_DISABLED" -> "支付暂时不可用，请稍后再试"
            "ALIPAY_UNAVAILABLE" -> "支付宝暂时下单失败，请稍后再试"
            "NO_BACKEND" -> "服务地址没配置"
            "NETWORK" -> "网络不通，稍后再试"
            else -> when (status) {
                // For these statuses the server message is ignored and a generic retry prompt is
                // shown.
                404, 502, 503 -> "出错了，请重试"
                else -> serverMsg.ifBlank { "出错了，请重试" }
            }
        }
    }
}
