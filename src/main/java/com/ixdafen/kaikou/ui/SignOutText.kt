/*
 * Draws a full-width sign-out row inside a Column; tapping it only sets confirmSignOut to true and
 * does not sign out by itself.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ColumnScope.SignOutText(confirmSignOut: MutableState<Boolean>) {
    Text(
        text = "退出登录",
        color = KColors.Ink,
        fontSize = 16.sp,
        modifier = Modifier
            .fillMaxWidth()
            .clickable { confirmSignOut.value = true }
            .padding(horizontal = 18.dp, vertical = 14.dp),
    )
}
