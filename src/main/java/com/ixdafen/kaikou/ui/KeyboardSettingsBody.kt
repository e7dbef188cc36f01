/*
 * Lays out the keyboard settings page as a fixed sequence of groups inside the caller's column:
 * navigation rows, then glow colour, space effect, keyboard feel, haptics and clipboard. The
 * caller owns every piece of state and passes it in, so this function holds none of its own. Each
 * section's rows come from a helper built from that section's state and are drawn by calling it
 * inside `with`.
 */
package com.ixdafen.kaikou.ui

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Body of the keyboard settings sub page: one group per section, each followed by a footer.
@Composable
fun ColumnScope.KeyboardSettingsBody(
    fuzzyOn: Boolean,
    onPinyin: () -> Unit,
    p: SharedPreferences,
    space: MutableState<String>,
    preview: MutableState<Boolean>,
    swipe: MutableState<Boolean>,
    hints: MutableState<Boolean>,
    enSug: MutableState<Boolean>,
    logo: MutableState<Boolean>,
    surprise: MutableState<Boolean>,
    haptic: MutableIntState,
    clip: MutableState<Boolean>,
    clipPv: MutableState<Boolean>,
) {
    Spacer(Modifier.height(18.dp))

    // The navigation group has no section title, and it gets only the fuzzy flag and the pinyin
    // callback.
    Group { with(KeyboardSettingsNavContent(fuzzyOn, onPinyin)) { Content() } }

    SectionTitle("按住说话的配色")
    // GlowPicker takes no arguments, so its colour state does not come from this function's
    // parameters.
    Group { GlowPicker() }
    Footer("默认纯色：整块光和空格都是同一个颜色，只有深浅变化。打开自定义渐变后，光从起点色渐变到终点色。下次按住空格即生效。")

    SectionTitle("按住说话的空格效果")
    // The space and haptic groups also get the preferences alongside their state.
    Group { with(KeyboardSettingsSpaceRows(p, space)) { invoke() } }
    Footer("原地发光：整块键盘在原位亮起。变成录音胶囊：空格收成小胶囊。切换后，下次按住空格即生效。")

    SectionTitle("键盘手感")
    // The six feel toggles arrive as state only, with no preferences object.
    Group { with(KeyboardSettingsFeelRows(preview, swipe, hints, enSug, logo, surprise)) { invoke() } }
    Footer("人名、术语等在「词库」标签里管理。")

    SectionTitle("按键振动")
    Group { with(KeyboardSettingsHapticRows(p, haptic)) { invoke() } }
    Footer("按键和按住说话时的轻震。跟随系统「触摸振动」开关，系统关了这里也不振。")

    SectionTitle("剪贴板")
    // The clipboard rows get the on flag and the preview flag.
    Group { with(KeyboardSettingsClipboardRows(clip, clipPv)) { invoke() } }
    Footer("预览只在键盘里显示，不上传、不记日志。粘贴的是外文时，键盘里会自动给出中文意思。")
}
