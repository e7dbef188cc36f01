package com.ixdafen.kaikou.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ixdafen.kaikou.Prefs
import com.ixdafen.kaikou.glowById
import com.ixdafen.kaikou.glowCustom
import com.ixdafen.kaikou.glowOptions
import com.ixdafen.kaikou.glowSwatches

private val Card = RoundedCornerShape(18.dp)

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GlowPicker() {
    val ctx = LocalContext.current
    val sp = remember { Prefs.get(ctx) }
    var sId by remember { mutableStateOf(sp.getString("glow_id", null) ?: glowOptions[0].id) }
    var cStart by remember { mutableStateOf(sp.getLong("glow_start", 0xFF2F6BFFL)) }
    var cEnd by remember { mutableStateOf(sp.getLong("glow_end", 0xFFED9980L)) }
    // Custom mode is taken from the stored id alone, not from the "glow_custom" flag.
    var isCustom by remember { mutableStateOf(sId == "custom") }

    Column(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 14.dp)) {
        Text("纯色", color = KColors.InkSoft, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            glowOptions.filter { it.isSolid }.forEach { op ->
                val sel = !isCustom && sId == op.id
                // The outer clip and border draw the selection ring. The 5dp padding and second
                // clip inset the colored dot, leaving a gap inside the ring. A tap leaves custom
                // mode and saves the id with the flag cleared.
                val mod = Modifier.size(44.dp).clip(CircleShape).border(2.dp, if (sel) KColors.Ink else Color.Transparent, CircleShape).padding(5.dp).clip(CircleShape).background(Color(op.start)).clickable { isCustom = false; sId = op.id; sp.edit().putString("glow_id", op.id).putBoolean("glow_custom", false).apply() }
                Box(mod)
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("渐变", color = KColors.InkSoft, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            glowOptions.filter { !it.isSolid }.forEach { op ->
                val sel = !isCustom && sId == op.id
                val mod = Modifier.size(44.dp).clip(CircleShape).border(2.dp, if (sel) KColors.Ink else Color.Transparent, CircleShape).padding(5.dp).clip(CircleShape).background(Brush.linearGradient(listOf(Color(op.start), Color(op.end)))).clickable { isCustom = false; sId = op.id; sp.edit().putString("glow_id", op.id).putBoolean("glow_custom", false).apply() }
                Box(mod)
            }
        }

        Spacer(Modifier.height(12.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("自定义渐变", Modifier.weight(1f), color = KColors.Ink, fontSize = 16.sp)
            Switch(checked = isCustom, onCheckedChange = { v ->
                isCustom = v
                if (v) { sId = "custom"; sp.edit().putString("glow_id", "custom").putLong("glow_start", cStart).putLong("glow_end", cEnd).putBoolean("glow_custom", true).apply() }
                else sp.edit().putBoolean("glow_custom", false).apply()
            }, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = KColors.switchOn, checkedBorderColor = KColors.switchOn, uncheckedThumbColor = Color.White, uncheckedTrackColor = KColors.line, uncheckedBorderColor = KColors.line))
        }

        if (isCustom) {
            Spacer(Modifier.height(8.dp))
            Text("起点", color = KColors.InkSoft, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Only the color of each swatch pair is used here.
                glowSwatches.forEach { (argb, _) ->
                    val sel = cStart == argb
                    // A swatch counts as selected only when its Long equals cStart exactly. A
                    // stored color that is not in glowSwatches shows no ring.
                    Box(Modifier.size(44.dp).clip(CircleShape).border(2.dp, if (sel) KColors.Ink else Color.Transparent, CircleShape).padding(5.dp).clip(CircleShape).background(Color(argb)).clickable { cStart = argb; sp.edit().putLong("glow_start", argb).putBoolean("glow_custom", true).apply() })
                }
            }
            Spacer(Modifier.height(8.dp))
            Text("终点", color = KColors.InkSoft, fontSize = 12.sp)
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                glowSwatches.forEach { (argb, _) ->
                    val sel = cEnd == argb
                    Box(Modifier.size(44.dp).clip(CircleShape).border(2.dp, if (sel) KColors.Ink else Color.Transparent, CircleShape).padding(5.dp).clip(CircleShape).background(Color(argb)).clickable { cEnd = argb; sp.edit().putLong("glow_end", argb).putBoolean("glow_custom", true).apply() })
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        val sel = if (isCustom) glowCustom(cStart, cEnd) else glowById(sId)
        Text((sel.name + if (sel.id == glowOptions[0].id) "（默认）" else ""), color = KColors.InkSoft, fontSize = 12.sp)

        // 预览卡片
        Spacer(Modifier.height(16.dp))
        // The shadow always takes the start color, even for gradients.
        val glowColor = Color(sel.start)
        Box(Modifier.fillMaxWidth().clip(Card).background(Color(0xFFD1D4DB)).padding(horizontal = 40.dp, vertical = 22.dp), contentAlignment = Alignment.Center) {
            val shp = RoundedCornerShape(8.5.dp)
            // lerp mixes each channel linearly. A channel at 0 becomes 0.14 here, and the border
            // then becomes 0.14 + 0.45 × 0.86 ≈ 0.53.
            val btnC = lerp(glowColor, Color.White, 0.14f)
            val border = lerp(btnC, Color.White, 0.45f)
            // The shadow comes before clip so it draws outside the rounded shape. Solid options
            // use the lightened btnC, while gradients use the raw start and end colors. The radial
            // highlight's center and radius are in pixels, not dp, so its place on the button
            // shifts with screen density.
            val shadow = Modifier.fillMaxWidth().height(45.dp).shadow(10.dp, shp, ambientColor = glowColor, spotColor = glowColor).clip(shp).let { if (sel.isSolid) it.background(btnC) else it.background(Brush.horizontalGradient(listOf(Color(sel.start), Color(sel.end)))) }.background(Brush.radialGradient(colors = listOf(border, Color.Transparent), center = Offset(220f, 70f), radius = 260f))
            Box(shadow, contentAlignment = Alignment.Center) {
                Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Four thin bars with fixed heights of 6, 12, 10 and 6 dp.
                    listOf(6, 12, 10, 6).forEach { h -> Box(Modifier.size(2.dp, h.dp).clip(RoundedCornerShape(1.dp)).background(Color.White.copy(alpha = 0.85f))) }
                }
            }
        }
    }
}
