package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.glowById
import com.ixdafen.kaikou.glowOptions
import com.ixdafen.kaikou.langOf
import com.ixdafen.kaikou.net.AccountSession
import com.ixdafen.kaikou.net.AccountStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
//  设置 / 引导 / 键盘风格
// ─────────────────────────────────────────────────────────────────────────────

/** 设置主页：反映当前状态 + 权限待办 + 进入各子页 */
@Composable
fun SettingsScreen(
    onBack: (() -> Unit)? = null,
    onGuide: () -> Unit = {},
    onKeyboardStyle: () -> Unit = {},
    onKeyboard: () -> Unit = {},
    onTranslate: () -> Unit = {},
    onLanguages: () -> Unit = {},
    onTone: () -> Unit = {},
    onAccount: () -> Unit = {},
    onVoice: () -> Unit = {},
    onFeedback: () -> Unit = {},
    onDiagnostics: () -> Unit = {},
    onPrivacy: () -> Unit = {},
    onPro: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val prefs = remember { Prefs.get(ctx) }
    // 进入处即拉一次配额/档位，账户区会员行据此显示 Pro/免费版 与到期
    LaunchedEffect(Unit) { ProStore.refresh(ctx) }
    val s = rememberSetupState()

    // "none" means no translation; with no saved value it defaults to "en".
    val tLang = prefs.getString("target_lang", "en") ?: "en"
    val targetName = if (tLang == "none") "不翻译" else langOf(tLang).zh
    var signedIn by remember { mutableStateOf(AccountStore.isSignedIn(ctx)) }
    var email by remember { mutableStateOf(AccountStore.email(ctx)) }
    // The session can only upgrade the state to signed in; it never sets signedIn back to false. A
    // null session email keeps the stored one.
    LaunchedEffect(Unit) {
        AccountSession.hydrate(ctx)
        if (AccountSession.phase is AccountSession.Phase.SignedIn) {
            signedIn = true
            email = AccountSession.email ?: email
        }
    }

    // 权限/启用状态待办
    val todos = buildList {
        if (!s.mic) add("麦克风")
        if (!s.consent) add("在线语音")
        // If the keyboard is not ready, an un-enabled keyboard asks to be enabled first; otherwise
        // it only needs to be the current input method.
        if (!s.keyboardReady) add(if (!s.enabled) "启用键盘" else "设为当前输入法")
    }

    // 键盘配色现状（未保存时取第一个配色）
    val savedId = prefs.getString("glow_id", null)
    val styleName = (savedId?.let { glowById(it).name })
        ?: glowById(glowOptions[0].id).name

    var profileTaps by remember { mutableIntStateOf(0) }
    var debugToast by remember { mutableStateOf<String?>(null) }
    var diagnosing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // toast 显示 2 秒后自动消失
    LaunchedEffect(debugToast) {
        if (debugToast != null) {
            delay(2000)
            debugToast = null
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        // The back row appears only when a back handler is passed; otherwise a taller spacer keeps
        // the title clear of the top.
        if (onBack != null) {
            Spacer(Modifier.height(8.dp))
            BackRow(onBack)
        } else {
            Spacer(Modifier.height(20.dp))
        }
        Text("设置", color = KColors.Ink, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        Text(
            (if (s.keyboardReady) "键盘已就绪" else "键盘还没开启") + " · " +
                (if (tLang == "none") "默认不翻译" else "默认翻译成$targetName"),
            color = KColors.InkSoft, fontSize = 14.sp,
        )
        if (todos.isNotEmpty()) {
            Text(
                "还差：" + todos.joinToString("、") + "（见「语音与权限」）",
                modifier = Modifier.padding(top = 4.dp),
                color = KColors.Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(22.dp))

        // ── 账号与会员 ──
        Text("账号与会员", color = KColors.InkSoft, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 4.dp, bottom = 8.dp))
        Group {
            NavRow(
                "账号",
                if (signedIn) email ?: "" else "未登录",
                if (signedIn) "已登录 · 会员和额度跟着账号" else "登录后可用语音和翻译",
                onAccount,
            )
            RowDivider()
            val quota = ProStore.quota
            val pro = ProStore.isPro(ctx)
            // 免费版每日语音分钟数：有非会员配额时按配额换算，否则 20
            val freeMinutes = quota?.takeIf { !it.pro }?.let { it.limitsAudioSec / 60 } ?: 20
            val proTitle = if (pro) "已开通" else "免费版"
            val proSub = if (pro) {
                // Without proUntil the row shows no expiry date.
                quota?.proUntil?.let { "Kaikou Pro 已开通 · ${fmtDay(it)} 到期" } ?: "Kaikou Pro 已开通"
            } else {
                "免费版：语音每天 $freeMinutes 分钟"
            }
            NavRow("会员", proTitle, proSub, onPro)
        }

        // ── 通用分组 ──
        Text("通用", color = KColors.InkSoft, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 4.dp, top = 28.dp, bottom = 8.dp))
        Group {
            NavRow("键盘", styleName, "配色、按住空格的样子、拼音、振动、剪贴板", onKeyboard)
            RowDivider()
            NavRow("翻译", targetName, "默认语言、常用语言、语气、松手自动翻译", onTranslate)
            RowDivider()
            NavRow("语音与权限", if (todos.isEmpty()) null else "待处理", "启用键盘、麦克风、在线语音、隐私、诊断", onVoice)
        }

        // ── 使用与隐私 ──
        UsagePrivacyGroup(onPrivacy)

        // ── 关于 ──
        Text("关于", color = KColors.InkSoft, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 4.dp, top = 28.dp, bottom = 8.dp))
        Group {
            NavRow("使用指南", null, "再看一遍上手步骤", onGuide)
            RowDivider()
            NavRow("反馈", null, "告诉我们哪里不好用", onFeedback)
            RowDivider()
            NavRow(
                "版本",
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName,
                "连点 7 次打开诊断",
                {
                    // Taps keep counting across clicks and reset only when the seventh is reached.
                    // The diagnosing flag blocks a second launch until onDiagnostics returns.
                    profileTaps++
                    if (profileTaps >= 7 && !diagnosing) {
                        profileTaps = 0
                        diagnosing = true
                        scope.launch {
                            debugToast = "已打开诊断"
                            onDiagnostics()
                            diagnosing = false
                        }
                    }
                },
            )
        }

        if (debugToast != null) {
            Spacer(Modifier.height(16.dp))
            // Delegated state can't be smart-cast, so the null check above is followed by !! here.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { GlassToast(debugToast!!) }
        }
        Spacer(Modifier.height(110.dp))
    }
}
