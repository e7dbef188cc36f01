/*
 * Draws each SimpleRow as a full-width line with a small status dot, a title over a tip that fills
 * the leftover width, and a status word at the end. The dot and the status word pick the same
 * color from row.ok, so changing one color means changing both. As a ColumnScope extension, it
 * adds its rows straight into the caller's Column.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
fun ColumnScope.SimpleRowsContent(simple: List<SimpleRow>) {
    simple.forEachIndexed { i, row ->
        if (i > 0) RowDivider()
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (row.ok) Color(0xFF3FA36B) else Color(0xFFE08A3A))
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives this column whatever width the dot, spacer and status word leave,
            // so a long tip wraps instead of pushing the status word off the row.
            Column(Modifier.weight(1f)) {
                Text(row.title, color = KColors.Ink, fontSize = 15.sp)
                Text(
                    row.tip,
                    color = KColors.InkSoft,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier.padding(top = 2.dp)
                )
            }
            Text(
                if (row.ok) "正常" else "需要处理",
                color = if (row.ok) Color(0xFF3FA36B) else Color(0xFFE08A3A),
                fontSize = 13.sp
            )
        }
    }
}
