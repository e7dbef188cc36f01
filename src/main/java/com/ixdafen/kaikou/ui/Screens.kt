/*
 * Shared Compose pieces and three screens for a voice keyboard app: title, card and row helpers, a
 * once-a-second probe of keyboard setup state, the settings home, a keyboard glow colour picker,
 * and the home screen. rememberSetupState reads the system input-method settings, the microphone
 * permission and the consent flag. SettingsScreen and HomeScreen read that state to choose their
 * to-do labels and setup rows. GlowPicker writes each tap straight to Prefs and builds its preview
 * from the same local state. HomeScreen holds the history list in one state object that is
 * refreshed by polling, after retention changes and by the long-press menu, and groups the newest
 * 200 records by day.
 */
package com.ixdafen.kaikou.ui

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ixdafen.kaikou.net.Consent
import java.util.Calendar
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.ui.Alignment
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import android.content.Context
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.glowById
import com.ixdafen.kaikou.glowOptions
import com.ixdafen.kaikou.langOf
import com.ixdafen.kaikou.net.AccountSession
import com.ixdafen.kaikou.net.AccountStore
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.core.content.pm.PackageInfoCompat
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.lerp
import com.ixdafen.kaikou.glowCustom
import com.ixdafen.kaikou.glowSwatches
import com.ixdafen.kaikou.GLOW_DEFAULT_CUSTOM_END
import com.ixdafen.kaikou.GLOW_DEFAULT_CUSTOM_START
import android.content.ClipData
import android.content.Intent
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import com.ixdafen.kaikou.HistRec
import com.ixdafen.kaikou.History
import kotlin.math.roundToInt

/**
 * Used both to clip and to draw the border of KCard and of the glow preview, so changing it
 * reshapes both.
 */
val Card = RoundedCornerShape(18.dp)

/**
 * When subtitle is null, the 6dp spacer is skipped as well, so nothing is left under the title.
 */
@Composable
fun PageTitle(text: String, subtitle: String? = null) {
    Text(
        text,
        color = KColors.Ink,
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold
    )
    if (subtitle != null) {
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = KColors.InkSoft, fontSize = 15.sp, lineHeight = 22.sp)
    }
}

/**
 * Adds 26dp above and 8dp below itself, so call sites need no extra spacing around a section
 * heading.
 */
@Composable
fun SectionTitle(text: String, subtitle: String? = null) {
    Spacer(Modifier.height(26.dp))
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp),
        color = KColors.InkSoft,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
    if (subtitle != null) {
        Spacer(Modifier.height(3.dp))
        Text(
            subtitle,
            modifier = Modifier.padding(start = 4.dp),
            color = KColors.Ink3,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
    }
    Spacer(Modifier.height(8.dp))
}

/**
 * clip comes before clickable so the ripple follows the pill shape, and padding comes after it so
 * the padded area is also tappable.
 */
@Composable
fun BackRow(onBack: () -> Unit) {
    Text(
        "‹  返回",
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onBack)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        color = KColors.InkSoft,
        fontSize = 15.sp
    )
}

/**
 * Every second the effect bumps tick, and reading tick.intValue here subscribes this composable to
 * it. Each bump therefore recomposes and rebuilds the state through remember(now), so changes made
 * in system settings show up without a restart.
 */
@Composable
fun rememberSetupState(): SetupState {
    val context = LocalContext.current
    // 每秒重查一次系统状态：从系统设置返回后无需重开 App 即可刷新
    val tick = remember { mutableIntStateOf(0) }
    // The loop lives as long as the caller stays in composition and is cancelled when it leaves.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            tick.intValue = tick.intValue + 1
        }
    }
    // If the service lookup returns null, the enabled check below falls through to false.
    val imm = context.getSystemService(InputMethodManager::class.java)
    val now = tick.intValue
    // Keyed on the tick, so all four checks run again once per second. enabled means some enabled
    // input method has this package's name. current means the default input method string begins
    // with this package name.
    return remember(now) {
        SetupState(
            enabled = imm?.enabledInputMethodList?.any { it.packageName == context.packageName } == true,
            current = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD
            )?.startsWith(context.packageName) == true,
            mic = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED,
            consent = Consent.granted(context)
        )
    }
}

/**
 * Maps the local hour to a greeting. For example, 14:30 gives hour 14, which falls in the
 * afternoon bucket. Hours 23 and 0 to 4 reach the else branch.
 */
private fun greeting(): String {
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    return when (h) {
        in 5..10 -> "早上好"
        in 11..13 -> "中午好"
        in 14..17 -> "下午好"
        in 18..22 -> "晚上好"
        else -> "夜深了"
    }
}

/**
 * This is a RowScope extension so weight(1f) can be applied. Three stats in one row each get a
 * third of the width.
 */
@Composable
private fun RowScope.HomeStat(
    value: String,
    label: String,
    note: String
) {
    Column(Modifier.weight(1f)) {
        // The number and its unit are bottom-aligned, and the 4dp bottom padding lifts the small
        // label toward the larger number's baseline.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                value,
                color = KColors.Ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.width(3.dp))
            Text(
                label,
                color = KColors.InkSoft,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            note,
            color = KColors.InkSoft,
            fontSize = 12.sp
        )
    }
}

/**
 * clip precedes background so the fill is rounded, the border reuses the same shape, and padding
 * comes last so content sits 18dp inside the border.
 */
@Composable
fun KCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Card)
            .background(KColors.paper)
            .border(0.5.dp, KColors.line, Card)
            .padding(18.dp),
        content = content
    )
}

/**
 * The row is tappable only when action is non-null, so completed rows (action null) ignore taps.
 * ok fills the circle, shows the check mark and softens the title colour.
 */
@Composable
fun SetupRow(ok: Boolean, title: String, sub: String, action: String?, onAction: () -> Unit) {
    Row(modifier = Modifier.fillMaxWidth().clickable(enabled = action != null, onClick = onAction), verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier.padding(top = 1.dp).size(18.dp).clip(CircleShape)
                .background(if (ok) KColors.Ink else Color.Transparent)
                .border(1.5.dp, if (ok) KColors.Ink else KColors.Ink3, CircleShape),
            contentAlignment = Alignment.Center
        ) { if (ok) Text("✓", color = KColors.cream, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = if (ok) KColors.InkSoft else KColors.Ink, fontSize = 15.sp)
            Spacer(Modifier.height(2.dp))
            Text(sub, color = KColors.Ink3, fontSize = 12.sp, lineHeight = 17.sp)
        }
        if (action != null) {
            Spacer(Modifier.width(8.dp))
            Text(action, color = KColors.Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
fun Footer(text: String) {
    Text(text, modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp), color = KColors.Ink3, fontSize = 12.sp, lineHeight = 17.sp)
}

// ─────────────────────────────────────────────────────────────────────────────
//  设置 / 引导 / 键盘风格
// ─────────────────────────────────────────────────────────────────────────────

/** 设置主页：反映当前状态 + 权限待办 + 进入各子页 */
@Composable
fun SettingsScreen(
    onBack: (() -> Unit)? = null,
    onOnboard: () -> Unit = {},
    onLicenses: () -> Unit = {},
    onKeyboardSettings: () -> Unit = {},
    onTranslation: () -> Unit = {},
    onConsent: () -> Unit = {},
    onNames: () -> Unit = {},
    onAccount: () -> Unit = {},
    onVoice: () -> Unit = {},
    onTermsDetails: () -> Unit = {},
    onDiagnostics: () -> Unit = {},
    onUsage: () -> Unit = {},
    onPlan: () -> Unit = {},
) {
    // Values read once per composition. Only the account fields and the toast are observable state
    // here.
    val ctx = LocalContext.current
    val prefs = remember { Prefs.get(ctx) }
    // 进入处即拉一次配额/档位，账户区会员行据此显示 Pro/免费版 与到期
    LaunchedEffect(Unit) { ProStore.refresh(ctx) }
    val s = rememberSetupState()

    // The target language defaults to "en", and "none" means no translation. With "none", both the
    // header and the translation row show the no-translation wording instead of a language name.
    val tLang = prefs.getString("target_lang", "en") ?: "en"
    val targetName = if (tLang == "none") "不翻译" else langOf(tLang).zh
    // The first frame shows the locally stored account values. The effect below only ever switches
    // them to signed-in, and it keeps the old email when the session has none.
    var signedIn by remember { mutableStateOf(AccountStore.isSignedIn(ctx)) }
    var email by remember { mutableStateOf(AccountStore.email(ctx)) }
    LaunchedEffect(Unit) {
        AccountSession.hydrate(ctx)
        if (AccountSession.phase is AccountSession.Phase.SignedIn) {
            signedIn = true
            email = AccountSession.email ?: email
        }
    }

    // 权限/启用状态待办
    val todos = buildList {
        // The order of the to-do items is microphone, online voice, then keyboard. They are joined
        // with 、 in the header line.
        if (!s.mic) add("麦克风")
        if (!s.consent) add("在线语音")
        // A keyboard that is not enabled asks to be enabled. An enabled one that is not the
        // current keyboard asks to be set as current.
        if (!s.keyboardReady) add(if (!s.enabled) "启用键盘" else "设为当前输入法")
    }

    // 键盘配色现状（未保存时取第一个配色）
    val savedId = prefs.getString("glow_id", null)
    val styleName = (savedId?.let { glowById(it).name })
        ?: glowById(glowOptions[0].id).name

    // These three states are handed to SettingsAboutGroup, which updates them. This screen only
    // renders the toast.
    val versionTaps = remember { mutableIntStateOf(0) }
    val toast = remember { mutableStateOf("") }
    val checkingUpdate = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // toast 显示 2 秒后自动消失
    LaunchedEffect(toast.value) {
        if (toast.value.isNotEmpty()) {
            delay(2000)
            toast.value = ""
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp)
    ) {
        // The top gap is smaller when a back row takes up the space.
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
        // The to-do line appears only when something is missing.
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
            // A signed-in account with a null email shows an empty value.
            NavRow(
                "账号",
                if (signedIn) email ?: "" else "未登录",
                if (signedIn) "已登录 · 会员和额度跟着账号" else "登录后可用语音和翻译",
                onAccount,
            )
            RowDivider()
            // quota may still be null before the refresh completes. In that case the free-minute
            // count falls back to the default, and the Pro subtitle omits the expiry date.
            val quota = ProStore.quota
            val pro = ProStore.isPro(ctx)
            // 免费版每日语音分钟数：有非会员配额时按配额换算，否则 20
            val freeMinutes = quota?.takeIf { !it.pro }?.let { it.limitsAudioSec / 60 } ?: PlanDefaults.FREE_AUDIO_MIN
            val proTitle = if (pro) "已开通" else "免费版"
            val proSub = if (pro) {
                // The expiry is appended only when the quota carries proUntil.
                quota?.proUntil?.let { "Kaikou Pro 已开通 · ${fmtDay(it)} 到期" } ?: "Kaikou Pro 已开通"
            } else {
                "免费版：语音每天 $freeMinutes 分钟"
            }
            NavRow("会员", proTitle, proSub, onPlan)
        }

        // ── 通用分组 ──
        Text("通用", color = KColors.InkSoft, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 4.dp, top = 28.dp, bottom = 8.dp))
        Group {
            NavRow("键盘", styleName, "配色、按住空格的样子、拼音、振动、剪贴板", onKeyboardSettings)
            RowDivider()
            NavRow("翻译", targetName, "默认语言、常用语言、语气、松手自动翻译", onTranslation)
            RowDivider()
            // The value is null when nothing is pending, and "待处理" (pending) otherwise.
            NavRow("语音与权限", if (todos.isEmpty()) null else "待处理", "启用键盘、麦克风、在线语音、隐私、诊断", onVoice)
        }

        // ── 使用与隐私 ──
        UsagePrivacyGroup(onUsage)

        // ── 关于 ──
        Text("关于", color = KColors.InkSoft, fontSize = 13.sp, fontWeight = FontWeight.Medium, modifier = Modifier.padding(start = 4.dp, top = 28.dp, bottom = 8.dp))
        // SettingsAboutGroup returns a composable lambda, which is invoked here with Group's
        // receiver passed as this.
        Group { SettingsAboutGroup(ctx, scope, onTermsDetails, onOnboard, onLicenses, versionTaps, toast, checkingUpdate, onDiagnostics)(this) }

        // The toast is part of the scrolling column, placed below the About group, not an overlay.
        if (toast.value.isNotEmpty()) {
            Spacer(Modifier.height(16.dp))
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { GlassToast(toast.value) }
        }
        Spacer(Modifier.height(110.dp))
    }
}

/**
 * Formats the version as name（code）, for example 1.2.0（42）. PackageInfoCompat reads the long
 * version code. Any exception yields "-".
 */
fun appVersion(ctx: Context) = runCatching {
    val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    "${p.versionName}（${PackageInfoCompat.getLongVersionCode(p)}）"
}.getOrDefault("-")

/**
 * Returns only the version name. A null name or any failure gives "-".
 */
fun userFacingVersion(ctx: Context) =
    runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "-" }.getOrDefault("-")

@Composable
fun InfoRow(title: String, value: String) {
    // The title takes all the remaining width, which pushes the value to the end of the row.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(title, Modifier.weight(1f), color = KColors.Ink, fontSize = 16.sp)
        Text(value, color = KColors.InkSoft, fontSize = 14.sp)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GlowPicker() {
    // The selection lives in local state, and each tap writes Prefs at once with apply(). isCustom
    // starts from whether the stored id is "custom", and the glow_custom flag is written to match
    // it on every change.
    val ctx = LocalContext.current
    val sp = remember { Prefs.get(ctx) }
    var sId by remember { mutableStateOf(sp.getString("glow_id", null) ?: glowOptions[0].id) }
    var cStart by remember { mutableStateOf(sp.getLong("glow_start", GLOW_DEFAULT_CUSTOM_START)) }
    var cEnd by remember { mutableStateOf(sp.getLong("glow_end", GLOW_DEFAULT_CUSTOM_END)) }
    var isCustom by remember { mutableStateOf(sId == "custom") }

    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp)) {
        Text("纯色", color = KColors.InkSoft, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            glowOptions.filter { it.isSolid }.forEach { op ->
                val sel = !isCustom && sId == op.id
                // The outer 44dp circle carries a 2dp ring only when selected. The 5dp padding and
                // the second clip draw a 34dp swatch inset within the ring. A tap leaves custom
                // mode and stores this option's id.
                val mod = Modifier.size(44.dp).clip(CircleShape).border(2.dp, if (sel) KColors.Ink else Color.Transparent, CircleShape).padding(5.dp).clip(CircleShape).background(Color(op.start)).clickable { isCustom = false; sId = op.id; sp.edit().putString("glow_id", op.id).putBoolean("glow_custom", false).apply() }
                Box(mod)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("渐变", color = KColors.InkSoft, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            glowOptions.filter { !it.isSolid }.forEach { op ->
                val sel = !isCustom && sId == op.id
                // Same layout as the solid swatches, but filled with a gradient from the option's
                // start colour to its end colour.
                val mod = Modifier.size(44.dp).clip(CircleShape).border(2.dp, if (sel) KColors.Ink else Color.Transparent, CircleShape).padding(5.dp).clip(CircleShape).background(Brush.linearGradient(listOf(Color(op.start), Color(op.end)))).clickable { isCustom = false; sId = op.id; sp.edit().putString("glow_id", op.id).putBoolean("glow_custom", false).apply() }
                Box(mod)
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("自定义渐变", Modifier.weight(1f), color = KColors.Ink, fontSize = 16.sp)
            // Turning the switch on stores the current start and end colours, so Prefs matches the
            // preview even if no swatch is tapped. Turning it off resets to the first option
            // rather than the preset chosen before.
            Switch(checked = isCustom, onCheckedChange = { v ->
                isCustom = v
                if (v) { sId = "custom"; sp.edit().putString("glow_id", "custom").putLong("glow_start", cStart).putLong("glow_end", cEnd).putBoolean("glow_custom", true).apply() }
                else { sId = glowOptions[0].id; sp.edit().putString("glow_id", sId).putBoolean("glow_custom", false).apply() }
            }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = KColors.switchOn, checkedBorderColor = KColors.switchOn, uncheckedThumbColor = Color.White, uncheckedTrackColor = KColors.line, uncheckedBorderColor = KColors.line))
        }

        if (isCustom) {
            Spacer(Modifier.height(8.dp))
            Text("起点", color = KColors.InkSoft, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                glowSwatches.forEach { (argb, _) ->
                    val sel = cStart == argb
                    // Selection is exact ARGB equality, so a stored start colour missing from
                    // glowSwatches rings no swatch. The tap keeps glow_id as "custom", which the
                    // switch already wrote.
                    Box(Modifier.size(44.dp).clip(CircleShape).border(2.dp, if (sel) KColors.Ink else Color.Transparent, CircleShape).padding(5.dp).clip(CircleShape).background(Color(argb)).clickable { cStart = argb; sp.edit().putLong("glow_start", argb).putBoolean("glow_custom", true).apply() })
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("终点", color = KColors.InkSoft, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                glowSwatches.forEach { (argb, _) ->
                    val sel = cEnd == argb
                    // Mirrors the start row for the end colour and writes glow_end.
                    Box(Modifier.size(44.dp).clip(CircleShape).border(2.dp, if (sel) KColors.Ink else Color.Transparent, CircleShape).padding(5.dp).clip(CircleShape).background(Color(argb)).clickable { cEnd = argb; sp.edit().putLong("glow_end", argb).putBoolean("glow_custom", true).apply() })
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // This is the option actually in effect: built from cStart and cEnd in custom mode, or
        // looked up by id otherwise. Both the caption and the preview read it.
        val sel = if (isCustom) glowCustom(cStart, cEnd) else glowById(sId)
        // The default suffix is added when the effective id equals the first option's id.
        Text((sel.name + if (sel.id == glowOptions[0].id) "（默认）" else ""), color = KColors.InkSoft, fontSize = 12.sp)

        // 预览卡片
        Spacer(Modifier.height(16.dp))
        val glowColor = Color(sel.start)
        Box(Modifier.fillMaxWidth().clip(Card).background(KColors.kbBg).padding(horizontal = 40.dp, vertical = 22.dp), contentAlignment = Alignment.Center) {
            val shp = RoundedCornerShape(8.5.dp)
            // btnC is the glow colour moved 14% toward white. border is btnC moved another 45%
            // toward white, used as a radial highlight centred at pixel (220, 70) that fades out
            // over 260px. Solid options fill with btnC, while gradients use their raw start and
            // end colours. The shadow is tinted with the start colour.
            val btnC = lerp(glowColor, Color.White, 0.14f)
            val border = lerp(btnC, Color.White, 0.45f)
            val shadow = Modifier.fillMaxWidth().height(45.dp).shadow(10.dp, shp, ambientColor = glowColor, spotColor = glowColor).clip(shp).let { if (sel.isSolid) it.background(btnC) else it.background(Brush.horizontalGradient(listOf(Color(sel.start), Color(sel.end)))) }.background(Brush.radialGradient(colors = listOf(border, Color.Transparent), center = Offset(220f, 70f), radius = 260f))
            Box(shadow, contentAlignment = Alignment.Center) {
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Four white bars 6, 12, 10 and 6dp tall stand in for a waveform on the
                    // preview key.
                    listOf(6, 12, 10, 6).forEach { h -> Box(Modifier.size(2.dp, h.dp).clip(RoundedCornerShape(1.dp)).background(Color.White.copy(alpha = 0.85f))) }
                }
            }
        }
    }
}

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
fun HomeScreen(
    onOnboard: () -> Unit, onTry: () -> Unit,
    onVoice: () -> Unit = {}, onConsent: () -> Unit = {},
    onPlan: () -> Unit = {},
    onAccountMenu: () -> Unit = {},
) {
    // The first-composition refresh passes true, and each ON_RESUME refresh passes false.
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        ProStore.refresh(ctx, true)
    }
    androidx.lifecycle.compose.LifecycleEventEffect(
        androidx.lifecycle.Lifecycle.Event.ON_RESUME,
    ) { scope.launch { ProStore.refresh(ctx, false) } }
    val state = rememberSetupState()
    val imm = ctx.getSystemService(android.view.inputmethod.InputMethodManager::class.java)
    // The raw state is kept alongside the delegate so the long-press menu can replace the list
    // itself.
    val itemsState = remember { mutableStateOf(History.list(ctx)) }
    var items by itemsState
    val onboardStep = Prefs.get(ctx).getInt("onboard_step", 0)
    // After onboarding has reached step 4, an unfinished setup changes the card heading. For
    // example, step 4 with the microphone still denied shows the "a few steps left" title.
    val onboardLeftOpen = onboardStep >= 4 && !state.allDone
    // Every 3 seconds the list is re-read. items is replaced only when the size or the last record
    // differs under !=, so otherwise the same list is kept and the screen is not recomposed.
    LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(3000)
            val cur = History.list(ctx)
            if (cur.size != items.size || cur.lastOrNull() != items.lastOrNull()) items = cur
        }
    }
    // Recomputed on each composition from the current items.
    val stats = History.stats(items)
    val textOn = History.textOn(ctx)
    // When the target is "none", the prompt text still names English.
    val tgtZh = run {
        val code = Prefs.get(ctx).getString("target_lang", "en") ?: "en"
        if (code == "none") "英语" else langOf(code).zh
    }
    val copiedState = remember { mutableStateOf<Long?>(null) }
    var copiedId by copiedState
    // The copied marker clears after 1.5s. Copying a different record changes the key and restarts
    // the timer, while copying the same record again does not.
    LaunchedEffect(copiedId) { if (copiedId != null) { kotlinx.coroutines.delay(1500); copiedId = null } }
    val clipboard = ctx.getSystemService(android.content.ClipboardManager::class.java)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                // Formatted in the Chinese locale on each composition, so the weekday appears in
                // Chinese.
                val today = java.text.SimpleDateFormat("M月d日 EEEE", java.util.Locale.CHINA)
                    .format(java.util.Date())
                Text(today, fontSize = 13.sp, color = KColors.InkSoft)
                Spacer(Modifier.height(6.dp))
                Text(greeting(), fontSize = 32.sp,
                    fontWeight = FontWeight.Bold, color = KColors.Ink)
            }
            // The upgrade pill is shown only to non-Pro users.
            if (!ProStore.isPro(ctx)) UpgradePill(onPlan)
        }
        Spacer(Modifier.height(18.dp))

        // 引导走到第 4 步以后仍没设置完，标题改成「还差几步」
        if (!state.allDone) {
        // The setup card and the 14dp spacer after it both sit inside the allDone check, so the
        // gap disappears along with the card.
        KCard {
            Text(if (onboardLeftOpen) "还差几步就设置好了" else "开始之前",
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = KColors.Ink)
            Spacer(Modifier.height(14.dp))
            SetupRow(state.enabled, "启用开口键盘",
                if (state.enabled) "已启用"
                else "系统设置 → 屏幕键盘 / 管理键盘 → 打开「开口」",
                if (state.enabled) null else "去开启") {
                // FLAG_ACTIVITY_NEW_TASK is added and the system input-method settings screen is
                // opened.
                ctx.startActivity(Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            Spacer(Modifier.height(14.dp))
            SetupRow(state.current, "设为当前输入法",
                if (state.current) "已在使用开口" else "在输入法列表里选「开口」，之后在任意输入框都能按住空格说话",
                if (state.current) null else "去切换") {
                // A null input method manager makes the tap do nothing.
                imm?.showInputMethodPicker() }
            Spacer(Modifier.height(14.dp))
            SetupRow(state.mic, "允许麦克风",
                if (state.mic) "已允许" else "按住空格说话要用麦克风，只在按住时开启",
                if (state.mic) null else "去允许", onVoice)
            // The consent row appears only while consent is missing, so it is always shown
            // unchecked with an action.
            if (!state.consent) {
                Spacer(Modifier.height(14.dp))
                SetupRow(false, "开启在线语音与翻译",
                    "同意数据说明后才能按住说话和翻译；不同意也能用拼音", "去开启", onConsent)
            }
        }
            Spacer(Modifier.height(14.dp))
        }

        // ── 第 2 张：价值证据卡 ──────────────────────────────────────
        // 说过 0 次 → CTA「说出你的第一句」跳试输页；> 0 → 统计 + 连续天数
        if (stats.sessions == 0) {
            KCard {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(36.dp).clip(CircleShape)
                        .background(KColors.accentSoft), contentAlignment = Alignment.Center) {
                        // 小声波图标
                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp),
                            verticalAlignment = Alignment.CenterVertically) {
                            listOf(6, 12, 16, 10, 6).forEach { h ->
                                Box(Modifier.size(2.dp, h.dp).clip(RoundedCornerShape(1.dp))
                                    .background(KColors.Ink))
                            }
                        }
                    }
                    Spacer(Modifier.width(10.dp))
                    Text("说出你的第一句", fontSize = 19.sp,
                        fontWeight = FontWeight.SemiBold, color = KColors.Ink)
                }
                Spacer(Modifier.height(12.dp))
                Text("打开微信、WhatsApp 或邮件，切到开口键盘，按住空格说一句中文，松手就是一句地道的$tgtZh。",
                    fontSize = 14.sp, color = KColors.InkSoft, lineHeight = 21.sp)
                Spacer(Modifier.height(12.dp))
                Text("在这里试一试 ›", fontSize = 14.sp, fontWeight = FontWeight.Medium,
                    color = KColors.Ink,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onTry)
                        .padding(vertical = 4.dp))
                Spacer(Modifier.height(8.dp))
                Text("说过的话、省下的时间会出现在这里，只存在本机。",
                    fontSize = 12.sp, color = KColors.Ink3)
            }
        } else {
            KCard {
                Row(verticalAlignment = Alignment.Top) {
                    HomeStat(stats.chars.toString(), "字", "说了 ${stats.sessions} 次")
                    val saved = stats.savedMin
                    // Sixty minutes or more are shown in hours with one decimal place: 95 minutes
                    // gives 1.6. Below that the minutes are rounded: 12.4 gives 12.
                    if (saved >= 60) {
                        val savedH = String.format("%.1f", saved / 60.0)
                        HomeStat(savedH, "小时", "约省下")
                    } else {
                        HomeStat(saved.roundToInt().toString(), "分钟", "约省下")
                    }
                    // The streak is counted from the same items as the other stats.
                    HomeStat(History.streak(items).toString(), "天", "连续使用")
                }
                Spacer(Modifier.height(14.dp))
                Text("省下的时间按手打每分钟 40 字估算，减去实际说话时长。只存在本机。",
                    fontSize = 11.sp, color = KColors.Ink3)
            }
        }

        Spacer(Modifier.height(14.dp))
        HomeQuotaCard(onPlan, onAccountMenu)
        Spacer(Modifier.height(28.dp))

        // ── 说话记录：留存期 + 隐私说明 + 复制 ──────────────────────
        var retention by remember {
            // Starts from the stored retention option.
            mutableStateOf(HistoryRetention.current(ctx))
        }
        // Runs on first composition and on every change of retention. On IO it persists and
        // prunes, then reloads items back on the composition's dispatcher so pruned records
        // disappear.
        androidx.compose.runtime.LaunchedEffect(retention) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                HistoryRetention.set(ctx, retention)
                HistoryRetention.prune(ctx, retention)
            }
            items = History.list(ctx)
        }
        var retMenu by remember { mutableStateOf(false) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("说话记录", fontSize = 20.sp, fontWeight = FontWeight.Bold,
                color = KColors.Ink, modifier = Modifier.weight(1f))
            Box {
                Text("保留：${retention.label} ⌄", fontSize = 13.sp, color = KColors.InkSoft,
                    modifier = Modifier.clip(RoundedCornerShape(8.dp))
                        .clickable { retMenu = true }.padding(horizontal = 4.dp, vertical = 6.dp))
                DropdownMenu(expanded = retMenu, onDismissRequest = { retMenu = false }) {
                    // One menu item per retention option, with the current one in semibold.
                    // Choosing an option closes the menu and stores it, and the effect above then
                    // prunes.
                    HistoryRetention.entries.forEach { opt ->
                        DropdownMenuItem(text = {
                            Text(opt.label,
                                fontWeight = if (opt == retention) FontWeight.SemiBold else FontWeight.Normal)
                        },
                        onClick = {
                            retMenu = false
                            HistoryRetention.set(ctx, opt)
                            retention = opt
                        })
                    }
                }
            }
        }
        // 隐私说明卡
        Row(Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .border(1.dp, KColors.line, RoundedCornerShape(14.dp))
            .padding(14.dp),
            verticalAlignment = Alignment.Top) {
            Box(Modifier.size(28.dp).clip(CircleShape)
                .background(KColors.accentSoft), contentAlignment = Alignment.Center) {
                Text("锁", fontSize = 11.sp, color = KColors.Ink,
                    fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text("记录只存在你的手机上", fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold, color = KColors.Ink)
                Spacer(Modifier.height(3.dp))
                Text("声音只用来识别、文字只用来翻译，用完就丢，服务器不保存。下面的记录不会上传，可以随时删。",
                    fontSize = 12.sp, color = KColors.InkSoft, lineHeight = 17.sp)
            }
        }
        Spacer(Modifier.height(12.dp))

        // 最近 200 条，按今天 / 昨天 / 更早分组
        val display = items.sortedByDescending { it.t }.take(200)
        // An empty-state message appears when there is nothing to show, or when text storage is
        // off and every record is blank. With retention OFF it says nothing is saved, and with no
        // records at all it says there are none yet. Any other case shows no message here.
        if (display.isEmpty() || (!textOn && display.all { it.text.isBlank() })) {
            if (retention == HistoryRetention.OFF) {
                Text("现在不保存说话记录", fontSize = 15.sp,
                    fontWeight = FontWeight.Medium, color = KColors.InkSoft)
                Text("想回看说过的话，把上面的「保留」改成永久或 1 个月。",
                    fontSize = 12.sp, color = KColors.Ink3, modifier = Modifier.padding(top = 4.dp))
            } else if (items.isEmpty()) {
                Text("还没有记录", fontSize = 15.sp,
                    fontWeight = FontWeight.Medium, color = KColors.InkSoft)
                Text("按住空格说话，说过的内容会按天出现在这里。", fontSize = 12.sp,
                    color = KColors.Ink3, modifier = Modifier.padding(top = 4.dp))
            }
        }

        // Day keys use a fixed yyyyMMdd pattern, so records are matched by plain string equality.
        // Yesterday's key comes from stepping the calendar back one day, which handles month and
        // year boundaries.
        val dayFmt = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
        val now = java.util.Calendar.getInstance()
        val todayKey = dayFmt.format(now.time)
        now.add(java.util.Calendar.DAY_OF_YEAR, -1)
        val yesterdayKey = dayFmt.format(now.time)
        val timeFmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA)
        // groupBy keeps the newest-first order inside each bucket. The fixed list then emits
        // today, yesterday and earlier in that order, and skips buckets with no records.
        display.groupBy { rec ->
            when (dayFmt.format(java.util.Date(rec.t))) {
                todayKey -> "今天"
                yesterdayKey -> "昨天"
                else -> "更早"
            }
        }.let { grouped ->
            listOf("今天", "昨天", "更早").forEach { bucket ->
                val list = grouped[bucket] ?: return@forEach
                Text(bucket, fontSize = 13.sp, fontWeight = FontWeight.Medium,
                    color = KColors.InkSoft, modifier = Modifier.padding(start = 8.dp, top = 6.dp, bottom = 4.dp))
                list.forEachIndexed { i, rec ->
                    val openMenu = remember(rec.t) { mutableStateOf(false) }
                    // The primary line prefers the translation, then the source text, then a
                    // placeholder of kind plus character count. For example, a voice record with
                    // no stored text and 37 characters reads 说话 · 37 字.
                    val translated = when {
                        rec.tr.isNotBlank() -> rec.tr
                        rec.text.isNotBlank() -> rec.text
                        else -> ((if (rec.kind == "voice") "说话" else "翻译输入框") + " · ${rec.chars} 字")
                    }
                    Box {
                        // 点一下复制，长按出菜单
                        Column(Modifier.fillMaxWidth()
                            .combinedClickable(onClick = { copyRecord(rec, translated, clipboard, { copiedId = it }) }, onLongClick = { openMenu.value = true })
                            .padding(vertical = 12.dp)) {
                            Text(translated, fontSize = 16.sp,
                                color = KColors.Ink, lineHeight = 22.sp, maxLines = 3)
                            Spacer(Modifier.height(6.dp))
                            // The secondary line shows the time, then either the source text when
                            // a translation exists, or the spoken duration when there is no text.
                            // For example, speechMs 2500 shows 2.5 秒. It ends with the copied
                            // marker when this record was just copied.
                            Text(buildString {
                                append(timeFmt.format(java.util.Date(rec.t)))
                                if (rec.tr.isNotBlank()) append(" · ${rec.text}")
                                else if (rec.text.isBlank() && rec.speechMs > 0)
                                    append(" · ${String.format("%.1f", rec.speechMs / 1000f)} 秒")
                                if (copiedId == rec.t) append(" · 已复制")
                            }, fontSize = 12.sp, color = KColors.Ink3, maxLines = 1)
                        }
                        DropdownMenu(expanded = openMenu.value,
                            onDismissRequest = { openMenu.value = false }) {
                            // The menu receives the source text rather than the primary line, plus
                            // the copied and items states so its actions can update both. It is
                            // invoked with the menu's scope.
                            HomeScreenMenuContent(rec, clipboard, rec.text, openMenu, ctx, copiedState, itemsState)(this)
                        }
                    }
                    // Dividers go only between rows, not after the last one in a bucket.
                    if (i < list.size - 1)
                        HorizontalDivider(thickness = 0.5.dp, color = KColors.line)
                }
                Spacer(Modifier.height(10.dp))
            }
        }
        Spacer(Modifier.height(130.dp))
    }
}

/**
 * Copies the text under the clip label 开口 and marks the record by its timestamp, which also
 * identifies the row for the copied marker. A null clipboard skips the copy, but the record is
 * still marked.
 */
internal fun copyRecord(rec: HistRec, text: String, clipboard: android.content.ClipboardManager?, setCopied: (Long?) -> Unit) {
    clipboard?.setPrimaryClip(ClipData.newPlainText("开口", text))
    setCopied(rec.t)
}
