package com.ixdafen.kaikou.ui

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.GlossEntry
import com.ixdafen.kaikou.History
import com.ixdafen.kaikou.K
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.Scenes
import com.ixdafen.kaikou.Tones
import com.ixdafen.kaikou.UserData
import com.ixdafen.kaikou.commaList
import com.ixdafen.kaikou.sceneName
import com.ixdafen.kaikou.toneName
import com.ixdafen.kaikou.audio.VoiceRecorder
import com.ixdafen.kaikou.net.Backend
import java.io.File
import java.net.URI
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
//  设置子页：键盘、拼音、翻译与术语表、语音与权限、诊断、麦克风测试、开源许可
// ─────────────────────────────────────────────────────────────────────────────

/** 键盘设置：配色、空格效果、手感、振动、剪贴板；拼音一行进入拼音设置。 */
@Composable
fun KeyboardSettingsScreen(onBack: () -> Unit, onPinyin: () -> Unit) {
    val ctx = LocalContext.current
    val p = remember { Prefs.get(ctx) }
    // Defaults match the keyboard's own (KbState), so an unset key reads the same on both sides.
    val space = remember { mutableStateOf(p.getString(K.SPACE_STYLE, "glow") ?: "glow") }
    val preview = remember { mutableStateOf(p.getBoolean(K.KEY_PREVIEW, true)) }
    val swipe = remember { mutableStateOf(p.getBoolean(K.SWIPE_SYM, true)) }
    val hints = remember { mutableStateOf(p.getBoolean(K.KEY_HINTS, true)) }
    val enSug = remember { mutableStateOf(p.getBoolean(K.EN_SUGGEST, true)) }
    val logo = remember { mutableStateOf(p.getBoolean(K.SHOW_LOGO, true)) }
    val surprise = remember { mutableStateOf(p.getBoolean(K.TOP_SURPRISE, true)) }
    val haptic = remember { mutableIntStateOf(p.getInt(K.HAPTIC, 2)) }
    val clip = remember { mutableStateOf(p.getBoolean(K.CLIP_BAR, true)) }
    val clipPv = remember { mutableStateOf(p.getBoolean(K.CLIP_PREVIEW, false)) }
    // The feel and clipboard rows change only their state; every change is stored here under the
    // keys the keyboard reads.
    LaunchedEffect(preview.value, swipe.value, hints.value, enSug.value, logo.value, surprise.value, clip.value, clipPv.value) {
        p.edit().putBoolean(K.KEY_PREVIEW, preview.value).putBoolean(K.SWIPE_SYM, swipe.value)
            .putBoolean(K.KEY_HINTS, hints.value).putBoolean(K.EN_SUGGEST, enSug.value)
            .putBoolean(K.SHOW_LOGO, logo.value).putBoolean(K.TOP_SURPRISE, surprise.value)
            .putBoolean(K.CLIP_BAR, clip.value).putBoolean(K.CLIP_PREVIEW, clipPv.value).apply()
    }
    val fuzzyOn = !p.getString(Prefs.KEY_FUZZY, null).isNullOrBlank()
    SubPage("键盘", "配色、按住空格的样子、拼音、振动、剪贴板", onBack) {
        KeyboardSettingsBody(fuzzyOn, onPinyin, p, space, preview, swipe, hints, enSug, logo, surprise, haptic, clip, clipPv)
    }
}

/** 拼音设置：模糊音规则，清除学到的词。 */
@Composable
fun PinyinSettingsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val p = remember { Prefs.get(ctx) }
    val fuzzy = remember {
        mutableStateOf(commaList(p.getString(Prefs.KEY_FUZZY, null)).toSet())
    }
    val confirm = remember { mutableStateOf(false) }
    val cleared = remember { mutableStateOf(false) }
    SubPage("拼音输入", "分不清的音可以打开模糊音，打哪一个都能出字。", onBack) {
        SectionTitle("模糊音")
        Group { with(PinyinSettingsFuzzyRules(p, fuzzy)) { invoke() } }
        Footer("打开后，模糊的那个音排在后面，本音的字仍然在前。")
        SectionTitle("学到的词")
        Group { with(PinyinSettingsClearLearned(confirm, cleared)) { invoke() } }
        Footer("键盘会记住你选过的词和常接在一起的词，让它们排得更靠前。清除后从头学起，导入的词库不受影响。")
    }
    if (confirm.value) {
        GlassConfirmDialog(
            title = "清除学到的词？",
            body = "选词顺序、常接在一起的词和隐藏的词都会清空，不能恢复。",
            confirm = "清除",
            danger = true,
            onConfirm = {
                // The keyboard keeps its learned data in memory: the generation bump tells it to
                // drop that copy instead of writing it back.
                p.edit().remove(Prefs.KEY_LEARN).remove(K.BIGRAM).remove(K.PINYIN_BLOCKED)
                    .putInt(Prefs.KEY_LEARN_GEN, p.getInt(Prefs.KEY_LEARN_GEN, 0) + 1).apply()
                cleared.value = true
                confirm.value = false
            },
            onDismiss = { confirm.value = false },
        )
    }
}

/** 翻译设置：默认目标语言、常用语言、语气与场景、松手自动翻译、术语表入口。 */
@Composable
fun TranslationSettingsScreen(onBack: () -> Unit, onGlossary: () -> Unit) {
    val ctx = LocalContext.current
    val p = remember { Prefs.get(ctx) }
    val lang = remember { mutableStateOf(p.getString(Prefs.KEY_LANG, "en") ?: "en") }
    // Never saved yet: the keyboard's own default favourites.
    val favs = remember {
        mutableStateOf(p.getString(K.FAV_LANGS, null)?.let(::commaList) ?: listOf("ko", "th", "vi"))
    }
    val pickFavs = remember { mutableStateOf(false) }
    // Defaults match the keyboard's own (KaikouImeService.onStartInputView).
    val tone = remember { mutableStateOf(p.getString(K.TONE, null) ?: "professional") }
    val scene = remember { mutableStateOf(p.getString(K.SCENE, null) ?: "auto") }
    val autoTr = remember { mutableStateOf(p.getBoolean(K.AUTO_TRANSLATE, true)) }
    val glossaryCount = remember { UserData.glossary(ctx).size }
    SubPage("翻译", "按住空格说完、松手后，译文用这里选的语言。", onBack) {
        SectionTitle("默认翻译成")
        Group { with(TranslationSettingsLangList(p, lang)) { invoke() } }
        Footer("键盘里点语言按钮可以临时换；这里是每次打开键盘时的默认值。")
        SectionTitle("常用语言")
        Group { FavsColumnContent(favs, p, pickFavs)(this) }
        Footer("常用语言排在键盘语言面板的最前面。")
        SectionTitle("语气", "现在选的是 ${toneName(tone.value)}")
        ChoiceGroup(p, K.TONE, Tones, tone)
        Footer("结果面板里还可以临时换语气。")
        SectionTitle("场景", "现在选的是 ${sceneName(scene.value)}")
        ChoiceGroup(p, K.SCENE, Scenes, scene)
        SectionTitle("松手后")
        Group {
            SwitchRow("松手自动翻译", "关掉后松手只打出中文", autoTr.value) {
                autoTr.value = it; p.edit().putBoolean(K.AUTO_TRANSLATE, it).apply()
            }
        }
        SectionTitle("术语表")
        Group { NavRow("术语表", "$glossaryCount 条", "翻译时这些词固定用你给的译法", onGlossary) }
    }
}

/** ✓ rows over [choices] (stored id to name); the chosen id is stored under [key], where the keyboard reads it. */
@Composable
private fun ChoiceGroup(p: SharedPreferences, key: String, choices: List<Pair<String, String>>, chosen: MutableState<String>) {
    Group {
        choices.forEachIndexed { i, (id, name) ->
            if (i > 0) RowDivider()
            CheckRow(name, chosen.value == id) { chosen.value = id; p.edit().putString(key, id).apply() }
        }
    }
}

/** Shows [list] at once and stores it under K.FAV_LANGS, comma-joined, where the keyboard reads it. */
internal fun saveFavs(prefs: SharedPreferences, state: MutableState<List<String>>, list: List<String>) {
    state.value = list
    prefs.edit().putString(K.FAV_LANGS, list.joinToString(",")).apply()
}

/** 术语表：添加与删除中英对照。 */
@Composable
fun GlossaryScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val list = remember { mutableStateOf(UserData.glossary(ctx)) }
    val zh = remember { mutableStateOf("") }
    val en = remember { mutableStateOf("") }
    SubPage("术语表", "翻译时，这些中文固定译成你给的英文，比如公司名、产品名、行话。", onBack) {
        SectionTitle("添加")
        Group { with(GlossaryInput(zh, en, ctx, list)) { Content() } }
        SectionTitle("已有 ${list.value.size} 条")
        if (list.value.isEmpty()) Footer("还没有术语。")
        else Group { with(GlossaryRowContent(list, ctx)) { Content() } }
    }
}

/** Shows [list] at once and stores it through UserData under "user_glossary". */
internal fun saveGlossary(ctx: Context, state: MutableState<List<GlossEntry>>, list: List<GlossEntry>) {
    state.value = list
    UserData.saveGlossary(ctx, list)
}

/** 语音与权限：启用键盘、麦克风、在线语音与隐私、说话记录、诊断入口。 */
@Composable
fun VoicePermissionScreen(onBack: () -> Unit, onFixMic: () -> Unit, onVoiceConsent: () -> Unit, onDiag: () -> Unit) {
    val ctx = LocalContext.current
    val p = remember { Prefs.get(ctx) }
    val st = rememberSetupState()
    val imm = remember { ctx.getSystemService(InputMethodManager::class.java)!! }
    val historyOn = remember { mutableStateOf(History.textOn(ctx)) }
    val confirmClear = remember { mutableStateOf(false) }
    val cleared = remember { mutableStateOf(false) }
    // The history switch changes only its state; History reads the stored flag before saving text.
    LaunchedEffect(historyOn.value) { p.edit().putBoolean(K.HISTORY_TEXT, historyOn.value).apply() }
    SubPage("语音与权限", "按住空格说话需要下面几项都打开。", onBack) {
        SectionTitle("键盘与麦克风")
        KCard { VoicePermissionInputSection(st, ctx, imm, onFixMic) }
        SectionTitle("在线语音与隐私")
        Group { VoicePermissionConsentSection(st, onVoiceConsent, ctx, historyOn, confirmClear, cleared) }
        SectionTitle("遇到问题")
        Group { VoicePermissionDiagSection(onDiag) }
    }
    if (confirmClear.value) {
        GlassConfirmDialog(
            title = "清空说话记录？",
            body = "首页按天显示的说话记录会全部删除，不能恢复。",
            confirm = "清空",
            danger = true,
            onConfirm = { History.clear(ctx); cleared.value = true; confirmClear.value = false },
            onDismiss = { confirmClear.value = false },
        )
    }
}

/** 诊断：本机各项是否就绪，再连一次服务器。 */
@Composable
fun DiagnosticsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val st = rememberSetupState()
    val scope = rememberCoroutineScope()
    val checkMsg = remember { mutableStateOf("") }
    val checking = remember { mutableStateOf(false) }
    val simple = listOf(
        SimpleRow("启用开口键盘", st.enabled, "系统设置 → 屏幕键盘 / 管理键盘 → 打开「开口」"),
        SimpleRow("设为当前输入法", st.current, "在输入法列表里选「开口」"),
        SimpleRow("麦克风", st.mic, "按住空格说话时才录音，松手立即停止"),
        SimpleRow("在线语音识别与翻译", st.consent, "在「语音与权限」里打开"),
    )
    // The setup state ticks every second; these values do not change while the page is open.
    val tech = remember {
        listOf(
            Triple("版本", appVersion(ctx), true),
            Triple("系统", "Android ${Build.VERSION.RELEASE}", true),
            Triple("服务器", runCatching { URI(Backend.base).host }.getOrNull() ?: "没有配置", Backend.configured),
        )
    }
    SubPage("诊断", "按住说话没反应时，先看这里哪一项需要处理。", onBack) {
        SectionTitle("本机")
        Group { SimpleRowsContent(simple) }
        SectionTitle("技术信息")
        Group { TechRowsContent(tech) }
        SectionTitle("连接")
        Group {
            NavRow("检查连接", if (checking.value) "正在检查…" else null, null) {
                if (!checking.value) {
                    checking.value = true
                    scope.launch { runDiagnosticsCheck(simple, checkMsg, checking) }
                }
            }
        }
        if (checkMsg.value.isNotEmpty()) Footer(checkMsg.value)
    }
}

/** 麦克风测试：按住录一段，松手保存成 WAV，列出最近的录音。 */
@Composable
fun MicScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val st = rememberSetupState()
    // Without saveWav the recorder deletes its take on stop, so this page keeps the WAV files.
    val recorder = remember { VoiceRecorder(ctx).apply { saveWav = true } }
    DisposableEffect(recorder) { RecorderDisposer(recorder) }
    val level = remember { mutableFloatStateOf(0f) }
    val isRecording = remember { mutableStateOf(false) }
    val last = remember { mutableStateOf("") }
    val recordings = remember { mutableStateOf<List<File>>(VoiceRecorder.list(ctx)) }
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
    SubPage("麦克风", "按住下面的方块说几句，松手后保存成录音，看看声音有没有进来。", onBack) {
        if (!st.mic) {
            Group { NavRow("允许使用麦克风", "去允许", "按住空格说话时才录音，松手立即停止") { askMic.launch(Manifest.permission.RECORD_AUDIO) } }
            Spacer(Modifier.height(14.dp))
        }
        Box(
            Modifier.fillMaxWidth().height(150.dp).clip(Card)
                .background(if (isRecording.value) KColors.Ink else KColors.paper)
                .border(0.5.dp, KColors.line, Card)
                .pointerInput(recorder) {
                    awaitEachGesture { recordWhileHeld(recorder, ctx, level, isRecording, last, recordings) }
                },
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    if (isRecording.value) "正在录音，松手保存" else "按住这里说话",
                    color = if (isRecording.value) KColors.cream else KColors.Ink, fontSize = 18.sp,
                )
                Spacer(Modifier.height(14.dp))
                // The level is the recorder's 0..1 bar value; levels posted after the release are
                // not shown.
                Box(Modifier.width(180.dp).height(6.dp).clip(RoundedCornerShape(50)).background(KColors.line)) {
                    val w = if (isRecording.value) level.floatValue.coerceIn(0f, 1f) else 0f
                    Box(Modifier.fillMaxHeight().fillMaxWidth(w).background(KColors.switchOn))
                }
            }
        }
        if (last.value.isNotEmpty()) Footer(last.value)
        SectionTitle("最近的录音")
        if (recordings.value.isEmpty()) Footer("还没有录音。")
        else Group {
            recordings.value.forEachIndexed { i, f ->
                if (i > 0) RowDivider()
                InfoRow(f.name, "${f.length() / 1024} KB")
            }
        }
    }
}

/** The libraries and data the app ships, with their licences. */
private val Licenses = listOf(
    Lic("Jetpack Compose / AndroidX", "界面、Activity、输入法视图", "Apache-2.0",
        "Copyright The Android Open Source Project", APACHE),
    Lic("Kotlin 标准库", "全部代码", "Apache-2.0", "Copyright JetBrains s.r.o. and Kotlin Programming Language contributors", APACHE),
    Lic("kotlinx.coroutines", "后台任务、网络等待", "Apache-2.0", "Copyright JetBrains s.r.o. and contributors", APACHE),
    Lic("OkHttp / Okio", "联网：识别、翻译、账号", "Apache-2.0", "Copyright Square, Inc.", APACHE),
    Lic("Tink（AndroidX Security）", "加密保存登录凭证", "Apache-2.0", "Copyright Google LLC", APACHE),
    Lic("rime 朙月拼音词库（luna-pinyin）", "拼音词库", "LGPL-3.0",
        "GONG Chen, Kunki Chiu（RIME Developers）",
        "This package is free software; you can redistribute it and/or modify it under the terms of the " +
            "GNU Library General Public License, version 3 as published by the Free Software Foundation. " +
            "It is distributed in the hope that it will be useful, but WITHOUT ANY WARRANTY; without even the " +
            "implied warranty of MERCHANTABILITY or FITNESS FOR A PARTICULAR PURPOSE. " +
            "See <https://www.gnu.org/licenses/>."),
    Lic("SCOWL 英文词表（wamerican）", "英文补全", "SCOWL", "Copyright 2000-2011 by Kevin Atkinson",
        "Permission to use, copy, modify, distribute and sell these word lists, the associated scripts, the " +
            "output created from the scripts, and its documentation for any purpose is hereby granted without fee, " +
            "provided that the above copyright notice appears in all copies and that both that copyright notice and " +
            "this permission notice appear in supporting documentation. Kevin Atkinson makes no representations " +
            "about the suitability of this array for any purpose. It is provided \"as is\" without express or " +
            "implied warranty."),
    Lic("DejaVu Sans 字体", "界面字体", "Bitstream Vera",
        "Copyright (c) 2003 by Bitstream, Inc. All Rights Reserved. Bitstream Vera is a trademark of Bitstream, Inc. DejaVu changes are in public domain.",
        "Permission is hereby granted, free of charge, to any person obtaining a copy of the fonts accompanying " +
            "this license (\"Fonts\") and associated documentation files (the \"Font Software\"), to reproduce and " +
            "distribute the Font Software, including without limitation the rights to use, copy, merge, publish, " +
            "distribute, and/or sell copies of the Font Software, and to permit persons to whom the Font Software " +
            "is furnished to do so, subject to the conditions in the Bitstream Vera license. THE FONT SOFTWARE IS " +
            "PROVIDED \"AS IS\", WITHOUT WARRANTY OF ANY KIND."),
)

private const val APACHE =
    "Licensed under the Apache License, Version 2.0 (the \"License\"); you may not use this file except in " +
        "compliance with the License. You may obtain a copy of the License at " +
        "http://www.apache.org/licenses/LICENSE-2.0. Unless required by applicable law or agreed to in writing, " +
        "software distributed under the License is distributed on an \"AS IS\" BASIS, WITHOUT WARRANTIES OR " +
        "CONDITIONS OF ANY KIND, either express or implied."

/** 开源许可：每个库一行，点开看版权与许可文字。 */
@Composable
fun LicensesScreen(onBack: () -> Unit) {
    val open = remember { mutableStateOf<Lic?>(null) }
    SubPage("开源许可", "开口用到了下面这些开源软件和数据，感谢它们的作者。", onBack) {
        Group {
            Licenses.forEachIndexed { i, l ->
                if (i > 0) RowDivider()
                NavRow(l.name, l.license, l.use) { open.value = if (open.value == l) null else l }
                if (open.value == l) {
                    Text(
                        l.copyright + "\n\n" + l.text,
                        Modifier.padding(start = 18.dp, end = 18.dp, bottom = 14.dp),
                        color = KColors.InkSoft, fontSize = 12.sp, lineHeight = 17.sp,
                    )
                }
            }
        }
    }
}
