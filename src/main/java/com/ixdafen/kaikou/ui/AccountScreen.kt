/*
 * Renders the account page as a scrolling column whose middle section follows
 * AccountSession.phase: an email form while signed out, a six-digit code form once a code is sent,
 * and membership, sign-out and account-deletion entries once signed in. AccountScreen reads
 * session fields such as busy, errorText and resendAfterMs directly and hands the actual work to
 * suspend helpers launched in one remembered coroutine scope. The email and code text live in
 * State holders, so those helpers can clear them. FieldBox, PrimaryBtn and fmtDay are the local
 * building blocks for inputs, the main button and the expiry label.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.net.AccountApi
import com.ixdafen.kaikou.net.AccountSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AccountScreen(
    onBack: () -> Unit,
    onPay: () -> Unit = {}
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val s = AccountSession

    // Keyed on Unit, so this runs once each time the screen enters composition; hydrate finishes
    // before loadProfile starts because both run in sequence in one coroutine.
    LaunchedEffect(Unit) { s.hydrate(ctx); s.loadProfile(ctx) }

    // The raw State objects are kept next to the delegated vars because the send, verify, sign-out
    // and delete helpers take the holders themselves rather than their current values.
    val emailState = remember { mutableStateOf("") }
    val codeState = remember { mutableStateOf("") }
    val showLogoutState = remember { mutableStateOf(false) }
    var email by emailState
    var code by codeState
    var showLogout by showLogoutState
    var confirmDelete by remember { mutableStateOf(false) }

    // 重发验证码倒计时：每秒滴答一次，重读 resendLeftSec()。
    var tick by remember { mutableIntStateOf(0) }
    // This loop has no exit; it ends only when the screen leaves composition and the effect's
    // coroutine is cancelled.
    LaunchedEffect(Unit) { while (true) { delay(1000); tick++ } }
    // The value is recomputed when tick changes each second or when resendAfterMs changes. For
    // example, a result of 42 shows "42 秒后可重发", and any value of 0 or below enables the resend
    // link.
    val resendLeft = remember(tick, s.resendAfterMs) { s.resendLeftSec() }

    val digitFocus = remember { FocusRequester() }
    // 配额：登录状态下读取，未登录则清空。
    var quota by remember { mutableStateOf<AccountApi.Quota?>(null) }
    // The effect restarts on every phase change. Leaving SignedIn clears quota, and a failed quota
    // call becomes null through runCatching, so the membership row then shows the free tier.
    LaunchedEffect(s.phase) {
        quota = if (s.phase is AccountSession.Phase.SignedIn) {
            runCatching { AccountApi.quota(ctx) }.getOrNull()
        } else null
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(8.dp))
        BackRow(onBack)
        Spacer(Modifier.height(12.dp))

        when (val ph = s.phase) {
            // ===== 未登录：输入邮箱 → 收验证码 =====
            is AccountSession.Phase.SignedOut -> {
                PageTitle("登录开口", "语音和翻译需要先登录。拼音可继续离线使用。\n会员和额度跟着账号走，换手机登录同一个邮箱就能继续用。")
                Spacer(Modifier.height(24.dp))
                // Input is trimmed on every change. The keyboard Done action checks the same
                // conditions as the button, an "@" in the email and not busy, before it sends.
                FieldBox(
                    value = email, onValueChange = { email = it.trim() },
                    placeholder = "你的邮箱",
                    keyboardType = KeyboardType.Email,
                    imeAction = ImeAction.Done,
                    onDone = { if (email.contains("@") && !s.busy) scope.launch { sendCodeFromEmail(s, ctx, emailState) } }
                )
                Spacer(Modifier.height(14.dp))
                // The button's label and enabled state both come from s.busy, so while a request
                // is running it shows the sending text and cannot be tapped.
                val sendLabel = if (s.busy) "正在发送…" else "发送验证码"
                val sendEnabled = !s.busy && email.contains("@")
                PrimaryBtn(sendLabel, sendEnabled) { scope.launch { sendCodeFromEmail(s, ctx, emailState) } }
                Text("我们只用邮箱给你发登录验证码，不会发广告。",
                    color = KColors.InkSoft, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
            }

            // ===== 已发码：输入 6 位数字 =====
            is AccountSession.Phase.CodeSent -> {
                PageTitle("输入验证码", "已发送到 ${ph.email}，10 分钟内有效。")
                Spacer(Modifier.height(24.dp))
                // This runs when the code branch enters composition. runCatching absorbs the
                // exception that requestFocus can throw if the requester is not attached to a
                // field.
                LaunchedEffect(Unit) { runCatching { digitFocus.requestFocus() } }
                FieldBox(
                    value = code,
                    onValueChange = { v ->
                        code = v.filter { it.isDigit() }.take(6)
                        // 手机 autofill 一次性填整串：digits 一到 6 位就自动验码登录（不用再点）。
                        if (code.length == 6 && !s.busy) scope.launch { verifyCode(s, ctx, codeState) }
                    },
                    placeholder = "6 位数字",
                    keyboardType = KeyboardType.Number,
                    imeAction = ImeAction.Done,
                    onDone = { if (code.length == 6 && !s.busy) scope.launch { verifyCode(s, ctx, codeState) } },
                    requester = digitFocus,
                    large = true
                )
                Spacer(Modifier.height(14.dp))
                val loginLabel = if (s.busy) "正在登录…" else "登录"
                val loginEnabled = !s.busy && code.length == 6
                PrimaryBtn(loginLabel, loginEnabled) { scope.launch { verifyCode(s, ctx, codeState) } }
                Row(Modifier.fillMaxWidth().padding(top = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The typed code is cleared before returning to the email step, so an old code
                    // does not appear if a code form is shown again.
                    Text("换个邮箱",
                        modifier = Modifier.clickable { code = ""; s.backToEmail(ctx) }.padding(4.dp),
                        color = KColors.InkSoft, fontSize = 14.sp)
                    Spacer(Modifier.weight(1f))
                    // 重发冷却：同邮箱刚发过 → 倒计时，到点才能点。
                    val resendLabel = if (resendLeft > 0) "${resendLeft} 秒后可重发" else "重新发送"
                    // Resend needs both the countdown to reach zero and no request in flight. The
                    // click passes the current CodeSent phase, ph, to the helper.
                    val resendEnabled = resendLeft <= 0 && !s.busy
                    Text(resendLabel,
                        modifier = Modifier.clickable(enabled = resendEnabled) {
                            scope.launch { sendCodeForPhase(s, ctx, ph) }
                        }.padding(4.dp),
                        color = if (resendEnabled) KColors.InkSoft else KColors.InkSoft.copy(alpha = 0.5f),
                        fontSize = 14.sp)
                }
            }

            // ===== 已登录 =====
            is AccountSession.Phase.SignedIn -> {
                PageTitle("已登录", s.email ?: "")
                Spacer(Modifier.height(22.dp))
                // 到期标签取配额里的 proUntil，未取到则不显示。
                val q = quota
                val isPro = q?.pro == true
                // When pro is true but proUntil is null, sub is null rather than the default text.
                // A proUntil of 86400 gives "1970-01-02 到期" when the device time zone is UTC.
                val sub = if (isPro) q?.proUntil?.let { fmtDay(it) + " 到期" } else "会员和额度跟着账号走"
                Group {
                    NavRow("会员", if (isPro) "已开通" else "免费版", sub, onPay)
                }
                Spacer(Modifier.height(28.dp))
                Group {
                    SignOutText(showLogoutState)
                }
                // 退出登录与「本机数据是另一回事」——退出仅清账号会话，本机词库/设置不动。
                Text("退出登录不会删除本机数据。", color = KColors.InkSoft,
                    fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 8.dp))

                Spacer(Modifier.height(40.dp))
                // 注销账号：永久删服务器上的账号与同步数据，本机保留。
                Text("危险操作", color = KColors.InkSoft, fontSize = 13.sp,
                    fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
                Group {
                    Text("注销账号",
                        modifier = Modifier.fillMaxWidth().clickable { confirmDelete = true }
                            .padding(horizontal = 18.dp, vertical = 14.dp),
                        color = Color(0xFFC0453A), fontSize = 16.sp)
                }
                Text("注销会永久删除服务器上的账号和同步数据，本机词库和设置保留。",
                    color = KColors.InkSoft, fontSize = 12.sp, modifier = Modifier.padding(start = 4.dp, top = 8.dp))
            }
        }

        // The error line sits outside the phase branches, so any errorText is shown under
        // whichever form is active.
        s.errorText?.let {
            Text(it, color = Color(0xFFC0453A), fontSize = 14.sp, modifier = Modifier.padding(top = 12.dp))
        }
        Spacer(Modifier.height(40.dp))
    }

    // The dialogs are drawn outside the scrolling Column. Confirming closes the dialog first and
    // then launches the sign-out helper with both field holders so it can reset them.
    if (showLogout) {
        GlassConfirmDialog(
            "退出登录？",
            "本机的词库和设置都会保留。",
            "退出登录",
            onConfirm = { showLogout = false; scope.launch { signOutAndClear(s, ctx, codeState, emailState) } },
            onDismiss = { showLogout = false }
        )
    }
    // Same pattern as sign-out. The danger flag is passed only to this dialog.
    if (confirmDelete) {
        GlassConfirmDialog(
            "永久注销账号？",
            "服务器上的账号和同步数据会立即删除，无法恢复。本机词库和设置保留。",
            "注销账号",
            onConfirm = { confirmDelete = false; scope.launch { deleteAccountAndClear(s, ctx, codeState, emailState) } },
            onDismiss = { confirmDelete = false },
            danger = true
        )
    }
}

/** 统一输入框：大字号给验证码，普通字号给邮箱。 */
@Composable
private fun FieldBox(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    keyboardType: KeyboardType,
    imeAction: ImeAction,
    onDone: () -> Unit,
    requester: FocusRequester? = null,
    large: Boolean = false
) {
    // The placeholder and the text field sit together in a TopStart Box, so the placeholder shows
    // through the empty field and disappears once value has any character.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(KColors.paper)
            .border(1.dp, KColors.line, RoundedCornerShape(12.dp))
            .padding(14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // The placeholder and the typed text share one font size, so the placeholder lines up with
        // where input begins in both the large and normal modes.
        val fs = if (large) 22.sp else 16.sp
        val fw = if (large) FontWeight.Medium else FontWeight.Normal
        if (value.isEmpty()) {
            Text(placeholder, color = KColors.InkSoft.copy(alpha = 0.55f), fontSize = fs)
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .fillMaxWidth()
                .then(if (requester != null) Modifier.focusRequester(requester) else Modifier),
            textStyle = TextStyle(color = KColors.Ink, fontSize = fs, fontWeight = fw),
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
            keyboardActions = KeyboardActions(onDone = { onDone() }),
            singleLine = true,
            cursorBrush = SolidColor(KColors.Clay)
        )
    }
}

@Composable
private fun PrimaryBtn(label: String, enabled: Boolean, onClick: () -> Unit) {
    // RoundedCornerShape(50) rounds the corners by half the height, giving a pill shape. When
    // enabled is false, the clickable ignores taps and the muted colours are used.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(50))
            .background(if (enabled) Color(0xFF1C1C1E) else Color(0xFFD9D9DE))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 15.dp),
        contentAlignment = Alignment.Center
    ) {
        Text(label, color = if (enabled) Color.White else Color(0xFF6E6E73), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** epoch 秒 → "yyyy-MM-dd"（会员到期日展示用）。 */
internal fun fmtDay(epochSec: Long): String =
    SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(epochSec * 1000))
