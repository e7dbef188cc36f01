package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat

/**
 * Any failure reading package info yields "-"; otherwise gives e.g. "1.2（34）", the long version
 * code in full-width brackets.
 */
fun appVersion(ctx: Context) = runCatching {
    val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
    "${p.versionName}（${PackageInfoCompat.getLongVersionCode(p)}）"
}.getOrDefault("-")

/**
 * A null versionName also becomes "-"; no build number is shown.
 */
fun userFacingVersion(ctx: Context) =
    runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName ?: "-" }.getOrDefault("-")

@Composable
fun InfoRow(title: String, value: String) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 18.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1 gives the title all leftover width, pushing the value to the row's end.
        Text(title, Modifier.weight(1f), color = KColors.Ink, fontSize = 16.sp)
        Text(value, color = KColors.InkSoft, fontSize = 14.sp)
    }
}
