/*
 * Holds the keyboard's whole UI state as Compose snapshot state: each property is backed by
 * mutableStateOf, mutableFloatStateOf, mutableStateListOf or mutableStateMapOf. Composables that
 * read a field recompose when it is written, so input handling only has to assign fields to update
 * the view. The enums below give the values for the key page, the shift level and the panel that
 * replaces the key area.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixdafen.kaikou.GlossEntry
import com.ixdafen.kaikou.GlowOption
import com.ixdafen.kaikou.Lang
import com.ixdafen.kaikou.NameEntry
import com.ixdafen.kaikou.glowOptions
import com.ixdafen.kaikou.learn.LearnedToast
import com.ixdafen.kaikou.pinyin.PinyinCandidate
import com.ixdafen.kaikou.targetLangs

/** 键盘全部 UI 状态。 */
class KbState {
    // ── 布局 ──
    var zh by mutableStateOf(true)
    var page by mutableStateOf(Page.Letters)
    var symbols by mutableStateOf(false)   // 数字/符号页
    /**
     * Starts at Off, so a new state object opens with lowercase letters until shift is pressed.
     */
    var shift by mutableStateOf(ShiftState.Off)

    // ── 输入 / 候选 ──
    var composing by mutableStateOf("")
    var panel by mutableStateOf(Panel.None)
    /**
     * Candidate lists are held as whole List values, so readers recompose only when a new list is
     * assigned here, not when an existing list's contents change.
     */
    var cands by mutableStateOf<List<PinyinCandidate>>(emptyList())
    var candsFor by mutableStateOf("")
    var expanded by mutableStateOf(false)
    var expandedList by mutableStateOf<List<PinyinCandidate>>(emptyList())   // 展开层候选
    var predictions by mutableStateOf<List<String>>(emptyList())   // 上屏后的联想

    // ── 模式 ──
    var hasChinese by mutableStateOf(false)    // 草稿是否含中文
    var hostText by mutableStateOf("")         // 宿主输入框文本镜像
    var returnSend by mutableStateOf(true)     // 回车键是否为发送
    /**
     * Reads the first entry of targetLangs when the object is built, so targetLangs must not be
     * empty or construction throws IndexOutOfBoundsException.
     */
    var target by mutableStateOf(targetLangs[0])   // AI 输出语言
    var translateOff by mutableStateOf(false)  // 「不翻译」
    /**
     * Unlike the List fields above, recents and favorites are observable lists, so in-place add,
     * remove or reorder also triggers recomposition; they start as "ja", "en" and "ko", "th",
     * "vi".
     */
    val recents = mutableStateListOf("ja", "en")
    val favorites = mutableStateListOf("ko", "th", "vi")
    var keyPreview by mutableStateOf(true)    // 按键气泡
    var swipeSym by mutableStateOf(true)
    var keyHints by mutableStateOf(true)      // 键位角标
    var showLogo by mutableStateOf(true)      // 空格键 logo
    var clipBarOn by mutableStateOf(true)     // 顶部剪贴板条
    var clipPreview by mutableStateOf(false)  // 剪贴板预览开关
    /**
     * Starts at 2; nothing here limits the range, so any bounds must be kept by the code that sets
     * it.
     */
    var hapticLevel by mutableStateOf(2)      // 触感强度
    var spaceCapsule by mutableStateOf(false) // 空格长按微型胶囊
    var enSuggestOn by mutableStateOf(true)   // 英文候选建议开关
    // ── 聊天增强 ──
    var tone by mutableStateOf("professional") // 语气档位
    var scene by mutableStateOf("auto")        // 场景
    var autoTranslate by mutableStateOf(true)  // 自动翻译开关
    var names by mutableStateOf<List<NameEntry>>(emptyList())         // 人名表
    var glossary by mutableStateOf<List<GlossEntry>>(emptyList())     // 术语表
    var clipOffer by mutableStateOf(false)     // 剪贴板提示
    var clipShown by mutableStateOf("")        // 本次提示的剪贴板文本
    var clipForeign by mutableStateOf(false)   // 剪贴板是外文
    // 顶部小字提示
    var topTip by mutableStateOf<String?>(null)
    var delReveal by mutableStateOf(false)   // 滑动删除已显示
    var delArmed by mutableStateOf(false)   // 滑动删除已触发
    var toZh by mutableStateOf(false)        // 译回中文
    var hostForeign by mutableStateOf(false) // 宿主来信是外文
    var toneNow by mutableStateOf("professional") // 本轮生效的语气 id
    var enSuggestions by mutableStateOf<List<String>>(emptyList()) // 英文候选
    /**
     * Like target, this takes the first entry of glowOptions when the object is built, so
     * glowOptions must not be empty.
     */
    var glow by mutableStateOf(glowOptions[0])
    var spacePressed by mutableStateOf(false)
    var holding by mutableStateOf(false)        // 空格长按态
    var navInsetPx by mutableStateOf(0)        // 导航栏高度（px）
    var cancelling by mutableStateOf(false)    // 上滑取消态
    /**
     * A float state holder stores the value without boxing; 0.5 puts the finger at the horizontal
     * center until a touch updates it.
     */
    var fingerX by mutableFloatStateOf(0.5f)   // 手指横向归一位置（0=左 1=右）
    var panelHold by mutableStateOf(false)     // 面板长按保持
    var vPhase by mutableStateOf(VPhase.Idle)
    var vTranscript by mutableStateOf("")
    val vCands = mutableStateListOf<VCand>()
    var vError by mutableStateOf<String?>(null)
    var vIntent by mutableStateOf("")
    var resultSource by mutableStateOf("")       // 结果草稿的原文
    /**
     * Null means no candidate is selected; otherwise it holds an index into the candidate list.
     */
    var chosen by mutableStateOf<Int?>(null)    // 已选中候选的下标
    var lastChosen by mutableStateOf<Int?>(null) // 上一次选中的候选下标

    var fromHost by mutableStateOf(false)
    // 按压 / 循环击键
    val pressed = mutableStateMapOf<String, Boolean>()   // 正在被按住的键
    /**
     * Maps each cycling key to the value it currently points at, so repeated taps can advance from
     * the stored value.
     */
    val armed = mutableStateMapOf<String, String>()      // 循环键当前指向

    // 表情面板
    var showEmoji by mutableStateOf(false)
    var emojiSearching by mutableStateOf(false)   // 表情搜索态
    var emojiQuery by mutableStateOf("")          // 搜索词
    val emojiRecents = mutableStateListOf<String>()   // 近期 emoji
    var micLevel by mutableFloatStateOf(0f)   // 麦克风音量
    var recording by mutableStateOf(false)   // 正在录音
    var notice by mutableStateOf<String?>(null)      // 顶栏通知
    // 学习提示
    var learned by mutableStateOf<LearnedToast?>(null)
    /**
     * Null means no word is waiting to be forgotten, which readers can use to hide the related
     * prompt.
     */
    var forgetTarget by mutableStateOf<String?>(null)   // 待遗忘的词
    var lastRecording by mutableStateOf<String?>(null)   // 最近一次录音路径
}

/** 键区页：字母 / 数字符号。 */
enum class Page { Letters, Numbers }

/** 上档：关、单次、锁定。 */
enum class ShiftState { Off, On, Locked }

/** 代替键区的面板：无、翻译语言、翻译结果。 */
enum class Panel { None, Lang, Result }
