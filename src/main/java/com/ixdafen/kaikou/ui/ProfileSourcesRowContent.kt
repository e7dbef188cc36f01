/*
 * Renders one row per profile record, inside an existing Column, sorted by date, each showing the
 * source's display name, its formatted date, word and habit counts, and two action labels. "更新"
 * calls onUpdate straight away with the record's source, while "撤销" only writes that source into
 * confirm, so the undo itself is carried out by whatever reads that state.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

import com.ixdafen.kaikou.NameEntry
import com.ixdafen.kaikou.profile.ProfileData
import com.ixdafen.kaikou.profile.ProfileStore

import java.text.SimpleDateFormat
import java.util.Date

/**
 * "来源" level: one row per source with timestamped update/undo.
 */
@Composable
internal fun ColumnScope.ProfileSourcesRowContent(
    data: MutableState<ProfileData>,
    onUpdate: (String) -> Unit,
    day: SimpleDateFormat,
    lex: MutableState<List<NameEntry>>,
    confirm: MutableState<String?>
) {
    // sortedBy returns a new list, so stored record order is untouched. Rows run oldest first, and
    // records sharing a source each get their own row. The divider goes before every row but the
    // first, so three records give two dividers.
    data.value.records.sortedBy { it.date }.forEachIndexed { i, r ->
        if (i > 0) RowDivider()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 12.dp, end = 6.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) takes all width left after the two labels, pinning them to the row's end.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(ProfileStore.sourceDisplayName(r.source), color = KColors.Ink, fontSize = 16.sp)
                // Both counts are recomputed per source on each recomposition, and the first reads
                // lex.value, so a changed lex list changes the shown number.
                Text(
                    "${day.format(Date(r.date))} · ${data.value.liveImportedCount(lex.value, r.source)} 个词和名字 · ${data.value.noteCount(r.source)} 条说话习惯",
                    color = KColors.InkSoft, fontSize = 12.sp
                )
            }
            // 可点击的标签；命中区域通过可见的内边距拉伸。
            Text(
                "更新",
                color = KColors.Ink, fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable { onUpdate(r.source) }
                    .padding(8.dp)
            )
            // Nothing is removed here; a non-null confirm only records which source was picked.
            Text(
                "撤销",
                color = KColors.danger, fontSize = 13.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .clickable { confirm.value = r.source }
                    .padding(8.dp)
            )
        }
    }
}
