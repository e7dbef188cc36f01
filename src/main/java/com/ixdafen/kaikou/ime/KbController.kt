/*
 * Turns keyboard gestures into edits of the host text through KeyboardActions and into changes of
 * the shared KbState that the UI reads. Letters typed in Chinese mode build up a pinyin composing
 * string. Candidates for it are computed on a single engine thread, and each commit feeds usage,
 * next-word learning and the adaptive lexicon. Holding space records audio into a transcription
 * socket; its transcripts are written live into the host text and, when translation is on, the
 * translations stream into candidate cards. After a voice commit, a correction watch compares
 * later text around the cursor with what was inserted, to learn corrections. Async work launches
 * on the given scope and checks that its input (composing text, current socket, current toast) is
 * still current before writing results back.
 */
package com.ixdafen.kaikou.ime

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.util.Log
import android.view.HapticFeedbackConstants
import android.view.View
import com.ixdafen.kaikou.Lang
import com.ixdafen.kaikou.audio.VoiceRecorder
import com.ixdafen.kaikou.learn.AutoLearnStore
import com.ixdafen.kaikou.learn.AutoResult
import com.ixdafen.kaikou.learn.CorrectionWatch
import com.ixdafen.kaikou.learn.LearnedToast
import com.ixdafen.kaikou.net.AccountStore
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.net.DeviceAuth
import com.ixdafen.kaikou.net.Latency
import com.ixdafen.kaikou.net.RateGate
import com.ixdafen.kaikou.net.TEvent
import com.ixdafen.kaikou.net.TranscribeSocket
import com.ixdafen.kaikou.net.TranslateParams
import com.ixdafen.kaikou.net.namesJson
import com.ixdafen.kaikou.net.netMessage
import com.ixdafen.kaikou.pinyin.AdaptiveLexicon
import com.ixdafen.kaikou.pinyin.IdentityLayer
import com.ixdafen.kaikou.pinyin.PinyinCandidate
import com.ixdafen.kaikou.pinyin.PinyinEngine
import com.ixdafen.kaikou.pinyin.PinyinSyllables
import java.util.Locale
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stateful controller for the keyboard brain. Owns the pinyin engine, adaptive
 * lexicon, voice/translate session, panel and forget state, and mutates [KbState]; UI passes
 * only user intent into its methods. Heavy work runs off-main on [engineDispatcher].
 */
class KbController(
  val s: KbState,
  private val actions: KeyboardActions,
  private val scope: CoroutineScope,
) {
  /**
   * Stays null until loadEngine finishes. While it is null, candidates fall back to the raw
   * pinyin, predictions are skipped and the expanded list just copies the short list.
   */
  @Volatile var engine: PinyinEngine? = null
  /**
   * When null, candidate reordering, next-word learning, pinyin learning and the lexicon part of
   * forgetting are all skipped.
   */
  @Volatile var adaptive: AdaptiveLexicon? = null
  /**
   * The layer last requested through setIdentity. loadEngine compares it with the loaded engine's
   * identity and reapplies it when they differ.
   */
  @Volatile var identityLayer: IdentityLayer? = null
  /**
   * A single-thread executor, so engine and lexicon blocks sent here run one at a time, in the
   * order they were submitted. The nextOf lookup in preferNext is the exception: it runs on the
   * caller's thread.
   */
  private val engineDispatcher: ExecutorCoroutineDispatcher =
    Executors.newSingleThreadExecutor { r -> Thread(r, "kaikou-pinyin") }.asCoroutineDispatcher()
  /**
   * Hot words from setIdentity. They are appended to the hotword list of each voice session and
   * passed again when loadEngine reapplies the identity.
   */
  @Volatile private var identityHot: List<String> = emptyList()

  // ── adaptive-lexicon hooks (off UI thread) ──
  fun withLexicon(block: (AdaptiveLexicon) -> Unit) {
    // Reads adaptive once, so the block uses the lexicon that was present at call time. While no
    // lexicon is set, the call does nothing.
    val a = adaptive ?: return
    // After the block finishes, candidates are recomputed if pinyin is still being composed, so
    // lexicon changes show up at once.
    scope.launch { withContext(engineDispatcher) { LexiconBlock(block, a, this@KbController).run() } ; if (s.composing.isNotEmpty()) refreshCands() }
  }
  /**
   * Both fields are written before anything else, so a loadEngine that finishes later sees the new
   * layer. If no engine is loaded yet, only these fields change.
   */
  fun setIdentity(layer: IdentityLayer?, hot: List<String>) {
    identityHot = hot; identityLayer = layer
    scope.launch { val g = engine ?: return@launch; withContext(engineDispatcher) { IdentitySetter(g, layer).run() }; if (s.composing.isNotEmpty()) refreshCands() }
  }
  /**
   * The callbacks below are invoked only through committed and usage, which first check
   * learningAllowed.
   */
  var onCommitted: ((String) -> Unit)? = null
  var onUsage: ((String, Boolean) -> Unit)? = null
  var onForgetName: ((String) -> Unit)? = null
  /**
   * Starts false, so nothing is learned until setLearningAllowed(true). It gates commit and usage
   * reports, sequence and pinyin learning, English learning and the correction watch.
   */
  private var learningAllowed = false
  /**
   * Only texts of two or more characters are forwarded: "你好" is reported, "好" is not.
   */
  private fun committed(text: String) { if (learningAllowed && text.length >= 2) onCommitted?.invoke(text) }
  private fun usage(text: String, voice: Boolean) { if (learningAllowed && text.isNotBlank()) onUsage?.invoke(text, voice) }

  /**
   * The correction watch for the most recent voice insertion. At most one exists at a time.
   */
  private var watch: CorrectionWatch? = null
  /**
   * The last before/after context in which the watched segment could still be found. It is used as
   * the final context once the segment disappears.
   */
  private var watchLastCtx: Pair<String, String>? = null
  /**
   * Inserted text whose watch could not start yet. The retry loop and correctionHostChanged keep
   * trying while it is set.
   */
  private var watchPending: String? = null
  private var watchRetry: Job? = null
  private var checkJob: Job? = null
  private var toastJob: Job? = null
  /**
   * Uptime of the last candidate or prediction pick. Edits soon after a pick get a shorter check
   * delay.
   */
  private var pickAt = 0L
  var autoLearn: AutoLearnStore? = null

  /**
   * Reads up to 400 characters on each side of the cursor. Any exception from the host becomes
   * null, which callers treat as "context not available right now".
   */
  private fun correctionContext(): Pair<String, String>? =
    runCatching { actions.textBefore(400) to actions.textAfter(400) }.getOrNull()

  /**
   * Starting a watch discards any previous watch and pending retry, so only the newest voice
   * insertion is tracked.
   */
  fun startCorrectionWatch(inserted: String) {
    watchPending = null
    watchRetry?.cancel(); watchRetry = null
    watch = null; watchLastCtx = null
    // The watch needs learning to be allowed and an auto-learn store that is enabled.
    if (!learningAllowed || autoLearn?.enabled() != true) return
    // If the context cannot be read or CorrectionWatch.start rejects it, retries follow with gaps
    // of 120, 300, 600, 1200 and 2500 ms, about 4.7 s in total, before giving up.
    if (!tryStartWatch(inserted)) {
      watchPending = inserted
      watchRetry = scope.launch {
        for (d in longArrayOf(120, 300, 600, 1200, 2500)) {
          delay(d)
          // The loop stops when a newer insertion has replaced watchPending, or when a watch was
          // already started elsewhere, for example by correctionHostChanged.
          if (watchPending != inserted || watch != null) return@launch
          if (tryStartWatch(inserted)) { watchPending = null; return@launch }
        }
        watchPending = null
      }
    }
  }

  /**
   * Returns true only when the context was read and start returned a watch. In that case watch and
   * watchLastCtx are set together.
   */
  private fun tryStartWatch(inserted: String): Boolean {
    val (b, a) = correctionContext() ?: return false
    watch = CorrectionWatch.start(inserted, b, a) ?: return false
    watchLastCtx = b to a
    return true
  }

  /**
   * Each call cancels the pending check, so a burst of edits leads to a single check after the
   * last one.
   */
  fun scheduleCorrectionCheck(afterPick: Boolean = false) {
    if (watch == null) return
    checkJob?.cancel()
    val now = SystemClock.uptimeMillis()
    // This is measured before pickAt is updated, so a pick is compared with the previous pick. It
    // is true when this call comes within 400 ms of that pick.
    val wasDeleting = now - pickAt < 400L
    if (afterPick) pickAt = now
    // An edit 200 ms after a pick is checked after 500 ms. Ordinary typing long after any pick
    // waits 1400 ms.
    val delay = if (afterPick || wasDeleting) 500L else 1400L
    checkJob = scope.launch { CorrectionCheck(delay, this@KbController).run() }
  }

  /**
   * Each change in the host text gives a pending watch another chance to start.
   */
  fun correctionHostChanged() {
    val pending = watchPending
    if (watch == null && pending != null && tryStartWatch(pending)) {
      watchPending = null; watchRetry?.cancel()
    }
    val w = watch ?: return
    // Composing text is not yet in the host, so the context would be misleading until it is
    // committed.
    if (s.composing.isNotEmpty()) return
    val (b, a) = correctionContext() ?: return
    // While the segment can still be found, only the context is remembered. Once it is gone, the
    // check runs right away.
    if (w.currentSegment(b, a) != null) watchLastCtx = b to a else checkCorrection()
  }

  fun endCorrectionWatch() {
    // A final check with gone = true uses the last remembered context. After it, every watch field
    // and job is cleared.
    if (watch != null) checkCorrection(gone = true)
    watch = null; watchLastCtx = null; watchPending = null
    watchRetry?.cancel(); checkJob?.cancel()
  }

  fun checkCorrection(gone: Boolean = false) {
    val w = watch ?: return
    val store = autoLearn
    // The watch is dropped without learning when it has expired, when the store is missing or
    // disabled, or when learning is off.
    if (w.expired() || store == null || !store.enabled() || !learningAllowed) { watch = null; watchLastCtx = null; return }
    // While composing, the check is postponed instead, unless the watch is ending anyway.
    if (s.composing.isNotEmpty() && !gone) { scheduleCorrectionCheck(); return }
    // The segment counts as gone once it can no longer be found in the current context.
    var ended = gone
    // With gone = true the host is not read. The check uses the last context in which the segment
    // was still found, and if there is none the watch is simply dropped.
    val ctx = if (gone) null else correctionContext()
    val (b, a) =
      if (ctx != null && w.currentSegment(ctx.first, ctx.second) != null) {
        watchLastCtx = ctx; ctx
      } else { ended = true; watchLastCtx ?: run { watch = null; return } }
    // Corrections are computed before the watch is cleared, so the ending check still reports what
    // changed.
    val pairs = w.newCorrections(b, a)
    if (ended) { watch = null; watchLastCtx = null; checkJob?.cancel() }
    pairs.forEach { pair ->
      if (store.policy.observe(pair)) scope.launch {
        val r = withContext(Dispatchers.IO) { checkCorrection(store, pair) }
        if (r != AutoResult.Unchanged) showLearned(LearnedToast(pair, r))
      }
    }
  }

  private fun showLearned(t: LearnedToast) {
    // A new toast replaces the current one, and its haptic and its timer start over.
    s.learned = t; hapticLight(); toastJob?.cancel()
    // After 4 s the toast is cleared only if it is still the same one, so a newer toast is not
    // hidden early.
    toastJob = scope.launch { delay(4000); if (s.learned == t) s.learned = null }
  }

  fun undoLearned() {
    val t = s.learned ?: return
    // The pair is blocked in the policy at once, so it cannot be learned again before the undo
    // finishes on IO. The toast is cleared even when no store is set.
    autoLearn?.let { store -> store.policy.block(t.pair); scope.launch(Dispatchers.IO) { LearnUndo(store, t).run() } }
    toastJob?.cancel(); s.learned = null
  }

  /**
   * The press-and-hold coroutine started by spaceDown. spaceUp cancels it.
   */
  private var holdJob: Job? = null
  /**
   * Timer that ends a hold at the 5-minute limit.
   */
  private var capJob: Job? = null
  private var pressAt = 0L
  /**
   * Whether reaching the hold threshold committed pending pinyin. spaceUp returns it when the hold
   * turns out to be a tap.
   */
  private var flushedOnHold = false
  /**
   * Set when the finger moves into the cancel zone before the hold threshold. spaceUp then reports
   * the release as handled.
   */
  private var swipedOff = false
  /**
   * Set when the hold was refused with a notice (not signed in, no mic, no consent, rate limit,
   * mic busy).
   */
  private var holdBlocked = false
  /**
   * True when recording started right at the press instead of at the hold threshold.
   */
  private var earlyArmed = false
  private var firstOnscreenLogged = false
  private var lastSpeechMs = 0L
  /**
   * Whether the current voice session translates. It is decided once at release.
   */
  private var sessTranslate = true
  private var candJob: Job? = null
  var en: EnglishCompleter? = null
  /**
   * The last committed Han text, at most its last 8 characters. It drives next-word reordering and
   * sequence learning, and any non-Han input clears it.
   */
  private var lastWord = ""
  /**
   * Counts English learn calls so the dictionary is dumped only on every fifth one.
   */
  private var enCount = 0
  private var lvTick = 0
  /**
   * The hold threshold for the current press: 350 ms while composing, 200 ms otherwise.
   */
  private var holdDelay = HOLD_MS
  private var lastShift = 0L
  /**
   * Upper bound on how many expanded candidates are requested. It grows in steps of 120.
   */
  private var expandedLimit = 120

  var recorder: VoiceRecorder? = null
  var appCtx: Context? = null
  var view: View? = null
  var vibrator: Vibrator? = null
  /**
   * With no context, haptics are assumed on. A missing system setting also reads as on (default
   * 1).
   */
  private fun sysHapticsOn(): Boolean {
    val ctx = appCtx ?: return true
    return Settings.System.getInt(ctx.contentResolver, Settings.System.HAPTIC_FEEDBACK_ENABLED, 1) != 0
  }

  /**
   * On Q and later with a vibrator, plays the predefined tick. On Tiramisu and later it also adds
   * touch usage attributes. Otherwise the view's CLOCK_TICK feedback is used.
   */
  private fun tickVibe() {
    if (!sysHapticsOn()) return
    val vib = vibrator
    if (vib != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      val fx = VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        vib.vibrate(fx, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH))
      else vib.vibrate(fx)
      return
    }
    view?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
  }

  /**
   * Level 0 is silent and level 1 uses the vibrator tick. Higher levels use the view's key
   * feedback, with a distinct constant for function keys.
   */
  fun hapticKey(function: Boolean) { when (s.hapticLevel) {
    0 -> {}; 1 -> tickVibe()
    else -> view?.performHapticFeedback(if (function) HapticFeedbackConstants.VIRTUAL_KEY else HapticFeedbackConstants.KEYBOARD_TAP)
  }
  }

  fun hapticHeavy() { if (s.hapticLevel > 0) view?.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) }

  fun hapticTick() { if (s.hapticLevel == 0) return; view?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) it.performHapticFeedback(HapticFeedbackConstants.TEXT_HANDLE_MOVE) else it.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK) } }

  /**
   * The same path as tickVibe, but it also stays silent when hapticLevel is 0.
   */
  fun hapticLight() {
    if (s.hapticLevel == 0 || !sysHapticsOn()) return
    val vib = vibrator
    if (vib != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { val fx = VibrationEffect.createPredefined(VibrationEffect.EFFECT_TICK); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) vib.vibrate(fx, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_TOUCH)) else vib.vibrate(fx); return }
    view?.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
  }

  /**
   * Uses REJECT on R and later and LONG_PRESS on older releases.
   */
  fun hapticReject() { if (s.hapticLevel == 0) return; view?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) it.performHapticFeedback(HapticFeedbackConstants.REJECT) else it.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS) } }

  fun loadEngine(factory: () -> PinyinEngine) {
    scope.launch {
      // The engine is built on the engine thread. It is published only when construction returns.
      val g = withContext(engineDispatcher) { loadEngine(factory, this@KbController) }
      engine = g
      // If setIdentity ran while the engine was still loading, the engine's identity differs from
      // the requested one and is applied now.
      if (g.identity != identityLayer) setIdentity(identityLayer, identityHot)
      if (s.composing.isNotEmpty()) refreshCands()
    }
  }

  private fun syncComposing() { actions.setComposing(PinyinSyllables.display(s.composing)) }

  /**
   * The raw pinyin as a single candidate that consumes all of it: "nihao" becomes "nihao" with
   * consumed 5.
   */
  private fun fallback(py: String) = listOf(PinyinCandidate(py, py.length))

  /**
   * Cancels any candidate computation in flight and closes an open forget prompt, because the
   * shown candidates are about to change.
   */
  private fun refreshCands() {
    val py = s.composing
    candJob?.cancel()
    if (s.forgetTarget != null) s.forgetTarget = null
    // With empty pinyin every candidate list is cleared at once, without touching the engine.
    if (py.isEmpty()) { s.cands = emptyList(); s.candsFor = ""; s.expanded = false; s.expandedList = emptyList(); return }
    candJob = scope.launch {
      val g = engine
      val raw =
        if (g == null) fallback(py)
        else withContext(engineDispatcher) { RefreshCandidates(g, py).run() }
      // A result is dropped if the user typed or deleted while it was being computed.
      if (s.composing != py) return@launch
      s.cands = withEmoji(preferNext(raw, py), py)
      s.candsFor = py
      // An open expanded list is reloaded from scratch for the new pinyin.
      if (s.expanded) loadExpanded(reset = true)
    }
  }

  /**
   * A synchronous variant used when committing. It reuses the cached list only when that list was
   * made for the current pinyin and is not empty. Otherwise runBlocking makes the caller wait
   * until all engine work queued ahead of it has finished too.
   */
  private fun candsNow(): List<PinyinCandidate> {
    val py = s.composing
    if (s.candsFor == py && s.cands.isNotEmpty()) return s.cands
    val g = engine ?: return fallback(py)
    val out = withEmoji(preferNext(runBlocking(engineDispatcher) { candsNow(g, py) }, py), py)
    s.cands = out; s.candsFor = py; return out
  }

  /**
   * If emoji injection fails, the plain list is kept.
   */
  private fun withEmoji(list: List<PinyinCandidate>, py: String): List<PinyinCandidate> =
    runCatching { EmojiSuggest.inject(list, py, s.emojiRecents.toList()) }.getOrDefault(list)

  /**
   * Keeps recents most-recent first without duplicates, caps them at 32 and saves them after every
   * change.
   */
  private fun rememberEmoji(e: String) {
    s.emojiRecents.remove(e); s.emojiRecents.add(0, e)
    while (s.emojiRecents.size > 32) s.emojiRecents.removeAt(s.emojiRecents.lastIndex)
    actions.saveEmojiRecents(s.emojiRecents.toList())
  }

  /**
   * lastWord is cleared so that no learned word pair spans a change of the learning setting.
   */
  fun setLearningAllowed(allowed: Boolean) { learningAllowed = allowed; lastWord = "" }

  /**
   * True only for non-empty text whose every character lies in U+4E00..U+9FFF: "你好" passes, "你a"
   * and "" do not.
   */
  private fun isHan(t: String) = t.isNotEmpty() && t.all { it.code in 0x4E00..0x9FFF }

  /**
   * Among the first 12 candidates, those that consume the whole pinyin and appear in the lexicon's
   * list of likely next words are moved to the front. Example: list [A, B, C] where only C follows
   * lastWord becomes [C, A, B].
   */
  private fun preferNext(list: List<PinyinCandidate>, py: String): List<PinyinCandidate> {
    val a = adaptive ?: return list
    if (lastWord.isEmpty() || list.size < 2) return list
    val nxt = a.nextOf(lastWord, 8, 2)
    if (nxt.isEmpty()) return list
    val promoted = list.take(12).filter { it.consumed == py.length && it.text in nxt }.sortedWith(PreferNextComparator(nxt))
    // The list is returned as it is when nothing qualifies or when the top candidate already
    // leads.
    if (promoted.isEmpty() || promoted[0] == list[0]) return list
    return promoted + list.filter { it !in promoted }
  }

  private fun learnSeq(word: String) {
    // While learning is not allowed, lastWord is cleared, so no chain builds up that could be
    // learned later.
    if (!learningAllowed) { lastWord = ""; return }
    val a = adaptive; val prev = lastWord
    // lastWord is updated even when nothing is learned. Only the last 8 characters are kept, so a
    // 10-character commit keeps its last 8.
    lastWord = if (isHan(word)) word.takeLast(8) else ""
    // A pair is learned only when both the previous and the current commit are Han. Any non-Han
    // commit breaks the chain.
    if (a == null || prev.isEmpty() || lastWord.isEmpty()) return
    val next = lastWord
    scope.launch {
      val dump = withContext(engineDispatcher) { learnSeq(a, prev, next, this@KbController) }
      dump?.let { onLearnedNext?.invoke(it) }
    }
  }

  fun toggleExpanded() {
    if (s.composing.isEmpty()) return
    s.expanded = !s.expanded
    if (s.expanded) loadExpanded(reset = true) else s.expandedList = emptyList()
  }

  fun loadExpanded(reset: Boolean = false) {
    // reset starts again at 120. Otherwise the limit grows by 120 only when the current list
    // filled it: 120 items at limit 120 asks for 240, while 87 items means there are no more, so
    // nothing is done.
    if (reset) expandedLimit = 120 else if (s.expandedList.size < expandedLimit) return else expandedLimit += 120
    val py = s.composing; val short = s.cands; val limit = expandedLimit
    val g = engine
    // Without an engine, the short list is shown as the expanded list.
    if (g == null) { s.expandedList = short; return }
    scope.launch {
      val out = withContext(engineDispatcher) { loadExpanded(g, py, short, limit) }
      // The result is dropped if the pinyin changed or the panel was closed in the meantime.
      if (s.composing == py && s.expanded) s.expandedList = out
    }
  }

  fun commitCandidate(i: Int, fromExpanded: Boolean = false) {
    // Indexes into the expanded list when the tap came from it. Otherwise it uses the current
    // candidates, which may be computed synchronously. An index out of range is ignored.
    val list = if (fromExpanded) s.expandedList else candsNow()
    val c = list.getOrNull(i) ?: return
    commitPinyin(c)
  }

  fun commitShown(c: PinyinCandidate) { if (canCommitShown(s.composing, s.candsFor, c.consumed)) commitPinyin(c) }

  fun openMicPermission() { s.notice = null; actions.openMicPermission() }

  var onLearned: ((String) -> Unit)? = null
  var onLearnedNext: ((String) -> Unit)? = null
  var onBlocked: ((String) -> Unit)? = null
  var onEnLearned: ((String) -> Unit)? = null
  var nextCount = 0; var learnCount = 0

  private fun commitPinyin(c: PinyinCandidate) {
    // An emoji candidate ends composing entirely and clears lastWord, so no sequence is learned
    // across an emoji.
    if (c.isEmoji) {
      actions.commit(c.text); rememberEmoji(c.text)
      s.composing = ""; s.cands = emptyList(); s.candsFor = ""; s.expanded = false; s.expandedList = emptyList()
      lastWord = ""; clearPredictions(); scheduleCorrectionCheck(); return
    }
    // The text is committed first. The correction check is then scheduled with the short
    // after-pick delay, and the learning hooks follow.
    actions.commit(c.text)
    scheduleCorrectionCheck(afterPick = true)
    usage(c.text, voice = false)
    learnSeq(c.text)
    committed(c.text)
    // The pinyin the candidate consumed, clamped to the composing length: with "nihaoma" and
    // consumed 5, "nihao" is learned for the text and "ma" stays.
    val py = s.composing.take(c.consumed.coerceAtMost(s.composing.length))
    // Pinyin learning needs at least one Han character in the committed text.
    if (learningAllowed && py.isNotEmpty() && c.text.any { it.code in 0x4E00..0x9FFF }) adaptive?.let { a ->
      scope.launch {
        val dump = withContext(engineDispatcher) { commitPinyinDump(a, py, c, this@KbController) }
        dump?.let { onLearned?.invoke(it) }
      }
    }
    s.composing = s.composing.drop(c.consumed.coerceAtMost(s.composing.length))
    s.expanded = false; s.expandedList = emptyList()
    // Leftover pinyin gets fresh candidates. Otherwise predictions for the committed text are
    // fetched.
    if (s.composing.isNotEmpty()) { syncComposing(); refreshCands() } else { s.cands = emptyList(); s.candsFor = ""; predict(c.text) }
  }

  private fun predict(committed: String) {
    // lastWord has already been updated by learnSeq, so prev is the committed word itself, or
    // empty for non-Han text.
    val g = engine ?: return
    val a = adaptive
    val prev = lastWord
    // Predictions are discarded if the user has started composing again before they arrive.
    scope.launch { val out = withContext(engineDispatcher) { g.predict(committed, a, prev) }; if (s.composing.isEmpty()) s.predictions = out }
  }

  fun commitPrediction(i: Int) {
    val w = s.predictions.getOrNull(i) ?: return
    actions.commit(w); s.predictions = emptyList()
    // Emoji predictions without Han characters are only recorded as recent emoji and break the
    // word chain.
    if (EmojiSuggest.isEmoji(w) && w.none { it.code in 0x4E00..0x9FFF }) { rememberEmoji(w); lastWord = ""; return }
    // Otherwise the same chain runs as for a candidate pick, without pinyin learning, and
    // predictions continue from the new word.
    scheduleCorrectionCheck(afterPick = true)
    learnSeq(w)
    committed(w)
    predict(w)
  }

  /**
   * Scans back over letters, apostrophes and hyphens in the last 40 characters: "say don't" gives
   * "don't". Text made only of such characters is returned whole.
   */
  private fun enWordBefore(): String {
    val t = actions.textBefore(40)
    var i = t.lastIndex
    while (i >= 0) { val c = t[i]; if (!c.isLetter() && c != '\'' && c != '-') return t.substring(i + 1); i-- }
    return t
  }

  fun updateEn() {
    // Suggestions appear only in English mode, on the letters page, with suggestions turned on. A
    // word that starts with an apostrophe or hyphen gets none.
    if (!s.zh && s.enSuggestOn && s.page == Page.Letters) {
      val w = enWordBefore()
      s.enSuggestions = if (w.isEmpty() || !w[0].isLetter()) emptyList() else en?.suggest(w) ?: emptyList()
    } else if (s.enSuggestions.isNotEmpty()) s.enSuggestions = emptyList()
  }

  fun commitEn(i: Int) {
    val w = s.enSuggestions.getOrNull(i) ?: return
    // The typed prefix is deleted before the suggestion and a trailing space are committed, so the
    // word is replaced rather than appended to.
    val prefixLen = enWordBefore().length
    actions.deleteBefore(prefixLen)
    actions.commit("$w ")
    usage(w, voice = false)
    s.enSuggestions = emptyList()
    enLearn(w)
  }

  private fun enLearn(w: String) {
    if (!learningAllowed) return
    val completer = en ?: return
    completer.learn(w)
    // The completer learns every word, but its dump is sent on the 1st, 6th, 11th and so on,
    // because the count modulo 5 is 1 there.
    if (++enCount % 5 == 1) onEnLearned?.invoke(completer.dump())
  }

  fun clearPredictions() { if (s.predictions.isNotEmpty()) s.predictions = emptyList() }

  /**
   * Only all-Han, non-emoji text can be forgotten. A strong haptic marks the prompt.
   */
  fun beginForget(t: String) { if (isHan(t) && !EmojiSuggest.isEmoji(t)) { hapticHeavy(); s.forgetTarget = t } }
  fun cancelForget() { s.forgetTarget = null }
  /**
   * Exceptions from the name callback are swallowed, and the word leaves the predictions at once.
   * The lexicon work runs on the engine thread, and its dumps are forwarded afterwards.
   */
  fun confirmForget() {
    val t = s.forgetTarget ?: return
    s.forgetTarget = null; hapticKey(true)
    runCatching { onForgetName?.invoke(t) }
    if (s.predictions.isNotEmpty()) s.predictions = s.predictions.filter { it != t }
    val a = adaptive ?: return
    // candsFor is cleared so candsNow will not reuse candidates that may still contain the
    // forgotten word.
    scope.launch { val r = withContext(engineDispatcher) { confirmForget(a, t, this@KbController) }; onBlocked?.invoke(r.first); onLearnedNext?.invoke(r.second); onLearned?.let { cb -> val dump = withContext(engineDispatcher) { confirmForgetDump(a) }; cb(dump) }; if (s.composing.isNotEmpty()) { s.candsFor = ""; refreshCands() } }
  }

  /**
   * Commits the first candidate, computing candidates synchronously if none are cached.
   */
  private fun flushComposing() { if (s.composing.isNotEmpty()) commitCandidate(0); clearPredictions() }

  fun typeLetter(l: String) {
    // During emoji search, typed keys go into the query and not into the host.
    if (s.emojiSearching) { s.emojiQuery += l; return }
    clearPredictions()
    // Pinyin composing happens only in Chinese mode, on the letters page, with shift off. After 60
    // letters further letters are ignored.
    if (s.zh && s.page == Page.Letters && s.shift == ShiftState.Off) { if (s.composing.length >= 60) return; s.composing += l; syncComposing(); refreshCands(); return }
    flushComposing()
    // A one-shot shift (On) goes back to Off after one letter. Locked stays.
    val out = if (s.shift != ShiftState.Off) l.uppercase(Locale.ROOT) else l
    actions.commit(out); scheduleCorrectionCheck()
    if (s.shift == ShiftState.On) s.shift = ShiftState.Off
    lastWord = ""
    updateEn()
  }

  fun typeSymbol(sym: String) {
    if (s.emojiSearching) { s.emojiQuery += sym; return }
    flushComposing()
    // In English mode, the word finished by the symbol is learned.
    if (!s.zh) {
      val w = enWordBefore()
      if (w.isNotEmpty()) { enLearn(w) }
    }
    actions.commit(sym); lastWord = ""; scheduleCorrectionCheck()
    if (s.enSuggestions.isNotEmpty()) s.enSuggestions = emptyList()
  }

  fun delete() {
    if (s.emojiSearching) { s.emojiQuery = s.emojiQuery.dropLast(1); return }
    clearPredictions()
    if (s.composing.isNotEmpty()) {
      // While composing, delete removes the last pinyin letter. When it becomes empty, the host's
      // composing text is cleared explicitly.
      s.composing = s.composing.dropLast(1)
      if (s.composing.isEmpty()) actions.setComposing("") else syncComposing()
      refreshCands()
    } else { actions.delete(); lastWord = ""; if (!s.zh) updateEn() }
    scheduleCorrectionCheck()
  }

  /**
   * n is the repeat count of a held delete key. After 20 repeats with no composing, whole chunks
   * are deleted. The return value is the delay before the next step: 80 ms per character, 120 ms
   * per chunk.
   */
  fun deleteHoldStep(n: Int): Long {
    if (n > 20 && s.composing.isEmpty() && !s.emojiSearching) { deleteWordChunk(); return 120L }
    delete()
    return 80L
  }

  fun deleteWordChunk() {
    val t = actions.textBefore(64)
    if (t.isEmpty()) return
    clearPredictions()
    val n = wordChunkLen(t)
    // A chunk length of zero falls back to a single-character delete.
    if (n > 0) actions.deleteBefore(n) else actions.delete()
    lastWord = ""
    if (!s.zh) updateEn()
    scheduleCorrectionCheck()
  }

  fun clearAllText() {
    if (s.emojiSearching) { s.emojiQuery = ""; return }
    if (s.composing.isNotEmpty()) { s.composing = ""; actions.setComposing(""); refreshCands() }
    s.expanded = false; s.expandedList = emptyList(); clearPredictions()
    actions.clearAll(); lastWord = ""
    if (!s.zh) updateEn()
    scheduleCorrectionCheck()
  }

  /**
   * Pending pinyin is committed first, and any open panel closes.
   */
  fun emoji() { flushComposing(); s.emojiSearching = false; s.emojiQuery = ""; s.showEmoji = true; s.panel = Panel.None }
  fun closeEmoji() { s.showEmoji = false; s.emojiSearching = false; s.emojiQuery = "" }
  fun startEmojiSearch() { s.emojiQuery = ""; s.emojiSearching = true }
  fun insertEmoji(e: String) { actions.commit(e); rememberEmoji(e) }
  /**
   * Outside search, this deletes in the host directly and bypasses composing.
   */
  fun emojiDelete() { if (s.emojiSearching) delete() else actions.delete() }

  fun shiftPressed() {
    val now = SystemClock.uptimeMillis()
    // Off goes to On. On goes to Locked when pressed again within 320 ms of the last press,
    // otherwise back to Off. Locked goes to Off. Two taps 200 ms apart lock shift.
    s.shift = when (s.shift) { ShiftState.Off -> ShiftState.On; ShiftState.On -> if (now - lastShift < 320) ShiftState.Locked else ShiftState.Off; ShiftState.Locked -> ShiftState.Off }
    lastShift = now
  }

  fun toggleLayout() { flushComposing(); s.page = if (s.page == Page.Letters) Page.Numbers else Page.Letters; s.symbols = false }
  fun toggleSymbols() { s.symbols = !s.symbols }
  /**
   * Pending pinyin is committed so it does not carry over into the other language.
   */
  fun toggleLang() { appCtx?.let { TopBarTips.did(it, "langSwitch") }; flushComposing(); s.emojiSearching = false; s.zh = !s.zh; updateEn() }

  fun spaceTap() {
    if (s.emojiSearching) { s.emojiQuery += " "; return }
    clearPredictions()
    when {
      // In Chinese mode, space picks the first candidate instead of inserting a space.
      s.zh && s.composing.isNotEmpty() -> commitCandidate(0)
      else -> { if (!s.zh) { val w = enWordBefore(); if (w.isNotEmpty()) { enLearn(w) } }
        actions.commit(" "); lastWord = ""; scheduleCorrectionCheck()
        if (s.enSuggestions.isNotEmpty()) s.enSuggestions = emptyList() }
    }
  }

  fun returnKey() {
    if (s.emojiSearching) { s.emojiSearching = false; s.emojiQuery = ""; s.showEmoji = true; return }
    clearPredictions()
    // Return while composing commits the raw letters, not a candidate.
    if (s.composing.isNotEmpty()) { actions.commit(s.composing); s.composing = ""; refreshCands() } else actions.enter()
  }

  fun spaceDown(fromPanel: Boolean = false) {
    // Per-press flags are reset, because spaceUp reads them to decide how this press ends.
    s.spacePressed = true; s.notice = null; holdBlocked = false; flushedOnHold = false; swipedOff = false; earlyArmed = false
    firstOnscreenLogged = false
    // While composing, the threshold is longer, so a quick space that picks the first candidate is
    // less likely to start a hold.
    holdDelay = if (s.composing.isNotEmpty()) COMPOSING_HOLD_MS else HOLD_MS
    pressAt = SystemClock.uptimeMillis()
    Latency.begin("space_down")
    holdJob?.cancel()
    holdJob = scope.launch {
      val rec = recorder; val app = appCtx
      // Early arm: if every requirement already holds at the press, recording and the session
      // start at once, so speech before the threshold is not lost. tryAcquire is consumed only
      // after the other checks pass.
      if (rec != null && VoiceRecorder.hasPermission(rec.ctxRef) && app != null &&
        Consent.granted(app) && AccountStore.isSignedIn(app) && !RateGate.cooling() && RateGate.tryAcquire()) {
        // Any earlier voice result is ended, keeping its live text in the host.
        endResult(keep = true)
        Latency.mark("early_arm_begin")
        val sk = startSession(app); s.micLevel = 0f
        val ok = rec.start({ buf, n -> sk.feed(buf, n) }, { v ->
          val t = v.toFloat(); s.micLevel += (t - s.micLevel) * if (t > s.micLevel) 0.2f else 0.05f
        })
        if (ok) { earlyArmed = true; s.recording = true; Latency.mark("early_arm_ok") }
        else { cancelSession(); Latency.mark("early_arm_audio_fail") }
      } else Latency.mark("early_arm_skip")
      // A tap is cancelled by spaceUp during this wait and never reaches the hold state.
      delay(holdDelay)
      Latency.mark("hold_threshold")
      // Without an early arm, the requirements are checked in order: sign-in, mic permission,
      // consent, rate limit. The first failure shows its notice and ends the hold. noticeTapped
      // routes by words inside these notices.
      if (!earlyArmed) {
        when {
          app == null || !AccountStore.isSignedIn(app) -> {
            hapticReject(); holdBlocked = true; s.notice = "请先登录 · 点这里去登录"; return@launch
          }
          rec == null || !VoiceRecorder.hasPermission(rec.ctxRef) -> {
            hapticReject(); holdBlocked = true; s.notice = "麦克风未授权 · 点这里去「开口」App 授权"; return@launch
          }
          !Consent.granted(app) -> {
            hapticReject(); holdBlocked = true; s.notice = "未同意数据说明，在线语音已关闭 · 点这里去开启"; return@launch
          }
          RateGate.cooling() || !RateGate.tryAcquire() -> {
            hapticReject(); holdBlocked = true; s.notice = "用得太快了，歇几秒再试"; return@launch
          }
        }
        if (fromPanel) { s.panelHold = true; s.panel = Panel.None }
        endResult(keep = true)
        val sk = startSession(app)
        s.micLevel = 0f
        val ok = rec.start({ buf, n -> sk.feed(buf, n) }, { v ->
          val t = v.toFloat(); s.micLevel += (t - s.micLevel) * if (t > s.micLevel) 0.2f else 0.05f
        })
        if (!ok) { cancelSession(); hapticReject(); holdBlocked = true; s.notice = "麦克风被占用或打不开"; return@launch }
        s.recording = true
      }
      if (fromPanel) { s.panelHold = true; s.panel = Panel.None }
      // Records whether reaching the hold committed pinyin, so a hold that ends as a tap can
      // report it.
      flushedOnHold = s.composing.isNotEmpty(); flushComposing()
      s.holding = true; s.topTip = null; startCapTimer(); s.cancelling = false; hapticHeavy()
      appCtx?.let { TopBarTips.did(it, "voice") }
      Latency.mark("holding_ui")
    }
  }

  fun spaceMove(relX: Float, kbY: Float) {
    // Before the hold starts, moving into the zone below kbY 91 only marks a swipe-off.
    if (!s.holding) { if (kbY < 91f) swipedOff = true; return }
    s.fingerX = relX.coerceIn(0f, 1f); val inCancel = kbY < 91f
    // Haptics fire only when the finger crosses the cancel zone boundary, not on every move.
    if (inCancel != s.cancelling) { s.cancelling = inCancel; if (inCancel) hapticReject() else hapticTick() }
  }

  /**
   * Returns whether the release was consumed. False leaves the release unhandled.
   */
  fun spaceUp(): Boolean {
    holdJob?.cancel(); capJob?.cancel(); capJob = null; s.spacePressed = false
    val dur = SystemClock.uptimeMillis() - pressAt
    if (!s.holding) {
      // A release before the hold threshold stops any early recording and discards its audio and
      // session.
      if (earlyArmed || recorder?.isRecording == true) {
        recorder?.stop(true)
        cancelSession(); s.recording = false; s.micLevel = 0f; earlyArmed = false
        Latency.mark("early_arm_cancelled_tap")
      }
      // The release counts as handled after a swipe-off, or after a refused hold held for at least
      // TAP_GRACE_NO_MIC_MS.
      val handled = swipedOff || (holdBlocked && dur >= TAP_GRACE_NO_MIC_MS)
      holdBlocked = false
      return handled
    }
    // A hold released within TAP_GRACE_MS after the threshold, not cancelled and not started from
    // a panel, is treated as a tap. Its recording is discarded.
    if (!s.cancelling && dur < holdDelay + TAP_GRACE_MS && !s.panelHold) {
      recorder?.stop(true); cancelSession(); s.recording = false; s.micLevel = 0f
      s.holding = false; s.cancelling = false; s.fingerX = 0.5f
      return flushedOnHold
    }
    val cancel = s.cancelling
    s.holding = false; s.cancelling = false; s.fingerX = 0.5f
    val panelHold = s.panelHold; s.panelHold = false
    val res = recorder?.stop(cancel)
    s.recording = false; s.micLevel = 0f
    recorder?.let { r -> res?.let { r2 -> if (r.saveWav) s.lastRecording = "${r2.file.name} · ${"%.1f".format(r2.durationMs / 1000f)}s" } }
    when {
      cancel -> { cancelSession(); discardLive(); flash("已取消") }
      // Recordings shorter than 300 ms, or no recording at all, are dropped without recognition.
      res == null || res.durationMs < 300 -> { cancelSession(); discardLive(); flash("说话太短，没有识别") }
      else -> {
        // The translate decision is fixed here for the whole session, so later setting changes do
        // not affect results in flight.
        sessTranslate = !s.translateOff && s.autoTranslate
        lastSpeechMs = res.durationMs; s.toneNow = s.tone
        // When translating, the stop message carries translation parameters with empty text.
        // Otherwise it carries none.
        sock?.stop(if (sessTranslate) translateParams("").json(false) else null)
        s.vPhase = VPhase.Recognizing
        if (sessTranslate) { s.fromHost = false; s.chosen = null; s.panel = Panel.Result } else s.notice = "识别中…"
      }
    }
    // Cancelling a hold started from a panel returns to the result panel if there are candidates
    // to show.
    if (panelHold && cancel && s.vCands.isNotEmpty()) s.panel = Panel.Result
    return true
  }

  fun toggleLangPanel() { s.panel = if (s.panel == Panel.Lang) Panel.None else Panel.Lang }
  fun selectTarget(l: Lang) {
    s.translateOff = false
    // Recents hold at most the 2 previous targets, most recent first, never the current one.
    // Target en with recents [ja], picking fr, gives recents [en, ja] and target fr.
    if (l.code != s.target.code) { s.recents.remove(s.target.code); s.recents.add(0, s.target.code); while (s.recents.size > 2) s.recents.removeAt(s.recents.lastIndex)
      s.recents.remove(l.code); s.target = l }
    actions.setLang(l.code); s.panel = Panel.None
  }
  fun selectNoTranslate() { s.translateOff = true; actions.setLang("none"); s.panel = Panel.None }
  private fun flash(msg: String, ms: Long = 2600) { s.notice = msg; scope.launch { flash(ms, this@KbController, msg) } }

  /**
   * The current session. Each listener callback compares against it, so events from a replaced or
   * cancelled socket are ignored.
   */
  @Volatile private var sock: TranscribeSocket? = null
  private var tokenJob: Job? = null
  private var translateJob: Job? = null
  /**
   * The text this controller last wrote into the host for the live result. replaceLive diffs new
   * text against it.
   */
  private var liveInserted = ""
  /**
   * Set after an auth error, so the next session fetches its token with retry once.
   */
  private var authRetryOnce = false

  /**
   * Translating into Chinese asks for one candidate and sends no scene, tone, names or glossary.
   */
  internal fun translateParams(text: String) = if (s.toZh) TranslateParams(text = text, targetLang = "zh", numCandidates = 1)
    else TranslateParams(text = text, targetLang = s.target.code, scene = s.scene, tone = s.toneNow, names = s.names, glossary = s.glossary)

  private fun startSession(ctx: Context): TranscribeSocket {
    // The socket is created and returned at once. The token is fetched afterwards, so recording
    // can start feeding audio right away.
    resetVoice()
    s.vPhase = VPhase.Listening
    lateinit var sk: TranscribeSocket
    sk = TranscribeSocket(ctx, object : TranscribeSocket.Listener {
      override fun onTranscript(text: String, isFinal: Boolean) { if (sock === sk) gotTranscript(text, isFinal) }
      override fun onTranslation(ev: TEvent) { if (sock === sk) applyEvent(ev) }
      override fun onError(code: String, message: String) { if (sock === sk) sessionError(code, message) }
      override fun onDone() { if (sock === sk) sessionDone() }
    })
    sock = sk
    tokenJob?.cancel()
    tokenJob = scope.launch {
      Latency.mark("token_fetch_begin")
      // The retry flag is used by one fetch only, then cleared.
      val retry = authRetryOnce; authRetryOnce = false
      val token = try {
          (DeviceAuth.peekFast(ctx, retry)?.also { Latency.mark("token_peek_fast") })
            ?: DeviceAuth.token(ctx, retry)
      }
      catch (e: DeviceAuth.Err) { if (e is DeviceAuth.Limited) RateGate.coolFor(e.retryAfter); if (sock === sk) sessionError(e.code, e.message ?: "连不上服务"); return@launch }
      catch (e: Exception) { if (sock === sk) sessionError("NET", netMessage(e)); return@launch }
      Latency.mark("token_fetch_done")
      // The socket is not opened if a newer session or a cancel replaced it during the token
      // fetch.
      if (sock !== sk) return@launch
      val start = JSONObject().put("type", "start").put("sample_rate", 16000).put("format", "pcm")
        .put("language_hints", JSONArray(listOf("zh", "en")))
      namesJson(s.names)?.let { start.put("names", it) }
      // Hotwords combine names, glossary Chinese terms and identity hot words. They are kept only
      // at lengths 2 to 12, deduplicated and capped at 200.
      val hot = (s.names.map { it.text } + s.glossary.map { it.zh } + identityHot).filter { it.length in 2..12 }.distinct().take(200)
      if (hot.isNotEmpty()) start.put("hotwords", JSONArray(hot))
      // A null token is reported as a network error instead of opening the socket.
      sk.open(token ?: run { if (sock === sk) sessionError("NET", "连不上服务"); return@launch }, start)
    }
    return sk
  }
  /**
   * The phase is reset only from Listening or Recognizing, so translation, done and error states
   * stay visible.
   */
  private fun cancelSession() { tokenJob?.cancel(); tokenJob = null; sock?.cancel(); sock = null
    if (s.vPhase == VPhase.Listening || s.vPhase == VPhase.Recognizing) s.vPhase = VPhase.Idle }
  private fun resetVoice() { translateJob?.cancel(); translateJob = null
    s.vPhase = VPhase.Idle; s.vTranscript = ""; s.vCands.clear(); s.lastChosen = null; s.vError = null
    s.vIntent = ""; s.chosen = null; s.toZh = false }

  /**
   * The transcript goes live into the host unless a translation candidate is already chosen.
   * Partial text just replaces the live text, while final text is also checked against the host.
   */
  private fun gotTranscript(text: String, isFinal: Boolean) {
    s.vTranscript = text
    s.resultSource = text
    if (s.chosen == null) {
      val firstChars = !firstOnscreenLogged && text.isNotEmpty()
      if (firstChars) { firstOnscreenLogged = true; Latency.mark("first_onscreen_begin", "final=$isFinal chars=${text.length}") }
      if (isFinal) ensureLiveOnScreen(text) else replaceLive(text)
      if (firstChars) { Latency.mark("first_onscreen_done"); Latency.end("first_char") }
    }
    if (isFinal) {
      appCtx?.let { ctx -> val ms = lastSpeechMs; val target = if (sessTranslate) s.target.code else "zh"; if (text.isNotBlank()) scope.launch(Dispatchers.IO) { AccountStore.logVoice(ctx, text, ms, target) } }
      // A blank final transcript removes the live text and resets the session.
      if (text.isBlank()) { sock = null; discardLive(); resetVoice(); s.panel = Panel.None; flash("没有听清，再说一次"); return }
      if (!sessTranslate) committed(text)
      // Without translation, the final text stays in the host, the session ends, and a correction
      // watch starts on it.
      if (!sessTranslate) { ensureLiveOnScreen(text); commitLive(); s.vPhase = VPhase.Done; sock = null; if (s.notice == "识别中…") s.notice = null; startCorrectionWatch(text); usage(text, voice = true); return }
      // Done and Error are kept. Otherwise the session moves on to translating.
      if (s.vPhase != VPhase.Done && s.vPhase != VPhase.Error) s.vPhase = VPhase.Translating
    }
  }
  private fun sessionError(code: String, message: String) {
    sock = null
    if (s.notice == "识别中…") s.notice = null
    // Auth errors invalidate the stored token and make the next session's fetch retry once.
    if (DeviceAuth.isAuthError(code) || code == "TOKEN_INVALID" || code == "UNAUTHORIZED") {
      authRetryOnce = true; appCtx?.let { DeviceAuth.invalidate(it, true) }
    }
    // If some transcript exists it is kept in the host and the error is shown with it. Without
    // translation it is committed at once.
    if (s.vTranscript.isNotBlank()) { ensureLiveOnScreen(s.vTranscript); s.vError = message; s.vPhase = VPhase.Error
      if (!sessTranslate) { commitLive(); s.panel = Panel.None; flash(message) }; return }
    discardLive(); resetVoice(); s.panel = Panel.None
    flash(if (DeviceAuth.isAuthError(code) || code == "TOKEN_INVALID") "正在重新连接服务，请再按住说一次" else message, 3500)
  }
  private fun sessionDone() {
    sock = null
    if (s.notice == "识别中…") s.notice = null
    when (s.vPhase) {
      // If the session ends before any translation event arrives, it keeps the transcript without
      // translation, and reports an error with translation.
      VPhase.Recognizing, VPhase.Listening -> {
        if (s.vTranscript.isBlank()) { discardLive(); resetVoice(); s.panel = Panel.None; flash("没有听清，再说一次"); return }
        if (!sessTranslate) { ensureLiveOnScreen(s.vTranscript); commitLive(); s.vPhase = VPhase.Done; return }
        s.vPhase = VPhase.Error; s.vError = "没有收到翻译"
      }
      // Translating counts as done only if at least one candidate has English text and was not
      // dropped.
      VPhase.Translating -> if (s.vCands.none { it.english.isNotBlank() && !it.dropped }) { s.vPhase = VPhase.Error; s.vError = s.vError ?: "没有收到翻译" } else s.vPhase = VPhase.Done
      else -> {}
    }
  }
  private fun updateVCand(i: Int, transform: (VCand) -> VCand) {
    // Only indexes 0 to 5 are kept. The list grows with placeholder candidates up to the index.
    if (i !in 0..5) return
    while (s.vCands.size <= i) s.vCands.add(VCand(s.vCands.size)); s.vCands[i] = transform(s.vCands[i])
  }
  internal fun applyEvent(ev: TEvent) { when (ev) {
    is TEvent.Start -> { updateVCand(ev.i) { it.copy(label = ev.label) }; s.vPhase = VPhase.Translating; s.vError = null }
    is TEvent.Delta -> { updateVCand(ev.i) { it.copy(english = it.english + ev.text) }; s.vPhase = VPhase.Translating }
    is TEvent.Done -> {
      updateVCand(ev.i) { it.copy(label = ev.label.takeIf { l -> l.isNotEmpty() } ?: it.label, english = ev.english.takeIf { e -> e.isNotEmpty() } ?: it.english, done = true) }
      // If the user already picked this candidate while it was streaming, it is picked again so
      // the final text replaces the partial one.
      if (s.chosen == ev.i) pickResult(ev.i)
    }
    is TEvent.Back -> updateVCand(ev.i) { it.copy(back = ev.backZh, diffNote = ev.diffNote) }
    is TEvent.Dropped -> updateVCand(ev.i) { it.copy(dropped = true) }
    is TEvent.Meta -> s.vIntent = ev.intent
    // Finishing with every candidate dropped is reported as an error.
    TEvent.Finished -> if (s.vCands.any { !it.dropped }) s.vPhase = VPhase.Done else { s.vPhase = VPhase.Error; s.vError = "没有生成译文" }
    is TEvent.Error -> { s.vPhase = VPhase.Error; s.vError = ev.message }
  } }

  /**
   * Only the part after the common prefix is rewritten: live "你好吗" and new "你好呀" share 2
   * characters, so 1 is deleted and "呀" is inserted.
   */
  private fun replaceLive(newText: String) {
    if (newText == liveInserted) return
    var common = 0
    while (common < liveInserted.length && common < newText.length && liveInserted[common] == newText[common]) common++
    if (common > 0 && common < liveInserted.length && liveInserted[common - 1].isHighSurrogate()) common--
    val del = liveInserted.length - common; val ins = if (common < newText.length) newText.substring(common) else ""
    runCatching { actions.replaceBefore(del, ins) }.onFailure {
      // If replaceBefore fails, composing is finished and the difference is applied as a plain
      // delete and commit.
      actions.finishComposing(); if (del > 0) actions.deleteBefore(del); if (ins.isNotEmpty()) actions.commit(ins) }
    liveInserted = newText
  }
  /**
   * Forgets ownership, so the text stays in the host and later live writes do not touch it.
   */
  private fun commitLive() { liveInserted = "" }
  /**
   * Removes the live text from the host.
   */
  private fun discardLive() { replaceLive(""); liveInserted = "" }

  private fun ensureLiveOnScreen(text: String) {
    if (text.isBlank() || s.chosen != null) return
    replaceLive(text)
    // Checks that the host really ends with the text. Otherwise the last live length is replaced
    // by the text, or the text is just committed if that fails.
    val ok = actions.textBefore(text.length + 16).endsWith(text)
    if (ok) return
    Log.w("KaikouIme", "liveCommit mismatch, recovering len=${text.length}")
    val old = liveInserted; liveInserted = ""
    runCatching { actions.replaceBefore(old.length, text) }.onFailure { actions.commit(text) }
    liveInserted = text
  }

  /**
   * Always cancels the session and resets the voice state. keep decides whether the live text
   * stays or is removed.
   */
  private fun endResult(keep: Boolean) { cancelSession(); if (keep) commitLive() else discardLive(); resetVoice() }
  fun endVoiceOnHide() { if (sock != null || s.vPhase != VPhase.Idle) endResult(keep = true); s.panel = Panel.None }

  fun translateTyped() { val text = s.hostText.trim(); if (text.isEmpty()) return; val ctx = appCtx ?: return
    if (!AccountStore.isSignedIn(ctx)) { hapticReject(); s.notice = "请先登录 · 点这里去登录"; return }
    if (!Consent.granted(ctx)) { hapticReject(); s.notice = "未同意数据说明，在线翻译已关闭 · 点这里去开启"; return }
    TopBarTips.did(ctx, "translate"); s.topTip = null
    // Translates into Chinese only when the host text has no Chinese and looks foreign.
    endResult(keep = true); s.toZh = !s.hasChinese && s.hostForeign; s.toneNow = s.tone
    scope.launch(Dispatchers.IO) { AccountStore.logTyped(ctx, text, if (s.toZh) "zh" else s.target.code) }
    s.resultSource = text
    s.vTranscript = text; s.chosen = null; s.fromHost = true; s.panel = Panel.Result; runTranslate(text) }

  fun retryTranslate() { val src = s.resultSource.ifBlank { s.vTranscript }; if (src.isNotBlank()) runTranslate(src) }

  private fun runTranslate(src: String) { val ctx = appCtx ?: return
    if (!AccountStore.isSignedIn(ctx)) { hapticReject(); s.notice = "请先登录 · 点这里去登录"; s.vPhase = VPhase.Error; s.vError = "请先登录后再翻译"; return }
    translateJob?.cancel(); s.vCands.clear(); s.lastChosen = null; s.vError = null; s.vPhase = VPhase.Translating
    translateJob = scope.launch { TranslateRunner(ctx, this@KbController, src).run() } }
  /**
   * Tone changes do not apply to translations into Chinese.
   */
  fun retone(t: String) { if (s.toneNow == t || s.toZh) return; s.toneNow = t; retryTranslate() }

  private fun startCapTimer() { capJob?.cancel(); capJob = scope.launch {
    // Warns after 290 s and ends the hold 10 s later. Each step stops if the hold already ended.
    delay(290_000); if (!s.holding) return@launch; if (!s.cancelling) s.notice = "即将达到 5 分钟上限"
    delay(10_000); if (!s.holding) return@launch; s.cancelling = false; s.notice = "已说满 5 分钟，自动结束"
    // pressAt is moved 60 s back, so spaceUp measures at least 60 s. cancelling was cleared just
    // before, so the recording is sent, not discarded.
    pressAt = SystemClock.uptimeMillis() - 60_000; spaceUp() } }

  fun clipPaste() { val t = actions.readClip(); actions.dismissClip(); if (!t.isNullOrEmpty()) { flushComposing(); endResult(keep = true); s.panel = Panel.None
    actions.commit(t)
    // Foreign clipboard text of at most 2000 characters is also translated into Chinese, if
    // consent and sign-in allow it.
    appCtx?.let { ctx -> val src = t.trim(); if (looksForeign(src) && src.length <= 2000 && Consent.granted(ctx) && AccountStore.isSignedIn(ctx)) {
      // The pasted text is marked as live text, so picking a translation replaces it in place.
      liveInserted = t; s.toZh = true; s.fromHost = false; s.chosen = null; s.vTranscript = src; s.resultSource = src
      s.panel = Panel.Result; runTranslate(src) } } } }
  fun clipDismiss() { actions.dismissClip() }
  fun translateClip() { val t = actions.readClip(); actions.dismissClip(); if (t.isNullOrEmpty()) return; val ctx = appCtx ?: return
    if (!AccountStore.isSignedIn(ctx)) { s.notice = "请先登录 · 点这里去登录"; return }
    if (!Consent.granted(ctx)) { s.notice = "未同意数据说明，在线翻译已关闭 · 点这里去开启"; return }
    // Translated clipboard text is trimmed and cut to 500 characters.
    val src = t.trim().let { if (it.length > 500) it.take(500) else it }
    if (src.isEmpty()) return; flushComposing(); endResult(keep = true); TopBarTips.did(ctx, "translate")
    s.toZh = looksForeign(src); s.fromHost = false; s.chosen = null; s.vTranscript = src; s.resultSource = src
    // The live text is cleared, so picking a result inserts the translation and does not replace
    // anything.
    liveInserted = ""; s.panel = Panel.Result; s.topTip = null; runTranslate(src) }
  fun pickResult(i: Int) { val c = s.vCands.getOrNull(i) ?: return; val en = c.english
    // Host-sourced translations replace the whole host text. Otherwise only the live text is
    // replaced.
    if (en.isBlank() || c.dropped) return; if (s.fromHost) actions.replaceAll(en) else replaceLive(en); s.chosen = i
    val src = s.resultSource
    appCtx?.let { ctx -> scope.launch(Dispatchers.IO) { AccountStore.logPick(ctx, src, en) } } }
  fun insertChinese() { if (s.chosen == null) return; s.lastChosen = s.chosen
    // Puts the source text back in place of the chosen translation and clears the choice.
    if (s.fromHost) actions.replaceAll(s.resultSource) else replaceLive(s.vTranscript); s.chosen = null }
  fun backToTyping() { endResult(keep = true); s.toZh = false; s.panel = Panel.None; s.fromHost = false }

  fun noticeTapped() { val n = s.notice ?: return; s.notice = null
    // Routes by words inside the notice text, so notices must keep those words to stay tappable.
    when { n.contains("登录") -> actions.openApp("account"); n.contains("授权") -> actions.openMicPermission(); n.contains("开启") -> actions.openApp("consent") } }

  companion object {
    /**
     * Hold thresholds in ms: the default, and the longer one used while pinyin is being composed.
     */
    private const val HOLD_MS = 200L
    private const val COMPOSING_HOLD_MS = 350L
  }
}
