package com.ixdafen.kaikou.ui

import android.content.ClipData
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.HistRec
import com.ixdafen.kaikou.History
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.langOf
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

@Composable
fun HomeScreen(
    onSettings: () -> Unit, onTry: () -> Unit,
    onMic: () -> Unit = {}, onConsent: () -> Unit = {},
    onUpgrade: () -> Unit = {},
    onQuota: () -> Unit = {},
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        // Refreshes with true once on first composition. The resume handler below refreshes with
        // false every time the screen returns to the foreground.
        ProStore.refresh(ctx, true)
    }
    androidx.lifecycle.compose.LifecycleEventEffect(
        androidx.lifecycle.Lifecycle.Event.ON_RESUME,
    ) { scope.launch { ProStore.refresh(ctx, false) } }
    val state = rememberSetupState()
    val imm = ctx.getSystemService(android.view.inputmethod.InputMethodManager::class.java)
    var items by remember { mutableStateOf(History.list(ctx)) }
    val onboardStep = Prefs.get(ctx).getInt("onboard_step", 0)
    // True only after onboarding reached step 4 while some setup item is still undone. It switches
    // the card title to "还差几步".
    val onboardLeftOpen = onboardStep >= 4 && !state.allDone
    LaunchedEffect(Unit) {
        while (true) {
            kotlinx.coroutines.delay(3000)
            val cur = History.list(ctx)
            // Swaps in the new list only when the record count or the last record differs. A
            // change to an earlier record that keeps both the same is not shown until some other
            // change happens.
            if (cur.size != items.size || cur.lastOrNull() != items.lastOrNull()) items = cur
        }
    }
    val stats = History.stats(items)
    val textOn = History.textOn(ctx)
    val tgtZh = run {
        val code = Prefs.get(ctx).getString("target_lang", "en") ?: "en"
        // A target of "none" still shows 英语 in the first-sentence prompt.
        if (code == "none") "英语" else langOf(code).zh
    }
    var copiedId by remember { mutableStateOf<Long?>(null) }
    // Clears the "已复制" mark 1.5 s after it is set. The effect is keyed on the value, so copying
    // the same record again within that window does not restart the timer.
    LaunchedEffect(copiedId) { if (copiedId != null) { kotlinx.coroutines.delay(1500); copiedId = null } }
    val clipboard = ctx.getSystemService(android.content.ClipboardManager::class.java)
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(20.dp))
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                // Formatted with the China locale, e.g. "3月5日 星期三". It is rebuilt on every
                // recomposition.
                val today = java.text.SimpleDateFormat("M月d日 EEEE", java.util.Locale.CHINA)
                    .format(java.util.Date())
                Text(today, fontSize = 13.sp, color = KColors.InkSoft)
                Spacer(Modifier.height(6.dp))
                Text(greeting(), fontSize = 32.sp,
                    fontWeight = FontWeight.Bold, color = KColors.Ink)
            }
            if (!ProStore.isPro(ctx)) UpgradePill(onUpgrade)
        }
        Spacer(Modifier.height(18.dp))

        // 引导走到第 4 步以后仍没设置完，标题改成「还差几步」
        val onboardingInProgress = onboardLeftOpen
        if (!state.allDone) {
        KCard {
            Text(if (onboardingInProgress) "还差几步就设置好了" else "开始之前",
                fontSize = 17.sp, fontWeight = FontWeight.SemiBold, color = KColors.Ink)
            Spacer(Modifier.height(14.dp))
            SetupRow(state.enabled, "启用开口键盘",
                if (state.enabled) "已启用"
                else "系统设置 → 屏幕键盘 / 管理键盘 → 打开「开口」",
                if (state.enabled) null else "去开启") {
                // Started from an Activity context, but FLAG_ACTIVITY_NEW_TASK keeps the call
                // valid if ctx is not one.
                ctx.startActivity(Intent(android.provider.Settings.ACTION_INPUT_METHOD_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            Spacer(Modifier.height(14.dp))
            SetupRow(state.current, "设为当前输入法",
                if (state.current) "已在使用开口" else "在输入法列表里选「开口」，之后在任意输入框都能按住空格说话",
                if (state.current) null else "去切换") {
                // imm may be null, in which case tapping does nothing.
                imm?.showInputMethodPicker() }
            Spacer(Modifier.height(14.dp))
            SetupRow(state.mic, "允许麦克风",
                if (state.mic) "已允许" else "按住空格说话要用麦克风，只在按住时开启",
                if (state.mic) null else "去允许", onMic)
            // This row is shown only until consent is given. The other three rows stay visible
            // with their done state.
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
                val tgt = tgtZh
                Text("打开微信、WhatsApp 或邮件，切到开口键盘，按住空格说一句中文，松手就是一句地道的$tgt。",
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
                    // savedMin is in minutes. From 60 up it is shown as hours with one decimal (90
                    // gives "1.5" 小时). Below that it is rounded minutes (42.4 gives "42").
                    if (saved >= 60) {
                        val savedH = String.format("%.1f", saved / 60.0)
                        HomeStat(savedH, "小时", "约省下")
                    } else {
                        HomeStat(saved.roundToInt().toString(), "分钟", "约省下")
                    }
                    HomeStat(History.streak(items).toString(), "天", "连续使用")
                }
                Spacer(Modifier.height(14.dp))
                Text("省下的时间按手打每分钟 40 字估算，减去实际说话时长。只存在本机。",
                    fontSize = 11.sp, color = KColors.Ink3)
            }
        }

        Spacer(Modifier.height(14.dp))
        HomeQuotaCard(onUpgrade, onQuota)
        Spacer(Modifier.height(28.dp))

        // ── 说话记录：留存期 + 隐私说明 + 复制 ──────────────────────
        var retention by remember {
            mutableStateOf(HistoryRetention.current(ctx))
        }
        // This also runs on first composition, so the stored retention is written back once. After
        // each write, items is reloaded so the list shows whatever the new setting did to stored
        // records.
        androidx.compose.runtime.LaunchedEffect(retention) {
            kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                HistoryRetention.set(ctx, retention)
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
        // With text recording off, a list where every record has blank text counts as empty. A
        // message appears only when retention is OFF or nothing is stored at all.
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

        val dayFmt = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US)
        val now = java.util.Calendar.getInstance()
        val todayKey = dayFmt.format(now.time)
        now.add(java.util.Calendar.DAY_OF_YEAR, -1)
        val yesterdayKey = dayFmt.format(now.time)
        val timeFmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.CHINA)
        // Buckets use local calendar days in yyyyMMdd form. Calendar.add moves across month and
        // year boundaries, so on Jan 1 the "昨天" key is Dec 31 of the previous year.
        display.groupBy { rec ->
            val key = dayFmt.format(java.util.Date(rec.t))
            when (key) {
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
                    // Prefers the translation, then the source text. When both are blank, it falls
                    // back to the kind and the character count, e.g. "说话 · 12 字".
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
                            Text(buildString {
                                append(timeFmt.format(java.util.Date(rec.t)))
                                // The source text is shown under a translation. Duration appears
                                // only when there is no text, e.g. speechMs 1500 gives "1.5 秒".
                                if (rec.tr.isNotBlank()) append(" · ${rec.text}")
                                else if (rec.text.isBlank() && rec.speechMs > 0)
                                    append(" · ${String.format("%.1f", rec.speechMs / 1000f)} 秒")
                                if (copiedId == rec.t) append(" · 已复制")
                            }, fontSize = 12.sp, color = KColors.Ink3, maxLines = 1)
                        }
                        DropdownMenu(expanded = openMenu.value,
                            onDismissRequest = { openMenu.value = false }) {
                            DropdownMenuItem(text = { Text("复制") }, onClick = { copyRecord(rec, translated, clipboard, { copiedId = it }); openMenu.value = false })
                        }
                    }
                    // Dividers go only between rows, never after the last one in a bucket.
                    if (i < list.size - 1)
                        HorizontalDivider(thickness = 0.5.dp, color = KColors.line)
                }
                Spacer(Modifier.height(10.dp))
            }
        }
        Spacer(Modifier.height(130.dp))
    }
}

private fun copyRecord(rec: HistRec, text: String, clipboard: android.content.ClipboardManager?, setCopied: (Long?) -> Unit) {
    // With a null clipboard nothing is placed on it, yet the record is still marked copied.
    clipboard?.setPrimaryClip(ClipData.newPlainText("开口", text))
    // The record's timestamp is the copy mark's identity, so any records sharing the same t all
    // show "已复制".
    setCopied(rec.t)
}
