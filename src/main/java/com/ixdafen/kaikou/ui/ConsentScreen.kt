/*
 * Renders the consent page for cloud dictation and translation and records the user's choice
 * through Consent. Two remembered flags drive the UI: agreed enables the continue button, and
 * declined reveals a local-only exit. Continuing grants consent, starts a best-effort
 * DeviceAuth.token fetch in this composable's coroutine scope and calls onBack. Declining revokes
 * consent and stays on the page. onBack is reached only through the continue button or the button
 * shown after declining.
 */
package com.ixdafen.kaikou.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.net.Consent
import com.ixdafen.kaikou.net.DeviceAuth
import kotlinx.coroutines.launch

/**
 * Consent screen: states what online dictation and translation send and where it's processed,
 * then asks. Declining is supported and keeps local pinyin typing working.
 */
@Composable
fun ConsentScreen(onBack: () -> Unit) {
    // One context serves the privacy link, the Consent calls, and, through applicationContext, the
    // token fetch.
    val ctx = LocalContext.current
    // Bound to this composable's place in the composition; its only use is launching the token
    // fetch.
    val scope = rememberCoroutineScope()
    // Starts false whenever the screen enters composition, so the continue button begins disabled.
    // Plain remember is not kept across activity recreation.
    var agreed by remember { mutableStateOf(false) }
    // Once set, nothing on this page clears it, so ticking the box afterwards leaves the
    // explanation and local-only button visible.
    var declined by remember { mutableStateOf(false) }

    // Scrolls vertically so the card, checkbox and buttons stay reachable when the text is taller
    // than the screen.
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 24.dp),
    ) {
        Spacer(Modifier.height(40.dp))
        KaikouMark(56.dp)
        Spacer(Modifier.height(22.dp))
        Text("开口说，\n字就到了。", color = KColors.Ink, fontSize = 36.sp, fontFamily = TitleFont,
            lineHeight = 44.sp)
        Spacer(Modifier.height(8.dp))
        Text("一个用说话来打字的键盘。", color = KColors.InkSoft, fontSize = 16.sp)

        Spacer(Modifier.height(26.dp))
        // The card shares the Card shape between clip and border, so the background and outline
        // follow the same corners.
        Column(
            Modifier.fillMaxWidth().clip(Card).background(KColors.paper)
                .border(1.dp, KColors.line, Card).padding(18.dp),
        ) {
            Text("在线语音和翻译怎么处理你的数据", color = KColors.Ink, fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(10.dp))
            Text(
                "只在你按住说话或点翻译时联网：这段录音、要翻译的文字（打出的字或剪贴板里的文字），" +
                    "以及词库里的名字提示，会发到云端处理。录音不保存。",
                color = KColors.Ink, fontSize = 14.sp, lineHeight = 21.sp,
            )
            Spacer(Modifier.height(8.dp))
            Text(
                "识别由阿里云百炼处理，翻译由 DeepSeek 或通义千问处理，均在中国境内。" +
                    "服务端只记录用量等元数据，不存音频和原文。",
                color = KColors.InkSoft, fontSize = 13.sp, lineHeight = 20.sp,
            )
        }

        Spacer(Modifier.height(16.dp))
        // Explicit agreement, unticked by default; the policy link opens the privacy page.
        Row(Modifier.clickable { agreed = !agreed }.padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // A drawn checkbox: when ticked it is filled with Ink and shows a white tick,
            // otherwise it is transparent with an InkSoft outline.
            Box(Modifier.size(20.dp).clip(RoundedCornerShape(6.dp))
                .background(if (agreed) KColors.Ink else Color.Transparent)
                .border(1.5.dp, if (agreed) KColors.Ink else KColors.InkSoft, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center) {
                if (agreed) Text("✓", color = Color.White, fontSize = 13.sp)
            }
            Spacer(Modifier.width(10.dp))
            Text("我已阅读并同意", color = KColors.InkSoft, fontSize = 14.sp)
            // The link has its own clickable, so a tap on it opens the policy instead of toggling
            // agreed. runCatching discards any exception from startActivity, for example when no
            // app handles the URL. NEW_TASK lets the launch work from a non-activity context.
            Text(
                "《隐私政策》",
                modifier = Modifier.clickable {
                    runCatching {
                        ctx.startActivity(
                            Intent(
                                Intent.ACTION_VIEW, Uri.parse(Consent.privacyUrl),
                            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                        )
                    }
                },
                color = KColors.Ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
        }

        Spacer(Modifier.height(18.dp))
        // When not agreed, the button is drawn at 30% alpha and clickable(enabled = agreed)
        // ignores taps.
        Box(
            Modifier.fillMaxWidth().height(52.dp).clip(RoundedCornerShape(50))
                .background(if (agreed) KColors.Ink else KColors.Ink.copy(alpha = 0.3f))
                .clickable(enabled = agreed) {
                    // Consent is granted before the token fetch or onBack, so anything the fetch
                    // or the next screen starts already sees consent given.
                    Consent.grant(ctx)
                    // Fetch a device token right away so the first dictation is ready; failures
                    // are ignored.
                    scope.launch { runCatching { DeviceAuth.token(ctx.applicationContext) } }
                    // Called straight after the launch, without waiting for the token.
                    onBack()
                },
            contentAlignment = Alignment.Center,
        ) {
            Text("同意并继续", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
        Spacer(Modifier.height(6.dp))
        // Declining revokes any earlier grant but does not leave the screen. It only reveals the
        // explanation below, and onBack is reached through that second button.
        Box(
            Modifier.fillMaxWidth().height(46.dp).clickable { Consent.revoke(ctx); declined = true },
            contentAlignment = Alignment.Center,
        ) {
            Text("不同意", color = KColors.InkSoft, fontSize = 15.sp)
        }

        // Shown only after 不同意 is tapped. It explains what still works and offers a way out
        // without granting.
        if (declined) {
            Text(
                "按住说话和翻译需要把语音、文字发到云端处理。不同意也能用本地拼音打字；以后可以在「设置 → 隐私」里重新开启。",
                color = KColors.InkSoft, fontSize = 13.sp, lineHeight = 20.sp,
                modifier = Modifier.padding(vertical = 8.dp),
            )
            // Leaves the page with consent revoked, since the decline tap already called
            // Consent.revoke.
            Box(
                Modifier.fillMaxWidth().height(44.dp).clickable { onBack() },
                contentAlignment = Alignment.Center,
            ) {
                Text("先用本地拼音 ›", color = KColors.Ink, fontSize = 15.sp)
            }
        }
        Spacer(Modifier.height(30.dp))
    }
}
