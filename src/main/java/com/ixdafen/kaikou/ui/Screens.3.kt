package com.ixdafen.kaikou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Card = RoundedCornerShape(18.dp)

@Composable
fun KCard(content: @Composable ColumnScope.() -> Unit) {
    // The clip comes before the background so the paper fill follows the rounded corners. Padding
    // comes last so content sits inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(Card)
            .background(KColors.paper)
            .border(0.5.dp, KColors.line, Card)
            .padding(18.dp),
        content = content
    )
}

@Composable
fun SetupRow(ok: Boolean, title: String, sub: String, action: String?, onAction: () -> Unit) {
    // The row accepts taps only when an action label is given, so a null action never calls
    // onAction and shows no ripple.
    Row(modifier = Modifier.fillMaxWidth().clickable(enabled = action != null, onClick = onAction), verticalAlignment = Alignment.Top) {
        // The 1dp top offset lines the circle up with the title's first line, since the row aligns
        // to the top.
        Box(
            modifier = Modifier.padding(top = 1.dp).size(18.dp).clip(CircleShape)
                .background(if (ok) KColors.Ink else Color.Transparent)
                .border(1.5.dp, if (ok) KColors.Ink else KColors.Ink3, CircleShape),
            contentAlignment = Alignment.Center
        ) { if (ok) Text("✓", color = KColors.cream, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        Spacer(Modifier.width(12.dp))
        // The weight gives the text all remaining width, keeping the action label pinned to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            // Completed steps show their title in a softer ink.
            Text(title, color = if (ok) KColors.InkSoft else KColors.Ink, fontSize = 15.sp)
            Spacer(Modifier.height(2.dp))
            Text(sub, color = KColors.Ink3, fontSize = 12.sp, lineHeight = 17.sp)
        }
        if (action != null) {
            Spacer(Modifier.width(8.dp))
            Text(action, color = KColors.Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
fun Footer(text: String) {
    Text(text, modifier = Modifier.padding(start = 4.dp, top = 8.dp, end = 4.dp), color = KColors.Ink3, fontSize = 12.sp, lineHeight = 17.sp)
}
