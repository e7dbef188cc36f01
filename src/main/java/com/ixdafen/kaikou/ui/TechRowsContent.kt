/*
 * Lays out technical check results, each a Triple of label, detail and ok flag, as rows of a dot,
 * a weighted label and a trailing detail, with dividers between rows. It follows the simple-row
 * layout but uses tighter vertical padding and has no tip line. As a ColumnScope extension, it
 * adds its rows into the caller's Column.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.TechRowsContent(tech: List<Triple<String, String, Boolean>>) {
    // The Triple is destructured by position, so callers must keep the order label, detail, ok.
    tech.forEachIndexed { i, (label, detail, ok) ->
        if (i > 0) RowDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A failing row uses KColors.Clay here rather than the orange used for simple rows,
            // while the green is the same.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (ok) Color(0xFF3FA36B) else KColors.Clay)
            )
            Spacer(Modifier.width(10.dp))
            // Only the label takes weight, so the label wraps while the detail keeps its natural
            // width at the end of the row.
            Text(label, color = KColors.Ink, fontSize = 15.sp, modifier = Modifier.weight(1f))
            Text(detail, color = KColors.InkSoft, fontSize = 13.sp)
        }
    }
}
