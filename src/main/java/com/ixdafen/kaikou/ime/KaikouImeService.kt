/*
 * Runs the input method: it owns the shared KbState and a KbController, and gives the controller a
 * KeyboardActions object that edits and reads the host field through the current InputConnection,
 * the clipboard and Prefs. onCreate wires the controller's lexicon, recorder and persistence
 * callbacks once. Each time a field gains focus, onStartInputView reloads every setting from
 * Prefs, and it classifies the field for usage recording. Selection updates refresh a mirror of
 * the host text. The service is its own Lifecycle and SavedStateRegistry owner so the Compose
 * keyboard can attach to it, and identity packs are synced on IO threads and pushed to the
 * controller.
 */
package com.ixdafen.kaikou.ime

import android.content.ClipboardManager
import android.content.Intent
import android.icu.text.BreakIterator
import android.inputmethodservice.InputMethodService
import android.os.Vibrator
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryController
import androidx.savedstate.SavedStateRegistryOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.ixdafen.kaikou.K
import com.ixdafen.kaikou.MainActivity
import com.ixdafen.kaikou.NameEntry
import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.UserData
import com.ixdafen.kaikou.audio.VoiceRecorder
import com.ixdafen.kaikou.commaList
import com.ixdafen.kaikou.glowFromPrefs
import com.ixdafen.kaikou.identity.IdentityRepo
import com.ixdafen.kaikou.identity.hotwordsOf
import com.ixdafen.kaikou.identity.layerOf
import com.ixdafen.kaikou.langOf
import com.ixdafen.kaikou.learn.AutoLearnPrefs
import com.ixdafen.kaikou.net.Backend
import com.ixdafen.kaikou.net.DeviceAuth
import com.ixdafen.kaikou.pinyin.AdaptiveLexicon
import com.ixdafen.kaikou.pinyin.PinyinEngine
import com.ixdafen.kaikou.pinyin.SqliteLexicon
import com.ixdafen.kaikou.usage.UsageField
import com.ixdafen.kaikou.usage.UsageFilter
import com.ixdafen.kaikou.usage.UsageStats
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Preference key for the newest clipboard timestamp the user dismissed; offerClip shows only clips
 * stamped later than this.
 */
private const val KEY_CLIP_HANDLED = "clip_handled_ts"

/**
 * Comma-joined recent emoji, written by saveEmojiRecents and read back on every onStartInputView.
 */
private const val KEY_EMOJI_RECENTS = "emoji_recents"

// How long a clipboard entry stays shown, in milliseconds.
private const val CLIP_SHOW_MS = 8000L

/**
 * 输入法服务：建键盘状态与控制器，把宿主输入框（当前 InputConnection）交给控制器，
 * 并在输入开始/结束、光标移动时通知它。键盘视图是 ComposeView，服务本身充当其生命周期与状态保存的宿主。
 */
class KaikouImeService : InputMethodService(), LifecycleOwner, SavedStateRegistryOwner {
    private val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * performRestore runs first in onCreate, before the registry is moved to RESUMED, as the
     * saved-state controller requires.
     */
    private val savedState = SavedStateRegistryController.create(this)
    override val lifecycle: Lifecycle get() = lifecycleRegistry
    override val savedStateRegistry: SavedStateRegistry get() = savedState.savedStateRegistry

    /**
     * Shared mutable state read by the Compose keyboard and written by both this service and the
     * controller.
     */
    val s = KbState()
    /**
     * Main-thread scope for delayed clip hiding and the IO launches below; it is cancelled in
     * onDestroy.
     */
    private val scope = MainScope()
    /** 当前输入框的用途类别；null 表示不记录用量（密码、邮箱等）。 */
    private var hostField: UsageField? = null
    // 设置页「清除学到的词」会加一代；代数变了就丢掉内存里学到的词。
    private var learnGen = -1

    private val actions = object : KeyboardActions {
        override fun commit(text: String) { currentInputConnection?.commitText(text, 1) }
        override fun deleteBefore(n: Int) { currentInputConnection?.deleteSurroundingText(n, 0) }
        override fun replaceBefore(n: Int, newText: String) {
            // Unlike the other actions, which silently do nothing without a connection, this one
            // throws.
            val ic = currentInputConnection ?: error("no input connection")
            // 光标前不足 n 个字符时不动宿主，由调用方改用删除 + 上屏。
            if (n > 0 && (ic.getTextBeforeCursor(n, 0)?.length ?: 0) < n) error("text before cursor is shorter than $n")
            // The delete and the commit form one batch edit, so the host sees a single change. For
            // example, n = 2 with "ab" before the cursor deletes both and commits newText; with
            // only "a" it throws instead.
            ic.beginBatchEdit()
            try { if (n > 0) ic.deleteSurroundingText(n, 0); if (newText.isNotEmpty()) ic.commitText(newText, 1) } finally { ic.endBatchEdit() }
        }
        override fun setComposing(text: String) { currentInputConnection?.setComposingText(text, 1) }
        override fun finishComposing() { currentInputConnection?.finishComposingText() }
        // Yields "" when there is no clipboard service, no clip, or a clip with zero items;
        // coerceToText turns non-text items into text.
        override fun readClip(): String =
            getSystemService(ClipboardManager::class.java)?.primaryClip?.takeIf { it.itemCount > 0 }
                ?.getItemAt(0)?.coerceToText(this@KaikouImeService)?.toString() ?: ""
        // Finishes composing first so the composing span becomes plain text, then deletes up to
        // 100,000 characters on each side of the cursor and commits text, all inside one batch
        // edit.
        override fun replaceAll(text: String) {
            val ic = currentInputConnection ?: return
            ic.beginBatchEdit()
            ic.finishComposingText()
            val before = ic.getTextBeforeCursor(100_000, 0)?.length ?: 0
            val after = ic.getTextAfterCursor(100_000, 0)?.length ?: 0
            ic.deleteSurroundingText(before, after)
            if (text.isNotEmpty()) ic.commitText(text, 1)
            ic.endBatchEdit()
        }
        // "none" switches translation off but leaves KEY_LAST_LANG on the last real language,
        // which onStartInputView uses as the target while off. Recents are saved in the same edit.
        override fun setLang(code: String) {
            val e = Prefs.get(this@KaikouImeService).edit().putString(Prefs.KEY_LANG, code)
            if (code != "none") e.putString(Prefs.KEY_LAST_LANG, code)
            e.putString(Prefs.KEY_RECENTS, s.recents.joinToString(",")).apply()
        }
        override fun saveEmojiRecents(list: List<String>) {
            Prefs.get(this@KaikouImeService).edit().putString(KEY_EMOJI_RECENTS, list.joinToString(",")).apply()
        }
        override fun delete() {
            val ic = currentInputConnection ?: return
            // 有选区时删选区，否则删光标前一个字（按码点，不拆 emoji）。
            if (!ic.getSelectedText(0).isNullOrEmpty()) ic.commitText("", 1) else ic.deleteSurroundingTextInCodePoints(1, 0)
        }
        // Falls back to a newline character when the editor performs no default action.
        override fun enter() { if (!sendDefaultEditorAction(true)) sendKeyChar('\n') }
        override fun openMicPermission() = openApp("voice")
        override fun openApp(screen: String) {
            startActivity(Intent(this@KaikouImeService, MainActivity::class.java).putExtra("screen", screen)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP))
        }
        // Stores the later of the clip's timestamp and now. For example, a clip at 1000 dismissed
        // at 5000 stores 5000, so offerClip needs a clip stamped after 5000 from then on. With no
        // clipboard it stores the current time.
        override fun dismissClip() {
            val ts = getSystemService(ClipboardManager::class.java)?.primaryClipDescription?.timestamp ?: 0L
            Prefs.get(this@KaikouImeService).edit().putLong(KEY_CLIP_HANDLED, maxOf(ts, System.currentTimeMillis())).apply()
            s.clipOffer = false
        }
        override fun textBefore(n: Int): String = currentInputConnection?.getTextBeforeCursor(n, 0)?.toString() ?: ""
        override fun textAfter(n: Int): String = currentInputConnection?.getTextAfterCursor(n, 0)?.toString() ?: ""
    }

    /**
     * Built at construction; its context, vibrator, recorder, engine and callbacks are assigned in
     * onCreate.
     */
    internal val ctl = KbController(s, actions, scope)

    override fun onCreate() {
        super.onCreate()
        savedState.performRestore(null)
        // The registry goes straight to RESUMED and stays there for the whole service life, not
        // per input view.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
        val ctx = applicationContext
        val p = Prefs.get(ctx)
        // A lambda, so the emoji asset is read only when EmojiSuggest calls it.
        EmojiSuggest.loader = { ctx.assets.open("emoji_words.json").bufferedReader().use { it.readText() } }
        ctl.appCtx = ctx
        ctl.vibrator = getSystemService(Vibrator::class.java)
        ctl.recorder = VoiceRecorder(ctx)
        ctl.en = EnglishCompleter(ctx).also { it.load(p.getString(K.EN_LEARN, null)) }
        ctl.autoLearn = AutoLearnPrefs(ctx) { SqliteLexicon.open(ctx).pinyinOf(it) }
        // The builder restores the adaptive lexicon from three Prefs strings (learned words,
        // next-word pairs, blocked entries), applies the fuzzy set and library names, and
        // publishes it as ctl.adaptive before returning the engine.
        ctl.loadEngine {
            val a = AdaptiveLexicon(SqliteLexicon.open(ctx))
            a.load(p.getString(Prefs.KEY_LEARN, null)); a.loadNext(p.getString(K.BIGRAM, null)); a.loadBlocked(p.getString(K.PINYIN_BLOCKED, null))
            a.fuzzy = commaList(p.getString(Prefs.KEY_FUZZY, null)).toSet()
            a.setUserWords(userWords(UserData.names(ctx)))
            ctl.adaptive = a
            PinyinEngine(a)
        }
        // Each committed text is observed on an IO thread; new words there trigger a forced
        // identity sync.
        ctl.onCommitted = { t -> scope.launch(Dispatchers.IO) { observeIdentityText(this@KaikouImeService, t) } }
        // A fresh Env is built on every call, so it always sees the current names; the voice flag
        // picks recordVoice or recordTyped, and both get the current hostField.
        ctl.onUsage = { text, voice ->
            val env = UsageStats.Env(s.names.map { it.text }.toSet(), IcuWordsLookup(this),
                { SqliteLexicon.open(ctx).knownWord(it) }, { IdentityRepo.packIndex(ctx) })
            if (voice) UsageStats.recordVoice(ctx, text, hostField, env) else UsageStats.recordTyped(ctx, text, hostField, env)
        }
        // The list returned by deleteName goes back through useLibrary, so state, English
        // completion and lexicon all drop the name.
        ctl.onForgetName = { t -> useLibrary(UserData.deleteName(ctx, UserData.names(ctx), t)) }
        // Each persistence callback writes one Prefs key with apply, which does not block the
        // caller.
        ctl.onLearned = { p.edit().putString(Prefs.KEY_LEARN, it).apply() }
        ctl.onLearnedNext = { p.edit().putString(K.BIGRAM, it).apply() }
        ctl.onBlocked = { p.edit().putString(K.PINYIN_BLOCKED, it).apply() }
        ctl.onEnLearned = { p.edit().putString(K.EN_LEARN, it).apply() }
        // A global hook that re-applies the identity layer on IO; onDestroy clears it.
        IdentityRepo.onChanged = { scope.launch(Dispatchers.IO) { applyIdentity() } }
        // The first sync is not forced, so the sync interval applies.
        scope.launch(Dispatchers.IO) { syncIdentity(false) }
    }

    override fun onCreateInputView(): View {
        val v = ComposeView(this)
        // ComposeView 找生命周期宿主时从窗口根视图找起：输入法窗口与视图本身都挂上服务。
        listOfNotNull(window?.window?.decorView, v).forEach {
            it.setViewTreeLifecycleOwner(this); it.setViewTreeSavedStateRegistryOwner(this)
        }
        v.setContent { Keyboard(s, ctl) }
        ctl.view = v
        return v
    }

    override fun onStartInputView(info: EditorInfo, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        val ctx = applicationContext
        val p = Prefs.get(ctx)
        // A null field means a field that is not recorded (passwords and the like), and learning
        // is switched off for it.
        hostField = UsageFilter.field(info.inputType, info.imeOptions)
        ctl.setLearningAllowed(hostField != null)
        // True only for a SEND action without the no-enter flag; IME_ACTION_SEND alone gives true,
        // and adding IME_FLAG_NO_ENTER_ACTION gives false.
        s.returnSend = info.imeOptions and EditorInfo.IME_MASK_ACTION == EditorInfo.IME_ACTION_SEND &&
            info.imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION == 0
        // 设置页写下的键盘与翻译设置
        s.keyPreview = p.getBoolean(K.KEY_PREVIEW, true); s.swipeSym = p.getBoolean(K.SWIPE_SYM, true)
        s.keyHints = p.getBoolean(K.KEY_HINTS, true); s.showLogo = p.getBoolean(K.SHOW_LOGO, true)
        s.clipBarOn = p.getBoolean(K.CLIP_BAR, true); s.clipPreview = p.getBoolean(K.CLIP_PREVIEW, false)
        s.hapticLevel = p.getInt(K.HAPTIC, 2); s.spaceCapsule = p.getString(K.SPACE_STYLE, null) == "capsule"
        s.enSuggestOn = p.getBoolean(K.EN_SUGGEST, true)
        s.tone = p.getString(K.TONE, null) ?: "professional"; s.scene = p.getString(K.SCENE, null) ?: "auto"
        s.autoTranslate = p.getBoolean(K.AUTO_TRANSLATE, true)
        val lang = p.getString(Prefs.KEY_LANG, null)
        s.translateOff = lang == "none"
        s.target = langOf(if (lang == "none") p.getString(Prefs.KEY_LAST_LANG, null) else lang)
        // Drops the current target and keeps at most two: "en,ja,ko" with target en gives [ja,
        // ko]. A missing key leaves the list untouched.
        p.getString(Prefs.KEY_RECENTS, null)?.let { r -> s.recents.clear(); s.recents.addAll(commaList(r).filter { it != s.target.code }.take(2)) }
        p.getString(K.FAV_LANGS, null)?.let { f -> s.favorites.clear(); s.favorites.addAll(commaList(f)) }
        s.glow = glowFromPrefs(p)
        useLibrary(UserData.names(ctx)); s.glossary = UserData.glossary(ctx)
        s.emojiRecents.clear(); s.emojiRecents.addAll(commaList(p.getString(KEY_EMOJI_RECENTS, null)))
        // Re-applied on each focus so fuzzy settings changed meanwhile take effect; this is
        // skipped while ctl.adaptive is still null.
        ctl.adaptive?.fuzzy = commaList(p.getString(Prefs.KEY_FUZZY, null)).toSet()
        // The -1 sentinel makes the first start record the generation without clearing. If 3 is
        // stored first and settings later bump it to 4, the next start clears the learned words
        // and records 4.
        val gen = p.getInt(Prefs.KEY_LEARN_GEN, 0)
        if (learnGen != -1 && gen != learnGen) ctl.withLexicon { it.clearLearned() }
        learnGen = gen
        s.topTip = TopBarTips.next(ctx, s.swipeSym)
        // The clip offer is decided before the host mirror and the network warm-ups.
        offerClip()
        hostChanged()
        DeviceAuth.ensureFreshAsync(ctx, scope)
        Backend.warmAsync(scope)
    }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // The mirror is refreshed before the controller reacts to the moved cursor.
        hostChanged()
        ctl.correctionHostChanged()
        ctl.updateEn()
    }

    override fun onFinishInputView(finishingInput: Boolean) {
        ctl.endVoiceOnHide()
        ctl.endCorrectionWatch()
        // 宿主的组字已随输入结束，键盘里的拼音也清掉。
        if (s.composing.isNotEmpty()) { s.composing = ""; s.cands = emptyList(); s.candsFor = ""; s.expanded = false }
        super.onFinishInputView(finishingInput)
    }

    override fun onDestroy() {
        // Marks the lifecycle destroyed before tearing down, so Compose content bound to it is
        // disposed.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)
        IdentityRepo.onChanged = null
        // Stops pending clip timers, syncs and usage launches.
        scope.cancel()
        super.onDestroy()
    }

    /** 词库里的名字与常用词：拼音候选（置顶的排最前）与英文补全（英文名）都优先它们。 */
    private fun useLibrary(names: List<NameEntry>) {
        s.names = names
        // English names are trimmed, and blank ones are left out of completion.
        ctl.en?.extra = names.map { it.english.trim() }.filter { it.isNotEmpty() }
        ctl.withLexicon { it.setUserWords(userWords(names)) }
    }

    /**
     * Each entry becomes (text, pinyin, pinned), the form setUserWords takes.
     */
    private fun userWords(names: List<NameEntry>) = names.map { Triple(it.text, it.pinyin, it.pinned) }

    /** 宿主输入框文本的镜像，供翻译与中外文判断。 */
    private fun hostChanged() {
        val ic = currentInputConnection ?: return
        // If the host gives no extracted text, up to 10,000 characters on each side of the cursor
        // are joined instead.
        val t = ic.getExtractedText(ExtractedTextRequest(), 0)?.text?.toString()
            ?: (actions.textBefore(10_000) + actions.textAfter(10_000))
        s.hostText = t
        s.hasChinese = t.any(UsageFilter::isHan)
        s.hostForeign = looksForeign(t)
    }

    /** 剪贴板里有刚复制、还没处理过的内容时，在顶栏提示 [CLIP_SHOW_MS]。 */
    private fun offerClip() {
        // Cleared first, so every early return below leaves no offer showing.
        s.clipOffer = false
        if (!s.clipBarOn) return
        val ts = getSystemService(ClipboardManager::class.java)?.primaryClipDescription?.timestamp ?: return
        // The clip must meet both tests. Copied at 10,000 with now at 15,000 passes (5,000 <
        // 8,000), but fails if 12,000 was stored as handled.
        val fresh = System.currentTimeMillis() - ts < CLIP_SHOW_MS && ts > Prefs.get(this).getLong(KEY_CLIP_HANDLED, 0L)
        if (!fresh) return
        val t = actions.readClip().trim()
        if (t.isEmpty()) return
        s.clipShown = t; s.clipForeign = looksForeign(t); s.clipOffer = true
        // The timer hides the offer only if the same text is still shown, so an older timer never
        // cuts short a newer clip.
        scope.launch { delay(CLIP_SHOW_MS); if (s.clipShown == t) s.clipOffer = false }
    }

    /** 同步身份词包后把当前层交给控制器；[force] 忽略同步间隔。 */
    suspend fun syncIdentity(force: Boolean) {
        // A sync that changed the packs or the selection has already applied them through onChanged.
        val r = IdentityRepo.sync(applicationContext, force)
        // A null result, or one that changed nothing, still applies the current packs here.
        if (r == null || !(r.packsChanged || r.selectionChanged)) applyIdentity()
    }

    private suspend fun applyIdentity() {
        val packs = IdentityRepo.activePacks(applicationContext)
        // The same active packs give both the layer and its hot words.
        applyIdentityWork(this, layerOf(packs), hotwordsOf(packs))
    }

    /** 按 ICU 分词规则切出 [word] 里的词（不含空白与标点）。 */
    fun icuWords(word: String): List<String> {
        val bi = BreakIterator.getWordInstance(Locale.CHINESE)
        bi.setText(word)
        val out = ArrayList<String>()
        var start = bi.first()
        var end = bi.next()
        // An empty word ends at once with an empty list. A span whose rule status is WORD_NONE is
        // skipped, so "hi, you" yields [hi, you].
        while (end != BreakIterator.DONE) {
            if (bi.ruleStatus != BreakIterator.WORD_NONE) out.add(word.substring(start, end))
            start = end; end = bi.next()
        }
        return out
    }
}
