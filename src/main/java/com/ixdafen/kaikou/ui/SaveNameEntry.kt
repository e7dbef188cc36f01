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
    msg: MutableState<String>,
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
    val e = NameEntry(t, english.value.trim(), py, pinned.value, kind.value, false, null, null,
        System.currentTimeMillis())
    UserData.clearDeleted(ctx, t)
    val l = list.value.toMutableList()
    // An idx that is past the end of the list falls back to inserting at the top.
    if (idx != null && idx < l.size) l[idx] = e else { l.removeAll { it.text == t }; l.add(0, e) }
    saveNames(ctx, list, l)
    // The pinyin suffix is left off when py is empty.
    msg.value = "已保存「$t」" + if (py.isNotEmpty()) " · " + py else ""
    resetNames(defKind, editing, text, english, pinyin, kind, pinned)
}
