/*
 * Lists each glossary entry from the shared state as a row showing the Chinese term, an arrow and
 * the English term, with a delete action at the end. Deleting builds a new list without the tapped
 * entry and hands it, together with the context and the state, to saveGlossary. The rows keep no
 * copy of the list.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.GlossEntry

// Group body of GlossaryScreen: one row per glossary entry, each with a delete action
internal class GlossaryRowContent(
    private val listState: MutableState<List<GlossEntry>>,
    private val ctx: Context,
) {
    /**
     * This is an extension on ColumnScope, so it must be called inside a Column. Reading
     * listState.value here makes the rows recompose whenever the state is replaced.
     */
    @Composable
    fun ColumnScope.Content() {
                        // Dividers go only between rows, so n entries give n − 1 dividers and an
                        // empty list draws nothing.
                        listState.value.forEachIndexed { idx, e ->
                            if (idx > 0) RowDivider()
                            Row(
                                Modifier.fillMaxWidth().padding(start = 18.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Text(e.zh, color = KColors.Ink, fontSize = 15.sp)
                                Text("  →  ", color = KColors.InkSoft, fontSize = 14.sp)
                                Text(e.en, color = KColors.Ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
                                Text("删除", color = KColors.InkSoft, fontSize = 13.sp,
                                    modifier = Modifier.clip(RoundedCornerShape(50)).clickable {
                                        // Remove this exact entry instance and persist the rest
                                        saveGlossary(ctx, listState,
                                            listState.value.filterNot { it === e })
                                    }.padding(8.dp))
                            }
                        }
    }
}
