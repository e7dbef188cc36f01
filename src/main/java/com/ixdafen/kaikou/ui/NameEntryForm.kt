/*
 * Builds the form for adding or editing one name entry, made of three text fields, kind chips, a
 * pin checkbox and the action buttons. The caller owns all form state through MutableState, so
 * values survive recomposition and are shared with the save and reset helpers. A null editing
 * value means a new entry is being added, and any other value is the id of the entry being
 * changed. The add or save button checks the input and then runs saveNameEntry in the given scope,
 * and msg shows any feedback below the row.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdafen.kaikou.NameEntry

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.NameEntryForm(
    text: MutableState<String>,
    english: MutableState<String>,
    pinyin: MutableState<String>,
    kind: MutableState<String>,
    defKind: String,
    scope: CoroutineScope,
    ctx: Context,
    pinned: MutableState<Boolean>,
    editing: MutableState<Int?>,
    msg: MutableState<String?>,
    list: MutableState<List<NameEntry>>,
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Field(
            text.value,
            { text.value = it.take(16) },
            "中文：如 张明远、开口科技",
        )
        Field(
            english.value,
            { english.value = it.take(40) },
            "英文名（可选）：如 Mingyuan",
        )
        Field(
            pinyin.value,
            {
                // keep only lowercase ASCII letters and spaces
                pinyin.value =
                    it.lowercase()
                        .filter { c -> c in 'a'..'z' || c == ' ' }
                        .take(60)
            },
            "拼音（留空自动注音，多音字可改）",
        )
        ChipFlow {
            NamesKindChips(kind)
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(
                checked = pinned.value,
                onCheckedChange = { pinned.value = it },
            )
            Text(
                text = "置顶（候选第一）",
                color = KColors.Ink,
                fontSize = 14.sp,
            )
            Spacer(modifier = Modifier.weight(1.0f))
            // Cancel appears only while an existing entry is being edited, and it resets every
            // field and the kind back to defKind.
            if (editing.value != null) {
                PillButton("取消", false) {
                    resetNamesForm(defKind, editing, text, english, pinyin, kind, pinned)
                }
                Spacer(modifier = Modifier.width(8.dp))
            }
            PillButton(if (editing.value == null) "添加" else "保存") {
                // Trimming makes whitespace-only input count as empty, which shows a prompt and
                // saves nothing.
                val t = text.value.trim()
                if (t.isEmpty()) {
                    msg.value = "先写中文"
                    return@PillButton
                }
                // The id is read before launching, so the coroutine uses the value from the moment
                // of the click even if editing changes later.
                val editId = editing.value
                scope.launch {
                    saveNameEntry(
                        t,
                        ctx,
                        editId,
                        pinyin,
                        english,
                        pinned,
                        kind,
                        list,
                        msg,
                        defKind,
                        editing,
                        text,
                    )
                }
            }
        }
        // A null msg shows nothing, and this form never clears msg itself.
        msg.value?.let {
            Text(
                text = it,
                color = KColors.Clay,
                fontSize = 12.sp,
            )
        }
    }
}
