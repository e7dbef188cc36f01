/*
 * Composable pieces for a confirm dialog, two full-width buttons and a toast, each picking light
 * or dark colors from KColors.dark at composition time. GlassConfirmDialog pins a rounded sheet to
 * the bottom of a full-screen dimmed scrim and stacks title, body, a GlassPrimaryButton for
 * onConfirm and a GlassTextButton for onDismiss. Tapping the scrim or a dismiss request from the
 * Dialog also calls onDismiss. GlassToast only draws a rounded pill, and the caller places it
 * through the modifier.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * One shape value feeds both clip and border, so the outline follows the same 28dp corners as the
 * clipped background.
 */
private val SheetShape = RoundedCornerShape(28.dp)

/** 毛玻璃确认弹窗 */
@Composable
fun GlassConfirmDialog(
    title: String,
    body: String,
    confirm: String,
    dismiss: String = "取消",
    danger: Boolean = false,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // With usePlatformDefaultWidth off, the Dialog content can fill the window, so the scrim Box
    // below covers the whole screen rather than a platform-sized panel.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // 底板：点击外部收起
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(if (KColors.dark) 0.6f else 0.4f))
                .clickable { onDismiss() },
            contentAlignment = Alignment.BottomCenter
        ) {
            // The first padding sits outside the clip, leaving a 16dp side and 24dp vertical
            // margin of scrim around the sheet. The last padding is inside the background, giving
            // 24dp of inner space around the text.
            Column(
                Modifier.fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 24.dp)
                    .clip(SheetShape)
                    .background(if (KColors.dark) Color(0xD9121212) else Color(0xD9FFFFFF))
                    .border(0.5.dp, KColors.line, SheetShape)
                    .clickable(enabled = false) {}
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(title, color = KColors.Ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
                Text(body, color = KColors.InkSoft, fontSize = 15.sp, lineHeight = 22.sp)
                Spacer(Modifier.height(22.dp))
                GlassPrimaryButton(confirm, danger = danger, onClick = onConfirm)
                Spacer(Modifier.height(8.dp))
                GlassTextButton(dismiss, onClick = onDismiss)
            }
        }
    }
}

/** 玻璃主按钮 */
@Composable
fun GlassPrimaryButton(
    text: String,
    enabled: Boolean = true,
    danger: Boolean = false,
    onClick: () -> Unit,
) {
    // Order matters: disabled wins over danger. So enabled=false with danger=true still gets
    // KColors.line, not KColors.danger.
    val bg = when {
        !enabled -> KColors.line
        danger -> KColors.danger
        else -> if (KColors.dark) Color(0xFFF5F5F5) else Color(0xFF0A0A0A)
    }
    // The foreground follows the same branch order as bg. In the default case it inverts the
    // theme, giving near-black text on near-white in dark mode.
    val fg = when {
        !enabled -> KColors.Ink3
        danger -> Color.White
        else -> if (KColors.dark) Color(0xFF0A0A0A) else Color.White
    }
    // RoundedCornerShape(50) is a percent, so the 52dp-high box gets 26dp corners, a full pill.
    // When enabled is false, clickable does not fire onClick.
    Box(
        Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(50)).background(bg)
            .clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = fg, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Secondary action with no background. The clip shapes the click ripple into the same pill.
 */
@Composable
fun GlassTextButton(text: String, onClick: () -> Unit) {
    Box(
        Modifier.fillMaxWidth().height(48.dp).clip(RoundedCornerShape(50))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        Text(text, color = KColors.InkSoft, fontSize = 16.sp)
    }
}

/** 玻璃吐司 */
@Composable
fun GlassToast(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier is applied before the clip and padding, so its size or offset acts on
    // the outer box.
    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(if (KColors.dark) Color(0xCC2C2C2E) else Color(0xE6F7F7F8))
            .border(0.5.dp, KColors.line, RoundedCornerShape(20.dp))
            .padding(horizontal = 18.dp, vertical = 12.dp)
    ) { Text(text, color = KColors.Ink, fontSize = 14.sp) }
}
