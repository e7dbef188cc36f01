package com.ixdafen.kaikou.ui

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.ixdafen.kaikou.net.Consent
import java.util.Calendar
import kotlinx.coroutines.delay

val Card = RoundedCornerShape(18.dp)

@Composable
fun PageTitle(text: String, subtitle: String? = null) {
    Text(
        text,
        color = KColors.Ink,
        fontSize = 32.sp,
        fontWeight = FontWeight.Bold
    )
    if (subtitle != null) {
        Spacer(Modifier.height(6.dp))
        Text(subtitle, color = KColors.InkSoft, fontSize = 15.sp, lineHeight = 22.sp)
    }
}

@Composable
fun SectionTitle(text: String, subtitle: String? = null) {
    Spacer(Modifier.height(26.dp))
    Text(
        text,
        modifier = Modifier.padding(start = 4.dp),
        color = KColors.InkSoft,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium
    )
    if (subtitle != null) {
        Spacer(Modifier.height(3.dp))
        Text(
            subtitle,
            modifier = Modifier.padding(start = 4.dp),
            color = KColors.Ink3,
            fontSize = 12.sp,
            lineHeight = 17.sp
        )
    }
    Spacer(Modifier.height(8.dp))
}

@Composable
fun BackRow(onBack: () -> Unit) {
    // Clipping before clickable keeps the ripple inside the rounded shape. Padding after clickable
    // widens the touch area.
    Text(
        "‹  返回",
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onBack)
            .padding(horizontal = 4.dp, vertical = 8.dp),
        color = KColors.InkSoft,
        fontSize = 15.sp
    )
}

@Composable
fun rememberSetupState(): SetupState {
    val context = LocalContext.current
    // 每秒重查一次系统状态：从系统设置返回后无需重开 App 即可刷新
    val tick = remember { mutableIntStateOf(0) }
    // Keyed on Unit, so the loop starts once and stops only when this composable leaves
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            tick.intValue = tick.intValue + 1
        }
    }
    val imm = context.getSystemService(InputMethodManager::class.java)
    val now = tick.intValue
    // Reading now subscribes to the tick, and keying remember on it reruns the checks once per
    // second rather than on every recomposition.
    return remember(now) {
        // The default input method setting holds a component id that begins with a package name. A
        // null setting makes active false.
        SetupState(
            enabled = imm.enabledInputMethodList.any { it.packageName == context.packageName },
            active = Settings.Secure.getString(
                context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD
            )?.startsWith(context.packageName) == true,
            micGranted = ContextCompat.checkSelfPermission(
                context, Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_GRANTED,
            cloudConsented = Consent.granted(context)
        )
    }
}

private fun greeting(): String {
    val h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // The ranges cover hours 5 to 22, so else takes 23 and 0 to 4.
    return when (h) {
        in 5..10 -> "早上好"
        in 11..13 -> "中午好"
        in 14..17 -> "下午好"
        in 18..22 -> "晚上好"
        else -> "夜深了"
    }
}
