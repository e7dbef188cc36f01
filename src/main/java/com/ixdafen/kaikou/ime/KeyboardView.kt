package com.ixdafen.kaikou.ime

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.learn.AutoResult
import com.ixdafen.kaikou.pinyin.PinyinCandidate
import com.ixdafen.kaikou.pinyin.PinyinSyllables
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.launch

/** 去掉字体上下留白的文字样式，键帽与候选里的字居中。 */
val NoPad = TextStyle(platformStyle = PlatformTextStyle(includeFontPadding = false))

/** 单行文字：[size] 为 sp。 */
@Composable
fun T(text: String, size: Float, color: Color, modifier: Modifier = Modifier) =
    Text(text, modifier, color = color, fontSize = size.sp, maxLines = 1, style = NoPad)

/** 点按（无水波纹）。 */
fun Modifier.tap(onTap: () -> Unit): Modifier = clickable(interactionSource = null, indication = null, onClick = onTap)

/**
 * 键盘视图：顶栏之下是键区；展开候选、面板（[KbPanels]）在打开时代替键区，
 * 按住空格时语音层（[VoiceOverlay]）盖在整个键盘上。
 */
@Composable
fun Keyboard(s: KbState, ctl: KbController) {
    val dark = isSystemInDarkTheme()
    val colors = remember(dark) { KbColors(dark) }
    CompositionLocalProvider(LocalKb provides colors) {
        Box(Modifier.fillMaxWidth().background(colors.bg)) {
            Column(Modifier.fillMaxWidth()) {
                TopBar(s, ctl)
                Box(Modifier.fillMaxWidth().height(KEYS_H.dp)) {
                    when {
                        s.expanded -> ExpandedCandidates(s, ctl)
                        s.panel != Panel.None || s.panelHold || (s.showEmoji && !s.emojiSearching) -> KbPanels(s, ctl)
                        else -> KeysArea(s, ctl)
                    }
                }
            }
            if (s.holding) Box(Modifier.matchParentSize()) { VoiceOverlay(s, ctl) }
        }
    }
}

// ── 顶栏：表情搜索、遗忘确认、学习提示、通知、候选、联想、英文补全、剪贴板、提示语 ──
@Composable
private fun TopBar(s: KbState, ctl: KbController) {
    val c = LocalKb.current
    val forget = s.forgetTarget
    val learned = s.learned
    val notice = s.notice
    Box(Modifier.fillMaxWidth().height(KEYS_TOP.dp)) {
        when {
            s.emojiSearching -> EmojiSearchBar(s, ctl)
            forget != null -> Bar("不再推荐「$forget」？", c.label, "忘掉" to { ctl.confirmForget() }, "取消" to { ctl.cancelForget() })
            learned != null -> Bar(
                (if (learned.result is AutoResult.Added) "已记住" else "已更新") + "「${learned.pair.wrong} → ${learned.pair.right}」",
                c.label, "撤销" to { ctl.undoLearned() })
            notice != null -> Row(Modifier.fillMaxSize().tap { ctl.noticeTapped() }.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                T(notice, 14f, c.warm)
            }
            s.composing.isNotEmpty() -> CandidateBar(s, ctl)
            s.predictions.isNotEmpty() -> WordStrip(s.predictions) { ctl.hapticKey(false); ctl.commitPrediction(it) }
            s.enSuggestions.isNotEmpty() -> WordStrip(s.enSuggestions) { ctl.hapticKey(false); ctl.commitEn(it) }
            s.clipBarOn && s.clipOffer && s.clipShown.isNotEmpty() -> ClipOffer(s, ctl)
            else -> IdleBar(s, ctl)
        }
    }
}

/** 一行说明文字加右侧若干按钮。 */
@Composable
private fun Bar(text: String, color: Color, vararg buttons: Pair<String, () -> Unit>) {
    val c = LocalKb.current
    Row(Modifier.fillMaxSize().padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        T(text, 14f, color, Modifier.weight(1f))
        buttons.forEach { (label, onTap) ->
            Box(Modifier.background(c.rowFill, RoundedCornerShape(6.dp)).tap(onTap).padding(horizontal = 12.dp, vertical = 6.dp)) { T(label, 14f, c.accent) }
        }
    }
}

/** 空闲时：左边提示语，右边翻译胶囊（有草稿时点它翻译，点箭头选语言）。 */
@Composable
private fun IdleBar(s: KbState, ctl: KbController) {
    val c = LocalKb.current
    Row(Modifier.fillMaxSize().padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        T(s.topTip ?: if (s.showLogo) "开口" else "", 13f, c.secondary, Modifier.weight(1f))
        Row(Modifier.height(30.dp).background(c.rowFill, RoundedCornerShape(15.dp))
            .tap { ctl.hapticKey(false); if (s.hostText.isNotBlank()) ctl.translateTyped() else ctl.toggleLangPanel() }
            .padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            T(if (s.translateOff) "不翻译" else "译 · ${s.target.zh}", 13f, c.label)
            Box(Modifier.fillMaxHeight().tap { ctl.hapticKey(true); ctl.toggleLangPanel() }.padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center) { ChevronDown(c.secondary, up = s.panel == Panel.Lang) }
        }
    }
}

/** 组字时：上方小字是切好音节的拼音，下方是候选条，右端展开。 */
@Composable
private fun CandidateBar(s: KbState, ctl: KbController) {
    val c = LocalKb.current
    Column(Modifier.fillMaxSize()) {
        T(PinyinSyllables.display(s.composing), 11f, c.secondary, Modifier.padding(start = 10.dp, top = 2.dp).height(13.dp))
        Row(Modifier.fillMaxWidth().weight(1f), verticalAlignment = Alignment.CenterVertically) {
            CandidateStrip(s, ctl, Modifier.weight(1f))
            Box(Modifier.width(40.dp).fillMaxHeight().tap { ctl.hapticKey(true); ctl.toggleExpanded() }, contentAlignment = Alignment.Center) {
                ChevronDown(c.label, up = s.expanded)
            }
        }
    }
}

/**
 * 候选条：整条接手势，松开时按 [CandidateHit] 找最近的一格上屏（拖动成滚动的不算）；
 * 长按一格 500ms 进入遗忘确认。
 */
@Composable
private fun CandidateStrip(s: KbState, ctl: KbController, modifier: Modifier) {
    val c = LocalKb.current
    val cands = s.cands
    val scroll = rememberScrollState()
    val placed = remember { HashMap<Int, LayoutCoordinates>() }
    val pressed = remember { mutableStateOf<Int?>(null) }
    val count = rememberUpdatedState(cands.size)
    val scope = rememberCoroutineScope()
    val density = LocalDensity.current.density
    LaunchedEffect(cands) { snappyStripScroll(scroll, 0) }
    Row(modifier.fillMaxHeight().horizontalScroll(scroll).pointerInput(cands) {
        awaitEachGesture {
            val down = awaitFirstDown(requireUnconsumed = false)
            // 各格此刻在条内的左右边（坐标随布局更新）。
            val spans = cands.indices.map { i -> placed[i]?.takeIf { it.isAttached }?.let { val x = it.positionInParent().x; x to x + it.size.width } ?: (0f to 0f) }
            val idx = CandidateHit.index(down.position.x, spans) ?: return@awaitEachGesture
            pressed.value = idx
            val tap = Ref.BooleanRef().apply { element = true }
            val longFired = Ref.BooleanRef()
            val lp = scope.launch { snappyStripLongPress(tap, idx, longFired, { ctl.beginForget(cands[it].text) }, count, pressed) }
            var released = false
            while (true) {
                val ch = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                if (!CandidateHit.stillTap(ch.position.x - down.position.x, ch.position.y - down.position.y, density)) tap.element = false
                if (!ch.pressed) { released = true; break }
            }
            lp.cancel(); pressed.value = null
            if (released && tap.element && !longFired.element) cands.getOrNull(idx)?.let { ctl.hapticKey(false); ctl.commitShown(it) }
        }
    }, verticalAlignment = Alignment.CenterVertically) {
        cands.forEachIndexed { i, cand ->
            val bg = if (pressed.value == i) c.rowPressed else if (i == 0) c.firstCand else Color.Transparent
            Box(Modifier.fillMaxHeight().padding(vertical = 2.dp)
                .onPlaced { placed[i] = it }
                .background(bg, RoundedCornerShape(6.dp)).padding(horizontal = 10.dp), contentAlignment = Alignment.Center) {
                T(cand.text, 19f, c.label)
            }
        }
    }
}

/** 联想词或英文补全：点一个上屏。 */
@Composable
private fun WordStrip(words: List<String>, pick: (Int) -> Unit) {
    val c = LocalKb.current
    Row(Modifier.fillMaxSize().horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        words.forEachIndexed { i, w ->
            Box(Modifier.fillMaxHeight().tap { pick(i) }.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) { T(w, 18f, c.label) }
        }
    }
}

/** 展开的候选：四列网格，长词占两格；滚到底再向引擎要下一页。右侧一列收起与删除。 */
@Composable
private fun ExpandedCandidates(s: KbState, ctl: KbController) {
    val c = LocalKb.current
    val list = s.expandedList
    val grid = rememberLazyGridState()
    val item = remember(list, c) { ExpandedCandidatesItem(list, c.rowSep, ctl, s, c) }
    LaunchedEffect(list) {
        snapshotFlow { grid.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: 0 }.collect { if (list.isNotEmpty() && it >= list.size - 8) ctl.loadExpanded() }
    }
    Row(Modifier.fillMaxSize()) {
        LazyVerticalGrid(GridCells.Fixed(4), Modifier.weight(1f).fillMaxHeight(), state = grid) {
            items(list.size, key = ExpandedCandidatesKey({ i, _ -> i }, list),
                span = ExpandedCandidatesSpan({ _, cand -> GridItemSpan(if ((cand as PinyinCandidate).text.length > 4) 2 else 1) }, list),
                contentType = ExpandedCandidatesContentType(list)) { i -> item(this, i) }
        }
        Column(Modifier.width(56.dp).fillMaxHeight().background(c.fnKey)) {
            Box(Modifier.fillMaxWidth().weight(1f).tap { ctl.hapticKey(true); ctl.toggleExpanded() }, contentAlignment = Alignment.Center) {
                ChevronDown(c.label, up = true)
            }
            Box(Modifier.fillMaxWidth().weight(1f).tap { ctl.hapticKey(true); ctl.delete() }, contentAlignment = Alignment.Center) {
                DeleteIcon(c.label)
            }
        }
    }
}

/** 键区：按当前页排出键，手势交给 [keysAreaPointerEvents]。 */
@Composable
private fun KeysArea(s: KbState, ctl: KbController) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val w = maxWidth.value
        val keys = remember(w, s.page, s.symbols, s.zh) { keysFor(s.page, s.symbols, s.zh, w) }
        val keysNow = rememberUpdatedState(keys)
        val ptrs = remember { HashMap<PointerId, Ptr>() }
        val scope = rememberCoroutineScope()
        val density = LocalDensity.current.density
        Box(Modifier.fillMaxSize().pointerInput(ctl) { keysAreaPointerInput(ptrs, s, ctl, scope, density, keysNow) }) {
            keys.forEach { KeyCap(s, it) }
        }
    }
}

/** 一个键帽：底色随按下变化，下缘 1dp 阴影。 */
@Composable
private fun KeyCap(s: KbState, k: KeyDef) {
    val c = LocalKb.current
    // Reading the map recomposes on any key's change; derived, only this key's change counts.
    val down by remember(s, k.id) { derivedStateOf { s.pressed[k.id] == true } }
    val plain = k.kind == KeyKind.Letter || k.kind == KeyKind.Char || k.kind == KeyKind.Space
    val send = k.kind == KeyKind.Return && s.returnSend
    val bg = when {
        send -> c.accent
        plain -> if (down) c.charPressed else c.charKey
        else -> if (down) c.fnPressed else c.fnKey
    }
    Box(Modifier.offset(k.x.dp, (k.y - KEYS_TOP).dp).size(k.w.dp, k.h.dp)
        .drawBehind { drawRoundRect(c.shadow, Offset(0f, 1.dp.toPx()), size, CornerRadius(5.dp.toPx())) }
        .background(bg, RoundedCornerShape(5.dp)), contentAlignment = Alignment.Center) {
        when (k.kind) {
            KeyKind.Letter -> {
                val armed = s.armed[k.id]
                val sym = (if (s.zh) SwipeZh else SwipeEn)[k.id]
                if (s.keyHints && s.swipeSym && sym != null && armed == null)
                    T(sym, 9f, c.secondary, Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 3.dp))
                T(armed ?: if (s.shift != ShiftState.Off) k.id.uppercase() else k.id, 22f, c.label)
            }
            KeyKind.Char -> T(k.label, 20f, c.label)
            KeyKind.Shift -> ShiftIcon(c.label, filled = s.shift != ShiftState.Off, locked = s.shift == ShiftState.Locked)
            KeyKind.Delete -> DeleteIcon(c.label)
            KeyKind.Emoji -> SmileIcon(c.label, filled = false, filledColor = c.bg)
            KeyKind.Space -> T(if (s.zh) "空格" else "space", 15f, c.label)
            KeyKind.Return -> if (send) T("发送", 15f, Color.White) else ReturnIcon(c.label)
            KeyKind.Layout, KeyKind.SymToggle -> T(k.label, 15f, c.label)
        }
    }
}
