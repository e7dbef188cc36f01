/*
 * Shows the usage-statistics disclosure as a full-screen page and as a settings section with its
 * switch, and both read and write the choice through UsageStats. UsageExplainer renders three
 * fixed text lists through Block. If the user has not seen it yet, it adds a switch whose local
 * value a Btn then commits. UsagePrivacyGroup stores each toggle at once and hands the info row to
 * onInfo. Both seed their switch state once from UsageStats.prefs, so each shows the value stored
 * at first composition.
 */
package com.ixdafen.kaikou.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.usage.UsageStats

/**
 * Bullet texts for the "will be uploaded" block. Block renders each string as one dotted line, in
 * list order.
 */
private val Uploads = listOf(
    "你常用的词和次数（例如「备课 · 5 次」），一天只出现一次的词不传",
    "这些词更像哪个行业（例如「老师」命中 12 次）",
    "大概在哪类输入框里用（聊天 / 搜索 / 其他）",
    "App 版本、系统语言，和一个随机的统计编号（不是你的账号，也不是设备编号，每 30 天换一个）",
)
/**
 * Bullet texts for the "not uploaded" block, rendered the same way.
 */
private val NoUploads = listOf(
    "你说的、打的完整句子",
    "人名（词库里的）、手机号、邮箱、网址、地址、身份证号、卡号和任何数字",
    "密码、验证码、电话、邮箱、网址、姓名、地址这类输入框里的内容（这些框里完全不统计）",
    "你在用哪个 App",
)
/**
 * Bullet texts for the last block, about turning the statistics off.
 */
private val YouCan = listOf(
    "设置 → 隐私 → 帮助开口变得更懂你。关掉后手机上的统计立刻清空，服务器上的也会删掉",
    "关掉不影响任何功能，会员也一样能用",
    "数据存在新加坡服务器，按天汇总，30 天后只留很多人都用的词、不再分到个人",
)

/** Full-screen explanation of the usage statistics; when not yet [explained] it also asks for a choice. */
@Composable
fun UsageExplainer(explained: Boolean, onBack: () -> Unit) {
    // Read here because the button callbacks run outside composition, where LocalContext cannot be
    // read.
    val context = LocalContext.current
    // The pending choice starts from the stored switch and stays local until a button is pressed.
    // Toggling the row alone stores nothing.
    var share by remember { mutableStateOf(UsageStats.prefs(context).switchOn) }
    // While not explained, back is consumed and does nothing. The page can then only be left
    // through a button, and both buttons store a choice first.
    BackHandler { if (explained) onBack() }
    // A remembered source with indication = null lets the outer clickable take taps without
    // drawing a ripple across the page.
    val interaction = remember { MutableInteractionSource() }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(KColors.cream)
            // Swallow taps behind; there's no dismissing by touching outside.
            .clickable(interactionSource = interaction, indication = null) {},
    ) {
        // weight(1f) gives the scrolling body whatever height the button column leaves.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp),
        ) {
            Spacer(Modifier.height(28.dp))
            Text("✦", color = KColors.Ink, fontSize = 28.sp)
            Text(
                "帮助开口变得更懂你",
                color = KColors.Ink,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 8.dp),
            )
            Text(
                "开口会在手机上把你常用的词整理成统计，每天匿名上传一次。我们用它给你配好合适的行业词包，并改进识别和词库。",
                color = KColors.InkSoft,
                fontSize = 15.sp,
                lineHeight = 22.sp,
                modifier = Modifier.padding(top = 10.dp),
            )
            Block("✓  会上传的", Uploads)
            Block("✕  不会上传的", NoUploads)
            Block("✋  你可以随时关掉", YouCan)
            // The switch appears only before the page has been explained. After that the page just
            // informs.
            if (!explained) {
                Spacer(Modifier.height(18.dp))
                Group {
                    SwitchRow(
                        "帮助开口变得更懂你",
                        if (share) "已打开" else "已关闭",
                        share,
                        onChange = { share = it },
                    )
                }
            }
            Spacer(Modifier.height(20.dp))
        }
        // Actions sit pinned below the scroll region so the buttons are always
        // present and reachable; only the body above scrolls on small screens.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(KColors.cream)
                .padding(horizontal = 24.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // When explained, leaving writes nothing and the stored setting stays as it is.
            if (explained) {
                Btn("知道了", primary = true) { onBack() }
            } else {
                // The label follows the switch: with share true it agrees, with share false it
                // keeps the setting off. Either way the current share is stored before onBack.
                Btn(
                    if (share) "好的" else "保持关闭",
                    primary = true,
                    onClick = {
                        UsageStats.setEnabled(context, share)
                        onBack()
                    },
                )
                // Stores false whatever the switch shows, then leaves.
                Btn(
                    "不用，关掉",
                    primary = false,
                    onClick = {
                        UsageStats.setEnabled(context, false)
                        onBack()
                    },
                )
            }
        }
    }
}

@Composable
private fun Block(title: String, items: List<String>) {
    Text(
        title,
        color = KColors.Ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier.padding(top = 22.dp, bottom = 6.dp),
    )
    // Each item becomes its own Text with a leading dot, so an empty list shows only the title.
    for (item in items) {
        Text(
            "·  $item",
            color = KColors.InkSoft,
            fontSize = 14.sp,
            lineHeight = 21.sp,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

@Composable
private fun Btn(label: String, primary: Boolean, onClick: () -> Unit) {
    // Primary buttons use an Ink fill with cream text. Secondary buttons use a paper fill, Ink
    // text and a line-coloured border. clip comes before background and clickable, so the fill and
    // the ripple stay inside the rounded corners. padding comes last, so the padded area is
    // tappable too.
    Text(
        label,
        color = if (primary) KColors.cream else KColors.Ink,
        fontSize = 16.sp,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(if (primary) KColors.Ink else KColors.paper)
            .border(1.dp, if (primary) KColors.Ink else KColors.line, RoundedCornerShape(14.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
    )
}

/** Privacy section for settings: the usage-statistics switch and a link to the explanation. */
@Composable
fun UsagePrivacyGroup(onInfo: () -> Unit) {
    val context = LocalContext.current
    // When configured is false, the whole section is left out, heading included.
    if (!UsageStats.configured) return // usage statistics not configured → show nothing
    // The switch shows on only if it is on and the explainer has been seen. For example, switchOn
    // true with explained false shows off.
    var enabled by remember {
        mutableStateOf(UsageStats.prefs(context).let { it.switchOn && it.explained })
    }
    Text(
        "隐私",
        color = KColors.InkSoft,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier.padding(start = 4.dp, top = 28.dp, bottom = 8.dp),
    )
    Group {
        SwitchRow(
            "帮助开口变得更懂你",
            "匿名上传常用词的统计，不传句子和隐私",
            enabled,
            onChange = {
                enabled = it
                UsageStats.setEnabled(context, it)
            },
        )
        RowDivider()
        // The row only forwards onInfo, so what it opens is up to the caller.
        NavRow("会传什么？", onClick = onInfo)
    }
}
