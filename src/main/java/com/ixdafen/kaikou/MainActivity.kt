package com.ixdafen.kaikou

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import com.ixdafen.kaikou.net.AppUpdate
import com.ixdafen.kaikou.ui.KaikouTheme
import com.ixdafen.kaikou.usage.UsageStats

class MainActivity : ComponentActivity() {
    // Screen named by the launching intent; routed once and then cleared by the UI.
    val requested = mutableStateOf<String?>(null)
    // "text" extra of the launching intent.
    val prefill = mutableStateOf("")
    // "send" extra of the launching intent, true when absent.
    val sendKey = mutableStateOf(true)
    // "title" extra of the launching intent, or the default title.
    val title = mutableStateOf("开口 · 预览：试一试")
    // Bumped on every handled intent.
    val epoch = mutableIntStateOf(0)
    // Whether the usage-access explainer is shown.
    val usageExplainer = mutableStateOf(false)

    // Maps a short screen name to its full route.
    fun rootFor(s: String): String = when (s) {
        "home", "library", "settings", "consent", "onboard" -> s
        "pinyin" -> "settings/kb/pinyin"
        "pro" -> "settings/pay"
        "diag" -> "settings/voice/diag"
        "account", "kb", "tr", "pay", "terms", "voice", "licenses" -> "settings/$s"
        "sources", "habits", "import", "people", "glossary", "names", "words", "history", "autolearned" -> "library/$s"
        else -> if (s.startsWith("import:")) "library/$s" else "home/$s"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras are read before the first composition so the UI starts from the launching
        // intent's values rather than the defaults.
        handle(intent)
        setContent {
            KaikouTheme {
                MainScreen(this@MainActivity)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppUpdate.refreshPermission(this)
        // A failure in UsageStats.kick is swallowed so it cannot crash the activity on resume.
        runCatching { UsageStats.kick(this) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A new intent overwrites every extra-backed value and bumps epoch, because the activity
        // instance and its state are reused.
        handle(intent)
    }

    /**
     * A null intent changes nothing. An intent without "screen" keeps any earlier unconsumed
     * request.
     */
    private fun handle(i: Intent?) {
        if (i == null) return
        Prefs.get(this).edit().apply() // applies an empty edit to the preferences
        prefill.value = i.getStringExtra("text").orEmpty()
        sendKey.value = i.getBooleanExtra("send", true)
        title.value   = i.getStringExtra("title") ?: "开口 · 预览：试一试"
        // This yields a new value for each handled intent, even one whose extras repeat the last.
        epoch.intValue++
        i.getStringExtra("screen")?.let { requested.value = it }
    }
}
