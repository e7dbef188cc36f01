package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixdafen.kaikou.NameEntry
import com.ixdafen.kaikou.UserData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Save the editor form into the list and persist it. An `idx` inside the list
// replaces that entry in place; otherwise the entry goes to the top and any
// same-text entry is dropped. The deleted mark for this text is cleared first.
suspend fun saveNameEntry(
    t: String,
    ctx: Context,
    idx: Int?,
    pinyin: MutableState<String>,
    english: MutableState<String>,
    pinned: MutableState<Boolean>,
    kind: MutableState<String>,
    list: MutableState<List<NameEntry>>,
    msg: MutableState<String?>,
    defKind: String,
    editing: MutableState<Int?>,
    text: MutableState<String>,
) {
    // Keep any pinyin already in the field; otherwise look it up now.
    var py = pinyin.value.replace(" ", "")
    // Spaces are already stripped, so "zhang san" is kept as "zhangsan"; only a blank field
    // triggers a lookup.
    if (py.isBlank()) {
        // The lookup returns "" on failure, and the entry is then saved with no pinyin.
        py = withContext(Dispatchers.IO) { pinyinLookup(ctx, t) }
    }
    // An edit keeps how the entry was learned (auto, heardAs, source) and when it was added.
    val old = idx?.let { list.value.getOrNull(it) }
    val e = NameEntry(t, english.value.trim(), py, pinned.value, kind.value, old?.auto ?: false,
        old?.heardAs ?: "", old?.source ?: "", old?.added ?: System.currentTimeMillis())
    UserData.clearDeleted(ctx, t)
    val l = list.value.toMutableList()
    // An idx outside the list (past the end, or -1) falls back to inserting at the top.
    if (idx != null && idx in l.indices) l[idx] = e else { l.removeAll { it.text == t }; l.add(0, e) }
    saveNames(ctx, list, l)
    // The pinyin suffix is left off when py is empty.
    msg.value = "已保存「$t」" + if (py.isNotEmpty()) " · " + py else ""
    resetNamesForm(defKind, editing, text, english, pinyin, kind, pinned)
}

/** Shows the new list at once and stores it under `user_names`. */
fun saveNames(ctx: Context, list: MutableState<List<NameEntry>>, l: List<NameEntry>) {
    list.value = l
    UserData.saveNames(ctx, l)
}

/** Returns the editor form to the empty add state, with kind reset to defKind. */
fun resetNamesForm(
    defKind: String,
    editing: MutableState<Int?>,
    text: MutableState<String>,
    english: MutableState<String>,
    pinyin: MutableState<String>,
    kind: MutableState<String>,
    pinned: MutableState<Boolean>,
) {
    editing.value = null
    text.value = ""
    english.value = ""
    pinyin.value = ""
    kind.value = defKind
    pinned.value = false
}
