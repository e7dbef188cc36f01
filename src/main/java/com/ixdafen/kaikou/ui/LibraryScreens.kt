/*
 * Compose screens for the word library tab and its sub-pages. Each screen loads what it shows from
 * storage into remembered state when it enters composition. After a change it makes itself, such
 * as a delete or an undo, it reloads that state so the page redraws from stored data. Navigation
 * leaves through onOpen route strings and onBack, and sub-pages are laid out with SubPage, section
 * titles and grouped rows.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.History
import com.ixdafen.kaikou.NameEntry
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.UserData
import com.ixdafen.kaikou.profile.LibraryStats
import com.ixdafen.kaikou.profile.ProfileAI
import com.ixdafen.kaikou.profile.ProfileParser
import com.ixdafen.kaikou.profile.ProfileSelection
import com.ixdafen.kaikou.profile.ProfileStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

// ─────────────────────────────────────────────────────────────────────────────
//  词库：人名和常用词、说话习惯、从 AI 导入、导入来源、说话记录
// ─────────────────────────────────────────────────────────────────────────────

/** 词条类别：存的 kind → 显示名；不在表里的按「人名」显示。 */
val Kinds: List<Pair<String, String>> = listOf("person" to "人名", "term" to "常用词")

/** 入口行右侧的条数；0 条时不显示数字（说明行已写「还没有」）。 */
fun count(n: Int): String = if (n > 0) n.toString() else ""

/** 词库标签页：各类词条的入口和条数，导入与记录的入口。 */
@Composable
fun LibraryScreen(onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    // Counted once per visit; coming back from a sub-page composes this page anew.
    val st = remember {
        // The stats come from the saved names, the profile and the glossary size. The rows below
        // read their counts and description lines from them.
        LibraryStats.of(UserData.names(ctx), ProfileStore.load(ctx), UserData.glossary(ctx).size, false)
    }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 24.dp)) {
        Spacer(Modifier.height(20.dp))
        PageTitle("词库", "说话和打字时，开口会优先认成这里的词")
        SectionTitle("词和名字")
        Group { with(LibraryNamesNav(st, onOpen)) { Content() } }
        SectionTitle("说话方式")
        Group {
            with(LibraryHabitsNav(st, onOpen)) { Content() }
            RowDivider()
            // A null count shows no number on the row.
            NavRow("从 AI 导入", null, "让你常用的 AI 整理它了解的你，粘贴回来一次导入") { onOpen("import") }
            // The sources row appears once something was imported; its line names the sources.
            st.importLine?.let {
                RowDivider()
                NavRow("导入来源", count(st.sources.size), it) { onOpen("sources") }
            }
        }
        SectionTitle("翻译")
        Group { with(LibraryGlossaryNav(st, onOpen)) { Content() } }
        SectionTitle("记录")
        Group { NavRow("说话记录", null, "每次说话和翻译的时间、字数，只存在本机") { onOpen("history") } }
        Spacer(Modifier.height(110.dp))
    }
}

/**
 * 人名（kind = "person"）、常用词（"term"）、自动学到的词（"auto"）或全部（null）：
 * 上面是添加 / 编辑表单，下面是列表。
 */
@Composable
fun NamesScreen(onBack: () -> Unit, kind: String? = null) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the term page defaults new entries to "term"; the person, auto and all pages default to
    // "person".
    val defKind = if (kind == "term") "term" else "person"
    // The stored list is read once. The form and the list are given this state, so their edits can
    // replace it.
    val list = remember { mutableStateOf(UserData.names(ctx)) }
    val editing = remember { mutableStateOf<Int?>(null) }
    val text = remember { mutableStateOf("") }
    val english = remember { mutableStateOf("") }
    val pinyin = remember { mutableStateOf("") }
    val kindState = remember { mutableStateOf(defKind) }
    val pinned = remember { mutableStateOf(false) }
    val msg = remember { mutableStateOf<String?>(null) }
    // Auto-learning counts as on until the autolearn_enabled pref is set.
    val autoLearn = remember { mutableStateOf(Prefs.get(ctx).getBoolean("autolearn_enabled", true)) }
    val (title, intro) = when (kind) {
        "person" -> "人名" to "说到或打到时优先认成这些名字。点一行可以修改。"
        "term" -> "常用词" to "拼音和语音都会优先这些词。点一行可以修改。"
        "auto" -> "✦ 自动学到" to "你改对过的词，已算在人名和常用词里。点一行可以修改。"
        else -> "人名和常用词" to "说话和打字时优先认成这些词。点一行可以修改。"
    }
    SubPage(title, intro, onBack) {
        if (kind == "auto") {
            Group { AutoLearnSwitch(ctx, autoLearn) }
            Spacer(Modifier.height(14.dp))
        }
        // Auto-learned entries are added by the keyboard, so that page shows the form only to edit.
        if (kind != "auto" || editing.value != null) {
            Group {
                NameEntryForm(
                    text, english, pinyin, kindState, defKind, scope, ctx, pinned, editing, msg, list,
                )
            }
        }
        // Newest first (ties keep the stored order); the list puts pinned rows on top.
        val vis = list.value.withIndex()
            .filter { (_, n) ->
                when (kind) {
                    // null shows every entry, and "auto" filters on the flag whatever the kind.
                    // The last branch serves the term page and keeps every kind other than
                    // "person".
                    null -> true
                    "auto" -> n.auto
                    "person" -> n.kind == "person"
                    else -> n.kind != "person"
                }
            }
            .sortedWith(IndexTiebreakComparator(NewestAddedComparator()))
            .map { it.value }
        // The count covers only the rows visible on this page, not the whole stored list.
        SectionTitle(if (vis.isEmpty()) "还没有" else "共 ${vis.size} 个")
        if (vis.isNotEmpty()) {
            Group {
                NamesListContent(
                    vis, list, editing, text, english, pinyin, kindState, pinned, msg, ctx, defKind,
                )
            }
        }
    }
}

/** 我的说话习惯：从 AI 导入的笔记，可逐条删除。 */
@Composable
fun HabitsScreen(onBack: () -> Unit, onImport: () -> Unit) {
    val ctx = LocalContext.current
    // Loaded once. HabitsRowContent receives this state, so a delete made there can replace it and
    // redraw the list.
    val data = remember { mutableStateOf(ProfileStore.load(ctx)) }
    SubPage("我的说话习惯", "称呼、做什么的、说话方式和翻译偏好。语音转文字和翻译会照着来。", onBack) {
        val ns = data.value.notes
        if (ns.isEmpty()) {
            Footer("还没有 · 从 AI 导入后，这里会记下你的说话方式")
        } else {
            // Built from the current notes on each composition, so a delete shows at once.
            Group { with(HabitsRowContent(ns, ctx, data)) { Content() } }
        }
        Spacer(Modifier.height(18.dp))
        // The label switches to the update wording once any note exists.
        WideButton(if (ns.isEmpty()) "从 AI 导入" else "从 AI 更新", onImport)
    }
}

/**
 * 从 AI 导入：选 AI → 复制提示词（并打开它的网页）→ 把回复粘贴回来导入。
 * [initialSource] 预选一个 AI；[initialPaste] 直接显示粘贴这一步。
 */
@Composable
fun ProfileImportScreen(onBack: () -> Unit, initialSource: String?, initialPaste: Boolean) {
    val ctx = LocalContext.current
    val clip = LocalClipboardManager.current
    val scope = rememberCoroutineScope()
    // Picks the AI whose id equals initialSource, or else the first entry in ProfileAI.ALL, so
    // that list must not be empty.
    val ai = remember { mutableStateOf(ProfileAI.ALL.firstOrNull { it.id == initialSource } ?: ProfileAI.ALL[0]) }
    // The paste step appears once the prompt was copied.
    val opened = remember { mutableStateOf(initialPaste) }
    val msg = remember { mutableStateOf<String?>(null) }
    // Once done holds text, the numbered steps are replaced by the finished view and a single 完成
    // button that goes back.
    val done = remember { mutableStateOf<String?>(null) }
    SubPage("从 AI 导入", "让你常用的 AI 把它了解的你整理成一份资料，开口会优先认这些词，照你的习惯说话。", onBack) {
        if (done.value != null) {
            Group { with(ProfileImportDoneText(done)) { invoke() } }
            Spacer(Modifier.height(18.dp))
            WideButton("完成", onBack)
        } else {
        SectionTitle("1 · 选一个 AI")
        Group { with(ProfileImportAiList(ctx, ai)) { invoke() } }
        SectionTitle("2 · 复制提示词", "现在选的是 ${ai.value.title}")
        Group { ProfileImportContent(ai.value, clip, ctx, opened) }
        if (opened.value) {
            SectionTitle("3 · 粘贴回复", "在 AI 那里复制它的整段回答，回到这里点下面的按钮")
            Group {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    WideButton("粘贴回复并导入") {
                        // A missing clipboard reads as an empty string. A null parse keeps the
                        // user on this step with a hint instead of saving anything.
                        val parsed = ProfileParser.parse(clip.getText()?.text.orEmpty())
                        if (parsed == null) {
                            msg.value = "剪贴板里没有认出资料：请复制 AI 从【开口资料】到【结束】的整段回复"
                            return@WideButton
                        }
                        msg.value = null
                        // Saving runs in the screen's coroutine scope. done is handed to it, and
                        // once done holds a value the page switches to the finished view.
                        scope.launch { saveProfileImport(ctx, ProfileSelection.all(ai.value.id, parsed), done) }
                    }
                    msg.value?.let { Text(it, color = KColors.Clay, fontSize = 12.sp, lineHeight = 17.sp) }
                }
            }
        }
        }
    }
}

/** 导入来源：每个 AI 导入了多少，可更新或撤销。 */
@Composable
fun ProfileSourcesScreen(onBack: () -> Unit, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    val data = remember { mutableStateOf(ProfileStore.load(ctx)) }
    val lex = remember { mutableStateOf(UserData.names(ctx)) }
    // Holds the source id waiting for undo confirmation; null means no dialog is shown.
    val confirm = remember { mutableStateOf<String?>(null) }
    // Import dates are shown as year-month-day.
    val day = remember { SimpleDateFormat("yyyy-MM-dd", Locale.CHINA) }
    SubPage("导入来源", "更新会用新的回复替换这个 AI 上次带来的内容；撤销会拿掉它带来的词、名字和说话习惯。", onBack) {
        if (data.value.records.isEmpty()) {
            Footer("还没有从 AI 导入过")
        } else {
            Group { ProfileSourcesRowContent(data, onOpen, day, lex, confirm) }
        }
    }
    // After an undo, both the profile and the name list are reloaded so the rows show current
    // counts. Dismissing the dialog only clears confirm.
    confirm.value?.let { src ->
        GlassConfirmDialog(
            title = "撤销「${ProfileStore.sourceDisplayName(src)}」的导入？",
            body = "它带来的词、名字和说话习惯会被拿掉；你改过的说话习惯会留下。",
            confirm = "撤销",
            danger = true,
            onConfirm = {
                ProfileStore.undo(ctx, src)
                data.value = ProfileStore.load(ctx)
                lex.value = UserData.names(ctx)
                confirm.value = null
            },
            onDismiss = { confirm.value = null },
        )
    }
}

/** 说话记录：按天分组，最新的在前，可逐条删除。 */
@Composable
fun HistoryScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val items = remember { mutableStateOf(History.list(ctx)) }
    // Both formatters use Locale.CHINA, so day headers show Chinese weekday names.
    val dayFmt = remember { SimpleDateFormat("M月d日 EEEE", Locale.CHINA) }
    val tm = remember { SimpleDateFormat("HH:mm", Locale.CHINA) }
    SubPage("说话记录", "每次说话和翻译的时间、字数和时长。只存在本机。", onBack) {
        // The footer shows when the list is empty; the loop below then has nothing to draw.
        if (items.value.isEmpty()) Footer("还没有记录 · 按住空格说话，说过的内容会出现在这里")
        // groupBy keeps keys in the order they are first seen, so the day sections follow the
        // sorted order and the records inside each day stay sorted.
        items.value.sortedWith(HistoryTimeDescending()).groupBy { dayFmt.format(Date(it.t)) }
            .forEach { (d, recs) ->
                SectionTitle(d)
                Group {
                    with(HistoryRowContent(recs, tm) { r ->
                        History.delete(ctx, r.t)
                        // A record is deleted by its timestamp t, and then the list is read again
                        // from storage.
                        items.value = History.list(ctx)
                    }) { Content() }
                }
            }
    }
}
