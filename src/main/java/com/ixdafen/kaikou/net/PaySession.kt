/*
 * Drives an in-app purchase as one process-wide state machine whose current step is held in
 * observable Compose state. loadPlans fills the plan list; then startPay (QR code by channel) or
 * startAlipay (launching the Alipay app) creates an order and stays suspended in pollUntilDone
 * until the order is settled, expires or the poll limit is reached. While waiting, the user can
 * open a claim form and submit a note; polling keeps running behind that form. The shared fields
 * busy, errorText and saveHint carry feedback that the phase alone does not. afterPaid refreshes
 * the profile and Pro status once a payment is confirmed.
 */
package com.ixdafen.kaikou.net

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.ixdafen.kaikou.ui.ProStore
import kotlinx.coroutines.delay

/**
 * 支付会话（进程单例）。状态机：
 *   plans → creating → paying/alipayWaiting(轮询) → success/claimed/error；已付未到账可进入 claimForm 提交核对。
 * 二维码：按所选渠道取订单的 qrUrl，下载成 Bitmap 展示。轮询 3s/次。
 */
object PaySession {

    /**
     * Each subclass is one screen state; UI code reads phase and picks what to show from its type.
     */
    sealed class Phase {
        data object Idle : Phase()
        data object LoadingPlans : Phase()
        data class Plans(val plans: List<PayApi.Plan>) : Phase()
        data object Creating : Phase()
        data class Paying(val order: PayApi.Order, val channel: String, val qr: Bitmap?) : Phase()
        data class Success(val order: PayApi.Order) : Phase()
        /** 已提交，待核对。 */
        data class Claimed(val order: PayApi.Order) : Phase()
        data class ClaimForm(val order: PayApi.Order, val channel: String, val qr: Bitmap? = null) : Phase()
        /**
         * backToPlans is false for login errors, so that case is told apart from ordinary
         * failures, which default to true.
         */
        data class Error(val message: String, val backToPlans: Boolean = true) : Phase()
        /** 支付宝当面付：订单已生成，轮询中。[launched] 是否已自动拉起支付宝。 */
        data class AlipayWaiting(val order: PayApi.Order, val launched: Boolean) : Phase()
    }

    /**
     * The setter is private, so phase changes only through the methods below. Every state change
     * is one assignment here.
     */
    var phase by mutableStateOf<Phase>(Phase.Idle); private set
    /** 全局忙碌（加载套餐/创建订单/提交核对等动作）。 */
    var busy by mutableStateOf(false); private set

    /** 全局错误提示（拉起支付宝失败、轮询/核对请求出错等）。 */
    var errorText by mutableStateOf<String?>(null); private set
    /** 二维码保存提示。 */
    var saveHint by mutableStateOf<String?>(null); private set

    /** 当前选中支付方式。 */
    var selectedChannel by mutableStateOf("wechat")
    /** 当前选中套餐（未选时由 loadPlans 默认选中）。 */
    var selectedPlan by mutableStateOf<PayApi.Plan?>(null)
    /** 是否开放支付宝当面付。 */
    var alipayAuto by mutableStateOf(false); private set

    /**
     * Returns to a fresh session, with no plan chosen and the channel back to its default.
     */
    fun reset() {
        phase = Phase.Idle; busy = false; errorText = null; saveHint = null
        selectedPlan = null; selectedChannel = "wechat"
    }

    /** 加载套餐 + 是否开放支付宝。 */
    suspend fun loadPlans() {
        // busy is cleared in the finally block, so it also goes false when PayApi.plans throws.
        busy = true; errorText = null
        phase = Phase.LoadingPlans
        try {
            when (val r = PayApi.plans()) {
                is PayApi.Result.Ok -> {
                    val list = PayApi.parsePlans(r.body)
                    // This flag is read from the same response body as the plan list.
                    alipayAuto = PayApi.alipayEnabled(r.body)
                    if (list.isEmpty()) {
                        phase = Phase.Error("暂时没有可买的套餐")
                    } else {
                        phase = Phase.Plans(list)
                        // A plan the user already chose is kept. Otherwise the plan with id "year"
                        // is preferred, then the first plan in the list.
                        if (selectedPlan == null) selectedPlan = list.firstOrNull { it.id == "year" } ?: list.firstOrNull()
                    }
                }
                is PayApi.Result.Err -> {
                    phase = Phase.Error(r.message)
                }
            }
        } finally { busy = false }
    }

    /** 创建订单 + 下载收款码，进入轮询。 */
    suspend fun startPay(ctx: Context) {
        val plan = selectedPlan ?: return
        // Going on needs either a current sign-in or a refresh token; with neither, no order
        // request is made.
        if (!AccountStore.isSignedIn(ctx) && !AccountStore.hasRefresh(ctx)) {
            phase = Phase.Error("请先登录", backToPlans = false); return
        }
        busy = true; errorText = null
        phase = Phase.Creating
        try {
            when (val r = PayApi.createOrder(ctx, plan.id)) {
                is PayApi.Result.Ok -> {
                    val order = PayApi.parseOrder(r.body)
                    // The channel is captured once, so later changes to selectedChannel do not
                    // affect this order's QR code or polling.
                    val ch = selectedChannel
                    val absolute = order.qrUrl(ch)
                    // If the order has no QR URL for this channel, Paying is still entered, with a
                    // null bitmap.
                    val qr = if (absolute != null) PayApi.downloadBitmap(absolute) else null
                    phase = Phase.Paying(order, ch, qr)
                    // This call suspends until polling ends, so busy stays true for the whole
                    // wait, because the finally block runs only after it returns.
                    pollUntilDone(ctx, order.orderId, ch)
                }
                is PayApi.Result.Err -> {
                    // 登录失效时提示重新登录。
                    if (r.code == "LOGIN_REQUIRED" || r.status == 401) {
                        phase = Phase.Error("请先登录", backToPlans = false)
                    } else {
                        phase = Phase.Error(r.message)
                    }
                }
            }
        } finally { busy = false }
    }

    /** 支付宝当面付：创建订单 → 一键唤起支付宝 → 进入轮询待付。 */
    suspend fun startAlipay(ctx: Context) {
        val plan = selectedPlan ?: return
        if (!AccountStore.isSignedIn(ctx) && !AccountStore.hasRefresh(ctx)) {
            phase = Phase.Error("请先登录", backToPlans = false); return
        }
        busy = true; errorText = null
        phase = Phase.Creating
        try {
            when (val r = PayApi.createAlipayOrder(ctx, plan.id)) {
                is PayApi.Result.Ok -> {
                    val order = PayApi.parseOrder(r.body)
                    // The phase records whether the launch worked, so the waiting screen can tell
                    // whether Alipay already opened.
                    val launched = openAlipay(ctx, order)
                    phase = Phase.AlipayWaiting(order, launched)
                    pollUntilDone(ctx, order.orderId, "alipay_f2f")
                }
                is PayApi.Result.Err -> {
                    if (r.code == "LOGIN_REQUIRED" || r.status == 401) {
                        phase = Phase.Error("请先登录", backToPlans = false)
                    } else {
                        phase = Phase.Error(r.message)
                    }
                }
            }
        } finally { busy = false }
    }

    /**
     * 拉起支付宝：优先 alipayAppUrl，否则 alipayQrCode 支付串；
     * 都打不开时写入错误提示并返回 false。
     */
    fun openAlipay(ctx: Context, order: PayApi.Order): Boolean {
        // URLs are tried in order: the app URL first, then the QR payment string. The first one
        // that starts an activity wins, and null entries are skipped.
        for (s in listOfNotNull(order.alipayAppUrl, order.alipayQrCode)) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(s))
                // Starting an activity from a non-Activity context requires a new task.
                if (ctx !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                ctx.startActivity(intent)
                return true
            } catch (_: ActivityNotFoundException) {
            } catch (_: SecurityException) {
            }
        }
        errorText = "没能打开支付宝，请确认手机上装了支付宝"
        return false
    }

    /** 当面付等待中：立刻查一次订单。 */
    suspend fun checkNow(ctx: Context) {
        // Does nothing unless an Alipay order is being waited on.
        val p = phase as? Phase.AlipayWaiting ?: return
        val r = PayApi.getOrder(ctx, p.order.orderId)
        if (r is PayApi.Result.Ok) {
            val o = PayApi.parseOrder(r.body)
            // The phase is checked again after the network call, because the user may have left
            // the waiting state while the request was suspended.
            if (o.status == "paid" && phase is Phase.AlipayWaiting) {
                phase = Phase.Success(o); afterPaid(ctx)
            }
        }
    }

    private suspend fun afterPaid(ctx: Context) {
        runCatching { AccountSession.loadProfile(ctx) }
        runCatching { ProStore.refresh(ctx, force = true) }
    }

    /** 当前会话是否仍停留在指定订单的等待阶段（用户已离开/切走/重新下单则为 null）。 */
    private fun waitingOrder(orderId: String): PayApi.Order? {
        // A claim form counts as waiting, so a payment confirmed while the form is open still
        // moves the session to Success.
        val o = when (val p = phase) {
            is Phase.Paying -> p.order
            is Phase.AlipayWaiting -> p.order
            // The claim form still waits on the order, so polling goes on behind it.
            is Phase.ClaimForm -> p.order
            else -> return null
        }
        // An order of the same phase type but with a different id means a newer order has replaced
        // this one, so the old poll stops.
        return if (o.orderId == orderId) o else null
    }

    /**
     * 轮询 3s/次，直到 paid、claimed、终态或本地判定过期；每次先处理订单状态再判过期。
     * 到轮询次数上限时停止，留在等待页。
     */
    private suspend fun pollUntilDone(ctx: Context, orderId: String, channel: String) {
        // The first request comes 3 s after entry, and each further request comes 3 s after the
        // previous one.
        if (waitingOrder(orderId) == null) return
        delay(3000)
        var attempts = 1
        // The loop exits as soon as the user leaves the waiting phases or starts another order.
        while (waitingOrder(orderId) != null) {
            val r = PayApi.getOrder(ctx, orderId)
            if (r is PayApi.Result.Ok) {
                val o = PayApi.parseOrder(r.body)
                when (o.status) {
                    "paid" -> {
                        // 再确认仍停留在该订单的等待阶段。
                        if (waitingOrder(orderId) == null) return
                        // afterPaid runs only after the phase is already Success.
                        phase = Phase.Success(o); afterPaid(ctx); return
                    }
                    "claimed" -> { if (waitingOrder(orderId) != null) phase = Phase.Claimed(o); return }
                    "expired", "cancelled", "revoked" -> {
                        // Example: status "cancelled" becomes an error message that uses the label
                        // from statusLabel.
                        if (waitingOrder(orderId) != null) phase = Phase.Error("订单已${statusLabel(o.status)}，请重新下单")
                        return
                    }
                    else -> {
                        // 用最新订单刷新等待阶段，不改阶段类型；支付宝支付串缺失时沿用旧值。
                        val p = phase
                        // Only the order is replaced, which keeps the channel and QR bitmap of the
                        // Paying phase.
                        if (p is Phase.Paying) phase = p.copy(order = o)
                        if (p is Phase.AlipayWaiting) phase = p.copy(
                            order = o.copy(
                                alipayQrCode = o.alipayQrCode ?: p.order.alipayQrCode,
                                alipayAppUrl = o.alipayAppUrl ?: p.order.alipayAppUrl,
                            ),
                        )
                    }
                }
            } else if (r is PayApi.Result.Err) {
                // 请求出错不置终态，只记提示，继续轮询。
                errorText = r.message
            }
            // The expiry test uses the latest stored order, which the branch above may have just
            // updated.
            val current = waitingOrder(orderId) ?: return
            // expiresAt is in seconds. Example: if expiresAt is 1000, then at now 1030 the
            // difference is −30 and polling goes on; at 1031 it is −31 and the order is treated as
            // expired.
            if (current.expiresAt - System.currentTimeMillis() / 1000 < -30) {
                // 过期本地判一下（留点余量避免时钟差）
                phase = Phase.Error("订单已过期，请重新下单"); return
            }
            // 轮询次数上限。
            if (attempts > 400) return
            // Checked again right before sleeping, so an order that was left is not kept for
            // another 3 s.
            if (waitingOrder(orderId) == null) return
            // attempts reaches 401 on the last request, so at most 401 requests are made (about 20
            // minutes); after that the phase stays as it was.
            delay(3000); attempts++
        }
    }

    // ---- 已付没到账 ----

    /** 打开核对表单。 */
    fun openClaim() {
        val p = phase
        // Alipay waiting has no QR bitmap, so the form gets the fixed channel "alipay_f2f", which
        // backToPaying uses to rebuild the right phase.
        if (p is Phase.Paying) phase = Phase.ClaimForm(p.order, p.channel, p.qr)
        else if (p is Phase.AlipayWaiting) phase = Phase.ClaimForm(p.order, "alipay_f2f")
    }

    /** 核对表单 → 返回待支付。 */
    fun backToPaying() {
        val f = phase
        // Returning to Alipay sets launched to false, even if the app was opened earlier.
        if (f is Phase.ClaimForm) phase =
            if (f.channel == "alipay_f2f") Phase.AlipayWaiting(f.order, launched = false) else Phase.Paying(f.order, f.channel, f.qr)
    }

    suspend fun submitClaim(ctx: Context, note: String) {
        // A claim is only sent from the claim form.
        val f = phase as? Phase.ClaimForm ?: return
        busy = true; errorText = null
        try {
            // A blank note is sent as null.
            when (val r = PayApi.claim(ctx, f.order.orderId, note.ifBlank { null })) {
                is PayApi.Result.Ok -> {
                    val o = PayApi.parseOrder(r.body)
                    // The server may confirm payment directly in its claim reply; any other status
                    // counts as a submitted claim.
                    phase = if (o.status == "paid") Phase.Success(o) else Phase.Claimed(o)
                    if (o.status == "paid") afterPaid(ctx)
                }
                is PayApi.Result.Err -> errorText = r.message
            }
        } finally { busy = false }
    }

    // ---- helpers ----

    fun secondsLeft(order: PayApi.Order): Long =
        (order.expiresAt - System.currentTimeMillis() / 1000).coerceAtLeast(0L)

    /** 下单 ≥ 2 分钟仍未支付 → 给"已付款但没到账"入口。 */
    fun showClaimHint(order: PayApi.Order): Boolean {
        // Times are in epoch seconds. Example: createdAt 1000, now 1120 → 120 ≥ 120, so the hint
        // shows if the order is still pending.
        val now = System.currentTimeMillis() / 1000
        return now - order.createdAt >= 120 && order.status == "pending"
    }

    /**
     * Unknown statuses are returned unchanged.
     */
    fun statusLabel(s: String) = when (s) {
        "expired" -> "过期"; "cancelled" -> "取消"; "revoked" -> "撤销"; "paid" -> "已开通"
        "pending" -> "待支付"; "claimed" -> "已提交核对"; else -> s
    }

    /** 把二维码 Bitmap 存到系统相册；写入结果写到 [saveHint]。 */
    fun saveQrToAlbum(ctx: Context, bmp: Bitmap): Boolean {
        return try {
            // The millisecond timestamp gives each saved image a different file name.
            val name = "kaikou_pay_${System.currentTimeMillis()}.png"
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, name)
                put(MediaStore.Images.Media.MIME_TYPE, "image/png")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // On Android 10 and later the entry stays pending, hidden from other apps,
                    // until its bytes are written.
                    put(MediaStore.Images.Media.IS_PENDING, 1)
                }
            }
            // A null insert result ends the save with false and leaves saveHint unchanged.
            val uri = ctx.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                ?: return false
            // A null output stream also returns false; use closes the stream once compression
            // ends.
            ctx.contentResolver.openOutputStream(uri)?.use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                ?: return false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Clearing the pending flag makes the image visible in the gallery.
                values.clear(); values.put(MediaStore.Images.Media.IS_PENDING, 0)
                ctx.contentResolver.update(uri, values, null, null)
            }
            saveHint = "已保存到相册"; true
        } catch (e: Exception) {
            saveHint = "保存失败，请截图扫码"; false
        }
    }
}
