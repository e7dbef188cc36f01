/*
 * Renders the membership purchase flow by switching on the phase held by the shared PaySession and
 * calling its methods on taps, mostly inside coroutines from rememberCoroutineScope. The session
 * moves the flow through plan choice, order creation, QR or Alipay payment, a manual claim form,
 * and success, claimed or error endings. Selections, busy flag, error text and save hint all live
 * on PaySession rather than in this screen. OrderWaiting is shared by the QR and Alipay waiting
 * phases to show order status, time left and the claim link.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.net.PayApi
import com.ixdafen.kaikou.net.PaySession
import com.ixdafen.kaikou.net.PaySession.Phase
import kotlinx.coroutines.launch

/** 开通会员：选套餐和支付方式 → 扫码付款（轮询到账）→ 成功回到账号页。 */
@Composable
fun PayScreen(onBack: () -> Unit, onPaid: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = PaySession
    // Runs once per entry into composition: reset clears whatever phase an earlier visit left
    // behind before plans are fetched again.
    LaunchedEffect(Unit) { s.reset(); s.loadPlans() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(8.dp))
        BackRow(onBack)
        Spacer(Modifier.height(12.dp))
        // Binding the phase to ph lets each branch use its own fields, such as plans or order,
        // through smart casts.
        when (val ph = s.phase) {
            Phase.Idle, Phase.LoadingPlans -> PageTitle("开通会员", "正在加载套餐…")
            is Phase.Plans -> {
                PageTitle("开通会员", "语音和翻译不限时长，跟着账号走。")
                Spacer(Modifier.height(20.dp))
                Group {
                    ph.plans.forEachIndexed { i, p ->
                        if (i > 0) RowDivider()
                        // A plan counts as selected by id match; with no selection every row shows
                        // without the marker.
                        val on = s.selectedPlan?.id == p.id
                        // The detail text appends the marker for the chosen plan, so a selected
                        // 30-day plan reads "30 天 · 已选".
                        NavRow(p.label, "¥${p.price}", "${p.days} 天" + if (on) " · 已选" else "") { s.selectedPlan = p }
                    }
                }
                Spacer(Modifier.height(18.dp))
                SectionTitle("支付方式")
                ChipFlow {
                    // The channel is stored as a plain string, and each chip is highlighted by
                    // comparing against its own value.
                    Chip("微信", s.selectedChannel == "wechat") { s.selectedChannel = "wechat" }
                    Chip("支付宝", s.selectedChannel == "alipay") { s.selectedChannel = "alipay" }
                }
                Spacer(Modifier.height(24.dp))
                val plan = s.selectedPlan
                // The Alipay button is used only when alipayAuto is on and Alipay is chosen; every
                // other combination goes through startPay.
                if (s.alipayAuto && s.selectedChannel == "alipay") {
                    PillButton("打开支付宝付款") { scope.launch { s.startAlipay(ctx) } }
                } else {
                    // The price appears in the label only when a plan is selected; the tap
                    // launches startPay either way.
                    PillButton(if (plan != null) "去付款 ¥${plan.price}" else "去付款") {
                        scope.launch { s.startPay(ctx) }
                    }
                }
            }
            Phase.Creating -> PageTitle("正在下单…")
            is Phase.Paying -> {
                // Order-supplied instructions take precedence; otherwise the default line names
                // the app matching the chosen channel.
                PageTitle("扫码付款 ${ph.order.payAmountText}", ph.order.instructions ?: "用${if (ph.channel == "alipay") "支付宝" else "微信"}扫一扫，付款后自动到账。")
                Spacer(Modifier.height(18.dp))
                val qr = ph.qr
                // The save link is offered only when a QR bitmap exists; a null QR shows a retry
                // message instead of the image.
                if (qr != null) {
                    Image(qr.asImageBitmap(), "付款码", Modifier.size(220.dp).align(Alignment.CenterHorizontally))
                    Text("保存到相册", color = KColors.InkSoft, fontSize = 14.sp,
                        modifier = Modifier.align(Alignment.CenterHorizontally).clickable { s.saveQrToAlbum(ctx, qr) }.padding(8.dp))
                } else {
                    Text("付款码没有加载出来，请稍后重试。", color = KColors.InkSoft, fontSize = 14.sp)
                }
                OrderWaiting(ph.order)
            }
            is Phase.AlipayWaiting -> {
                PageTitle("等待支付宝付款 ${ph.order.payAmountText}",
                    if (ph.launched) "已打开支付宝，付款后回到这里。" else "请打开支付宝完成付款。")
                Spacer(Modifier.height(18.dp))
                // checkNow asks the session to check the order right away instead of waiting for
                // its next poll.
                PillButton("我已付款，查一下") { scope.launch { s.checkNow(ctx) } }
                Spacer(Modifier.height(10.dp))
                PillButton("重新打开支付宝", false) { s.openAlipay(ctx, ph.order) }
                OrderWaiting(ph.order)
            }
            is Phase.ClaimForm -> {
                PageTitle("已付款但没到账", "写下付款时间或备注，我们核对后为你开通。")
                Spacer(Modifier.height(18.dp))
                // Because this remember sits inside the ClaimForm branch, the note is dropped when
                // the phase changes, so returning to the form starts empty.
                val note = remember { mutableStateOf("") }
                Field(note.value, { note.value = it.take(200) }, "付款时间、金额或备注（可不填）", null)
                Spacer(Modifier.height(18.dp))
                // While busy, the label changes and taps are ignored, so only one claim is
                // submitted at a time.
                PillButton(if (s.busy) "正在提交…" else "提交核对") { if (!s.busy) scope.launch { s.submitClaim(ctx, note.value) } }
                Spacer(Modifier.height(10.dp))
                PillButton("返回付款", false) { s.backToPaying() }
            }
            is Phase.Success -> {
                // With no grantedUntil the title falls back to a generic line; otherwise it shows
                // the formatted expiry day.
                PageTitle("已开通", ph.order.grantedUntil?.let { fmtDay(it) + " 到期" } ?: "会员已开通")
                Spacer(Modifier.height(24.dp))
                PillButton("完成", true, onPaid)
            }
            is Phase.Claimed -> {
                PageTitle("已提交核对", "核对后会自动开通，一般不超过一个工作日。")
                Spacer(Modifier.height(24.dp))
                PillButton("好的", true, onBack)
            }
            is Phase.Error -> {
                PageTitle("没能完成", ph.message)
                Spacer(Modifier.height(24.dp))
                // backToPlans chooses between reloading plans in place and leaving the screen
                // through onBack.
                if (ph.backToPlans) PillButton("重新选择套餐") { scope.launch { s.loadPlans() } }
                else PillButton("返回", true, onBack)
            }
        }
        // The error text and save hint sit below the phase content, so they show whatever the
        // current phase is.
        s.errorText?.let { Text(it, color = KColors.danger, fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp)) }
        s.saveHint?.let { Text(it, color = KColors.InkSoft, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(40.dp))
    }
}

/** 等待付款：状态、剩余时间，下单两分钟后给「已付款但没到账」入口。 */
@Composable
private fun OrderWaiting(order: PayApi.Order) {
    val s = PaySession
    Spacer(Modifier.height(14.dp))
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text("订单状态：${s.statusLabel(order.status)}", color = KColors.Ink, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.weight(1f))
        // Integer division rounds down: 179 seconds left shows "2 分钟内有效", and anything under 60
        // shows 0.
        Text("${s.secondsLeft(order) / 60} 分钟内有效", color = KColors.Ink3, fontSize = 13.sp)
    }
    if (s.showClaimHint(order)) {
        Text("已付款但没到账？", color = KColors.InkSoft, fontSize = 14.sp,
            modifier = Modifier.clickable { s.openClaim() }.padding(vertical = 10.dp))
    }
}
