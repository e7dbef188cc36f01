package com.ixdafen.kaikou.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.profile.ProfileAI

/** 复制提示词，并在有网页版时打开对应的 AI */
@Composable
private fun ColumnScope.ProfileImportContent(
    profileAi: ProfileAI,
    clip: ClipboardManager,
    ctx: Context,
    opened: MutableState<Boolean>,
) {
    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        val tip = if (profileAi.web != null)
            "点下面的按钮：先复制提示词，再打开 ${profileAi.title}。在对话框里粘贴并发送。"
        else
            "先复制提示词，到你常用的 AI（Kimi、DeepSeek、豆包…）里粘贴并发送。"
        Text(tip, fontSize = 13.sp, lineHeight = 19.sp, color = KColors.InkSoft)
        WideButton(
            if (profileAi.web != null) "复制并打开 ${profileAi.title}"
            else (if (opened.value) "✓ 已复制" else "复制提示词"),
        ) {
            // Copying comes first, so the prompt is already on the clipboard even if no page opens
            // or opening fails.
            clip.setText(AnnotatedString(PROFILE_IMPORT_PROMPT))
            // In the no-web case this flips the label to "✓ 已复制"; with a web page the label never
            // changes.
            opened.value = true
            // A null URL means there is nothing to open, so the action ends after the copy.
            val url = profileAi.openUrl(PROFILE_IMPORT_PROMPT) ?: return@WideButton
            // Any failure to start the activity is dropped here; the user can still paste the
            // copied prompt by hand.
            runCatching {
                // NEW_TASK is needed when ctx is not an Activity, because starting an activity
                // from a non-Activity context without it fails.
                ctx.startActivity(
                    Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
            }
        }
    }
}

/** 让 AI 按固定格式整理「我的输入法资料」的提示词 */
private const val PROFILE_IMPORT_PROMPT =
    "请根据你对我的了解（我们的历史对话和你保存的记忆），帮我整理一份「我的输入法资料」。" +
            "我会把它复制到我的手机输入法里，让语音转文字和翻译更像我本人说话。" +
            "\n\n" +
            "要求：\n" +
            "1. 只写你确实有依据的，不确定就写「无」，不要编造。\n" +
            "2. 不要写密码、证件号、银行卡、详细住址、电话、健康和财务细节，也不要写家人朋友的隐私。\n" +
            "3. 每项尽量简短，用我自己的说法。\n" +
            "4. 词不是越多越好，只挑「语音识别容易听错、打字容易打错」的词，常见词（比如 iPhone、GitHub、Python 这类）不要写。\n" +
            "5. 严格按下面的格式回答，标题一字不改，每个标题单独一行，内容写在标题下面。多个词用顿号隔开。不要加别的说明。\n\n" +
            "【开口资料】\n" +
            "【称呼】\n" +
            "你平时怎么称呼我\n" +
            "【常用专有词】\n" +
            "我常提到、且容易被听错或打错的产品名、项目名、公司名、技术名词、行业黑话。原样拼写，含中英文大小写。按我提得多的排在前面，最多 60 个\n" +
            "【常提到的名字】\n" +
            "我常提、需要写对的人名和地名。只挑你确定拼写的，不写隐私，按提得多的排前面，最多 30 个\n" +
            "【说话习惯】\n" +
            "语气、常说的口头语和废话词（比如「的话」「所以说」）、句子长短、标点习惯、中英文混用的习惯（比如英文术语是否小写），用几句话写\n" +
            "【翻译偏好】\n" +
            "中译英和英译中分别喜欢什么风格，例如口语、简短、不要太正式\n" +
            "【不要这样说】\n" +
            "我不喜欢的说法，用顿号隔开，最多 15 个\n" +
            "【我是做什么的】\n" +
            "我的职业和在做的事，一两句话，所在城市只写到城市\n" +
            "【最近在忙】\n" +
            "最近一两个月反复出现的话题，最多 5 条，用顿号隔开\n" +
            "【结束】"
