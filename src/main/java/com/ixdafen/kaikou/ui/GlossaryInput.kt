/*
 * Adds a Chinese term and its English equivalent to a glossary list. Both text states and the list
 * state are held by the caller; the fields edit the text states, and the add action combines them
 * with the list, passes the result to saveGlossary, then clears both fields.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixdafen.kaikou.GlossEntry

internal class GlossaryInput(
    private val zh: MutableState<String>,
    private val en: MutableState<String>,
    private val ctx: Context,
    private val list: MutableState<List<GlossEntry>>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // take(30) truncates each edit, so a 35-character paste keeps its first 30 characters.
            Field(zh.value, { zh.value = it.take(30) }, "中文：如 起订量", null)
            Field(en.value, { en.value = it.take(60) }, "英文：如 MOQ", null)
            Row(verticalAlignment = Alignment.Top) {
                Spacer(Modifier.weight(1f))
                // Keyed only on ctx; the lambda still sees current text because it reads the
                // states when clicked.
                val onClick: () -> Unit = remember(ctx) {
                    {
                        // If either field is blank or only whitespace, the click does nothing and
                        // the text stays.
                        if (zh.value.isNotBlank() && en.value.isNotBlank()) {
                            val entry = GlossEntry(zh.value.trim(), en.value.trim())
                            // The new entry goes first and replaces any entry with the same Chinese term
                            val updated = listOf(entry) + list.value.filterNot { it.zh == zh.value.trim() }
                            saveGlossary(ctx, list, updated)
                            zh.value = ""; en.value = ""
                        }
                    }
                }
                PillButton("添加", false, onClick)
            }
        }
    }
}
