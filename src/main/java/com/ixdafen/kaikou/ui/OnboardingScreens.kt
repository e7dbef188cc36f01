/*
 * Runs a first-launch guide whose current step lives both in Compose state and in the
 * "onboard_step" preference, so leaving and returning resumes at the same page. Each move between
 * pages goes through the local go function, which keeps the two copies in step. Skipping and
 * finishing both write 4 before handing control back through onSkip or onDone. OnbRow turns a done
 * flag into the arguments SetupRow needs, and TryScreen opens a prefilled field that takes focus
 * once on entry.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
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
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.Prefs

/**
 * 首次引导。步骤存于 onboard_step（0 欢迎、1 启用键盘、2 选配色、3 完成）；
 * 走完或跳过都写 4，MainActivityContent 据此不再进入引导。
 */
@Composable
fun OnboardingScreen(onDone: () -> Unit, onSkip: () -> Unit) {
    val ctx = LocalContext.current
    val prefs = Prefs.get(ctx)
    // The stored value is clamped to 0..3, so a saved 4 or an out-of-range number such as -2 still
    // maps to a real page (3 and 0 here); remember reads prefs only on first composition.
    val step = remember { mutableIntStateOf(prefs.getInt("onboard_step", 0).coerceIn(0, 3)) }
    // The state is updated first so the page changes at once; apply() then saves in the background
    // without blocking the tap.
    fun go(n: Int) { step.intValue = n; prefs.edit().putInt("onboard_step", n).apply() }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The counter is one-based: step 2 shows "3 / 4".
            Text("${step.intValue + 1} / 4", color = KColors.Ink3, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // 4 is written before onSkip runs, so the guide is already marked done when the caller
            // navigates away.
            Text("跳过", color = KColors.InkSoft, fontSize = 14.sp,
                modifier = Modifier.clickable { go(4); onSkip() }.padding(8.dp))
        }
        Spacer(Modifier.height(12.dp))
        // The else branch covers step 3 and any value outside 0..2.
        when (step.intValue) {
            0 -> {
                PageTitle("你好，我是开口", "按住空格说话，松手就是文字；拼音打字、翻译也在同一个键盘里。")
                Spacer(Modifier.height(28.dp))
                PillButton("开始") { go(1) }
            }
            1 -> {
                PageTitle("启用键盘", "在系统设置里启用开口，再把它切换为当前输入法。")
                Spacer(Modifier.height(20.dp))
                // The enabled and current flags are read on each recomposition and passed to a
                // fresh content object, so the card reflects the latest setup state.
                val state = rememberSetupState()
                val imm = ctx.getSystemService(android.view.inputmethod.InputMethodManager::class.java)!!
                val content = OnboardingScreenInputMethodContent(state.enabled, ctx, state.current, imm)
                KCard { with(content) { invoke() } }
                Spacer(Modifier.height(24.dp))
                PillButton("下一步") { go(2) }
            }
            2 -> {
                PageTitle("选一个配色", "按住说话时，空格会亮起这个颜色。以后可以在键盘设置里改。")
                Spacer(Modifier.height(20.dp))
                // A missing glow_id key is turned into an empty string so the state is never null.
                val glowId = remember { mutableStateOf(prefs.getString("glow_id", null) ?: "") }
                // Keyed on the remembered state object, which stays the same across
                // recompositions, so the chips are built once and read glowId themselves.
                val chips = remember(glowId) { OnboardingScreenGlowChips(prefs, glowId) }
                ChipFlow { chips() }
                Spacer(Modifier.height(24.dp))
                PillButton("下一步") { go(3) }
            }
            else -> {
                PageTitle("准备好了", "去试一试：点输入框，按住空格说一句话。")
                Spacer(Modifier.height(28.dp))
                // As with skip, 4 is saved before onDone so the guide is not shown again.
                PillButton("去试一试") { go(4); onDone() }
            }
        }
    }
}

/** 引导里的一行：完成打勾，否则显示操作。 */
@Composable
fun OnbRow(title: String, ok: Boolean, action: String, onAction: () -> Unit) {
    // When ok is true the action is passed as null and the subtitle reads as finished; otherwise
    // the action label and onAction are offered.
    SetupRow(ok, title, if (ok) "已完成" else "还没完成", if (ok) null else action, onAction)
}

/** 试一试：预填的输入框，用开口键盘打字或说话。 */
@Composable
fun TryScreen(onBack: () -> Unit, prefill: String, sendKey: Boolean, title: String) {
    // The selection is collapsed at the end of the prefill, so for "你好" the cursor sits at 2 and
    // typing appends.
    val text = remember { mutableStateOf(TextFieldValue(prefill, TextRange(prefill.length))) }
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) asks for focus only once; runCatching drops any exception requestFocus
    // throws, such as when the requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(8.dp))
        BackRow(onBack)
        Spacer(Modifier.height(12.dp))
        Text(title, color = KColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(16.dp))
        TryScreenField(KColors.Ink, sendKey, focus, KColors.line, text)
        Spacer(Modifier.height(10.dp))
        Text("按住空格说话，松手即输入。", color = KColors.Ink3, fontSize = 12.sp)
    }
}
