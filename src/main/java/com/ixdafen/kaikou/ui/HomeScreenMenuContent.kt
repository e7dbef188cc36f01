/*
 * Builds the dropdown menu for one history record, offering copy, copy-translation and delete
 * items. Each item's click handler runs its action and then closes the menu through menuState.
 * Copy actions report back through a callback that writes into copiedState. Delete reloads the
 * whole list from History into itemsState.
 */
package com.ixdafen.kaikou.ui

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixdafen.kaikou.HistRec
import com.ixdafen.kaikou.History

internal class HomeScreenMenuContent(
    private val r: HistRec,
    private val clipboard: ClipboardManager?,
    private val main: String,
    private val menuState: MutableState<Boolean>,
    private val context: Context,
    private val copiedState: MutableState<Long?>,
    private val itemsState: MutableState<List<HistRec>>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The copy item appears only for a non-blank record text, but what it copies is the main
        // string given to the constructor.
        if (r.text.isNotBlank()) {
            // The handler is kept across recompositions and rebuilt only when one of these keys
            // changes.
            val onClick = remember(clipboard, main, r, menuState) {
                {
                    // copyRecord receives a callback, and whatever Long? it passes is stored in
                    // copiedState.
                    copyRecord(r, main, clipboard) { copiedState.value = it }
                    setMenuOpen(menuState, false)
                }
            }
            DropdownMenuItem(text = { Text("复制") }, onClick = onClick)
        }
        // Shown only when the record has a non-blank tr, and copies that translation.
        if (r.tr.isNotBlank()) {
            val onClick = remember(clipboard, r, menuState) {
                {
                    copyRecord(r, r.tr, clipboard) { copiedState.value = it }
                    setMenuOpen(menuState, false)
                }
            }
            DropdownMenuItem(text = { Text("复制译文") }, onClick = onClick)
        }
        // The delete item has no condition, so every record's menu offers it.
        val onClick = remember(context, r, menuState) {
            {
                // The record is deleted by its t value, and the list is re-read afterwards so
                // itemsState shows the deletion.
                History.delete(context, r.t)
                setItems(itemsState, History.list(context))
                setMenuOpen(menuState, false)
            }
        }
        DropdownMenuItem(text = { Text("删除") }, onClick = onClick)
    }
}

private fun setMenuOpen(menuState: MutableState<Boolean>, open: Boolean) {
    menuState.value = open
}

private fun setItems(itemsState: MutableState<List<HistRec>>, items: List<HistRec>) {
    itemsState.value = items
}
