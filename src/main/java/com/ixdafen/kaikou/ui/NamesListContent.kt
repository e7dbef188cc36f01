/*
 * Draws each name entry as a tappable row, in the order given by PinnedFirstComparator, with a
 * divider between rows. Every piece of form and list state is a caller-owned MutableState. Tapping
 * a row loads that entry into the form fields. The pin and delete buttons write a new list through
 * saveNames or UserData.deleteName. The edit slot always holds an index into listState.value, not
 * into vis, so rows can be shown in a different order from storage, or filtered, without breaking
 * edits.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.NameEntry
import com.ixdafen.kaikou.UserData
import com.ixdafen.kaikou.profile.ProfileStore

@Composable
internal fun ColumnScope.NamesListContent(
    vis: List<NameEntry>,
    listState: MutableState<List<NameEntry>>,
    editingState: MutableState<Int?>,
    textState: MutableState<String>,
    englishState: MutableState<String>,
    pinyinState: MutableState<String>,
    kindState: MutableState<String>,
    pinnedState: MutableState<Boolean>,
    msgState: MutableState<String?>,
    context: Context,
    defKind: String,
) {
    vis.sortedWith(PinnedFirstComparator()).forEachIndexed { index, n ->
        if (index > 0) RowDivider()
        // Position is looked up by equality in the full list because vis is re-sorted and may be a
        // subset; indexOf gives the first equal entry, or -1 when n is not in the list.
        val realIndex = listState.value.indexOf(n)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Selecting a row records its stored position and copies all of its fields
                    // into the form, clearing any earlier message so it does not linger over the
                    // new selection.
                    editingState.value = realIndex
                    textState.value = n.text
                    englishState.value = n.english
                    pinyinState.value = n.pinyin
                    kindState.value = n.kind
                    pinnedState.value = n.pinned
                    msgState.value = null
                }
                .padding(start = 18.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = (if (n.pinned) "📌 " else "") + n.text +
                        (if (n.english.isNotBlank()) "  ·  ${n.english}" else ""),
                    color = KColors.Ink,
                    fontSize = 15.sp,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The auto-learned badge and its spacer appear only for automatically added
                    // entries.
                    if (n.auto) {
                        Text(
                            "自动学到",
                            modifier = Modifier
                                .clip(RoundedCornerShape(50))
                                .background(KColors.Clay.copy(alpha = 0.12f))
                                .padding(horizontal = 6.dp, vertical = 1.dp),
                            color = KColors.Clay,
                            fontSize = 10.sp,
                        )
                        Spacer(Modifier.width(6.dp))
                    }
                    // Kinds pairs a key with a label; a kind with no matching key falls back to
                    // the default label.
                    val kindLabel = Kinds.firstOrNull { it.first == n.kind }?.second ?: "人名"
                    val pinyinLabel = if (n.pinyin.isNotBlank()) n.pinyin else "无拼音"
                    // The originally heard text is shown only for auto entries that actually
                    // recorded one.
                    val heard =
                        if (n.auto && n.heardAs.isNotBlank()) " · 原来是「${n.heardAs}」" else ""
                    // Only sources of the form "import:<id>" get a suffix, using the display name
                    // ProfileStore gives for the id; any other source adds nothing.
                    val src =
                        if (n.source.startsWith("import:")) {
                            " · 来自 ${ProfileStore.sourceDisplayName(n.source.removePrefix("import:"))}"
                        } else {
                            ""
                        }
                    Text(
                        "$kindLabel · $pinyinLabel$heard$src",
                        color = KColors.InkSoft,
                        fontSize = 12.sp,
                    )
                }
            }
            Text(
                if (n.pinned) "取消置顶" else "置顶",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable {
                        // Identity comparison flips the pin on this exact instance only, so an
                        // equal entry elsewhere in the list keeps its own flag; every other entry
                        // passes through unchanged.
                        val updated = listState.value.map {
                            if (it === n) it.copy(pinned = !it.pinned) else it
                        }
                        saveNames(context, listState, updated)
                    }
                    .padding(8.dp),
                color = KColors.Clay,
                fontSize = 13.sp,
            )
            Text(
                "删除",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable {
                        // The pre-delete list is kept so the current edit index can still be
                        // resolved to an entry after the list is replaced.
                        val before = listState.value
                        listState.value =
                            UserData.deleteName(context, before, n.text)
                        // Clear the form only when the deleted row is the one being edited;
                        // otherwise the edit index follows its entry to its new position.
                        if (editingState.value == realIndex) {
                            resetNamesForm(
                                defKind, editingState, textState, englishState, pinyinState,
                                kindState, pinnedState,
                            )
                        } else {
                            // The edited entry is found in the old list and located again in the
                            // new one. For example, editing index 3 while deleting index 1 turns
                            // before[3] into new index 2; a null edit index stays null.
                            editingState.value =
                                editingState.value?.let { before.getOrNull(it) }?.let { listState.value.indexOf(it) }
                        }
                    }
                    .padding(8.dp),
                color = KColors.InkSoft,
                fontSize = 13.sp,
            )
        }
    }
}
