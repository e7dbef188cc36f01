package com.ixdafen.kaikou.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun RowScope.HomeStat(
    value: String,
    label: String,
    note: String
) {
    // Extending RowScope allows weight(1f), so each stat gets an equal share of the parent row's
    // width.
    Column(Modifier.weight(1f)) {
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                value,
                color = KColors.Ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(Modifier.width(3.dp))
            // With bottom alignment, the 4dp bottom padding lifts the small label off the bottom
            // edge, nearer the larger value's baseline.
            Text(
                label,
                color = KColors.InkSoft,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }
        Spacer(Modifier.height(4.dp))
        Text(
            note,
            color = KColors.InkSoft,
            fontSize = 12.sp
        )
    }
}
