/*
 * Renders history records as rows in the order they are given. Each row shows a time, a kind
 * label, a summary of length, speech duration and target language, and a delete action. Removal is
 * only reported through onDelete, and the class keeps no state of its own.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.HistRec
import java.text.SimpleDateFormat
import java.util.Date

// Group body of HistoryScreen: one row per history record
internal class HistoryRowContent(
    private val items: List<HistRec>,
    private val tm: SimpleDateFormat,
    private val onDelete: (HistRec) -> Unit,
) {
    @Composable
    fun ColumnScope.Content() {
                items.forEachIndexed { idx, r ->
                    if (idx > 0) RowDivider()
                    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 11.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        // Date(r.t) reads t as epoch milliseconds, and the fixed 52dp width keeps
                        // the kind labels aligned across rows.
                        Text(tm.format(Date(r.t)), color = KColors.InkSoft, fontSize = 13.sp,
                            modifier = Modifier.width(52.dp))
                        // Every kind other than exactly "voice" falls to the second label.
                        Text(if (r.kind == "voice") "说话" else "翻译输入框",
                            color = KColors.Ink, fontSize = 15.sp,
                            modifier = Modifier.weight(1f))
                        // For chars 12, speechMs 1500 and lang "en" this gives "12 字 · 1.5s ·
                        // →en". A zero duration, or a null, blank or "zh" language, drops that
                        // part.
                        val meta = buildString {
                            append("${r.chars} 字")
                            // The format uses the default locale, so the decimal mark may be a
                            // comma.
                            if (r.speechMs > 0) append(" · ${"%.1f".format(r.speechMs / 1000f)}s")
                            if (!r.lang.isNullOrBlank() && r.lang != "zh") append(" · →${r.lang}")
                        }
                        Text(meta, color = KColors.InkSoft, fontSize = 13.sp)
                        Text("删除", color = KColors.InkSoft, fontSize = 13.sp,
                            modifier = Modifier.clip(RoundedCornerShape(50))
                                .clickable { onDelete(r) }.padding(start = 10.dp, top = 4.dp, bottom = 4.dp))
                    }
                }
    }
}
