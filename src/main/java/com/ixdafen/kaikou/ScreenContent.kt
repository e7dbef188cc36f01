/*
 * Picks the composable to draw for one navigation screen name and wires each screen's callbacks to
 * the Navigation helpers. The shared path state is what callbacks change, through push, pop or
 * navigate; stack holds the current path's segments, which pop and the pay flow read. The activity
 * is held twice: as context it opens Prefs, and as owner it supplies the epoch and the prefill,
 * sendKey and title states for the try screen. Several names reuse one screen with a different
 * kind, and any name not listed falls through to the home screen.
 */
package com.ixdafen.kaikou

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key

import com.ixdafen.kaikou.ui.AccountScreen
import com.ixdafen.kaikou.ui.ConsentScreen
import com.ixdafen.kaikou.ui.DiagnosticsScreen
import com.ixdafen.kaikou.ui.GlossaryScreen
import com.ixdafen.kaikou.ui.HabitsScreen
import com.ixdafen.kaikou.ui.HistoryScreen
import com.ixdafen.kaikou.ui.HomeScreen
import com.ixdafen.kaikou.ui.KeyboardSettingsScreen
import com.ixdafen.kaikou.ui.LibraryScreen
import com.ixdafen.kaikou.ui.LicensesScreen
import com.ixdafen.kaikou.ui.MicScreen
import com.ixdafen.kaikou.ui.NamesScreen
import com.ixdafen.kaikou.ui.OnboardingScreen
import com.ixdafen.kaikou.ui.PayScreen
import com.ixdafen.kaikou.ui.PinyinSettingsScreen
import com.ixdafen.kaikou.ui.ProfileImportScreen
import com.ixdafen.kaikou.ui.ProfileSourcesScreen
import com.ixdafen.kaikou.ui.SettingsScreen
import com.ixdafen.kaikou.ui.TermsScreen
import com.ixdafen.kaikou.ui.TranslationSettingsScreen
import com.ixdafen.kaikou.ui.TryScreen
import com.ixdafen.kaikou.ui.UsageExplainer
import com.ixdafen.kaikou.ui.VoicePermissionScreen

/** The screen to draw for the current path. */
class ScreenContent(
    private val screen: String,
    private val path: MutableState<String>,
    private val stack: List<String>,
    private val context: MainActivity,
    private val owner: MainActivity,
) {
    /**
     * Calling the object like a function draws exactly one screen for the screen string given at
     * construction. It never changes the path itself: only the callbacks it hands to screens do
     * that, when the user acts. Both onboarding entries reset the stored "onboard_step" to 0
     * before pushing "onboard", so the guided setup always restarts from its first step.
     */
    @Composable
    operator fun invoke() {
        // Any "import..." path goes to the importer; everything else routes by name.
        // The full screen string is kept in screen so the import branch below can still
        // split off its slug and paste flag after routing has collapsed it to "import". Any name
        // that merely begins with "import" also lands on the importer; with no colon in it, it
        // opens unselected.
        val base = if (screen.startsWith("import")) "import" else screen
        // Matching is on exact strings, so an unlisted name, or one with a different case, shows
        // HomeScreen. Settings gets a back action only when the stack has more than one segment;
        // at the root it gets null. Worked example of the pay onPaid branch: stack
        // ["home","settings","pay"] drops to ["home","settings"], whose last entry is not
        // "account", so it becomes ["home","settings","account"] and navigates to
        // "home/settings/account". If the stack is ["home","account","pay"], it becomes
        // "home/account", with no second account hop. Consent's back goes through afterConsent
        // with the context instead of a plain pop.
        when (base) {
            "account" -> AccountScreen(
                    onBack = { Navigation.pop(stack, path) },
                    onPay = { Navigation.push(path, "pay") },
                )
            "pay" -> PayScreen(
                    onBack = { Navigation.pop(stack, path) },
                    // Drop the pay hop and land on Account, adding it unless it is
                    // already beneath.
                    onPaid = {
                        val s = stack.dropLast(1)
                        val t = if (s.lastOrNull() == "account") s else s + "account"
                        Navigation.navigate(path, t.joinToString("/"))
                    },
                )
            "library" -> LibraryScreen(
                    onOpen = { Navigation.push(path, it) },
                )
            "usageinfo" -> UsageExplainer(
                    true,
                    onBack = { Navigation.pop(stack, path) },
                )
            "onboard" -> OnboardingScreen(
                    onDone = { Navigation.navigate(path, "home/try") },
                    onSkip = { Navigation.navigate(path, "home") },
                )
            "mic" -> MicScreen(
                    onBack = { Navigation.pop(stack, path) },
                )
            "habits" -> HabitsScreen(
                    onBack = { Navigation.pop(stack, path) },
                    onImport = { Navigation.push(path, "import") },
                )
            "try" -> {
                // Keyed on the epoch so each new entry recomposes the screen fresh.
                key(owner.epoch.intValue) {
                    // The prefill, sendKey and title values are read from the owner's states at
                    // composition time and passed in as plain values. Because they sit inside the
                    // epoch key, changing the epoch discards the old TryScreen state and builds a
                    // new one with whatever those states hold then.
                    TryScreen(
                        onBack = { Navigation.pop(stack, path) },
                        prefill = owner.prefill.value,
                        sendKey = owner.sendKey.value,
                        title = owner.title.value,
                    )
                }
            }
            "settings" -> SettingsScreen(
                    onBack = if (stack.size > 1) ({ Navigation.pop(stack, path) }) else null,
                    onLicenses = { Navigation.push(path, "licenses") },
                    onConsent = { Navigation.push(path, "consent") },
                    onKeyboardSettings = { Navigation.push(path, "kb") },
                    onTranslation = { Navigation.push(path, "tr") },
                    onNames = { Navigation.push(path, "names") },
                    onDiagnostics = { Navigation.push(path, "diag") },
                    onAccount = { Navigation.push(path, "account") },
                    onVoice = { Navigation.push(path, "voice") },
                    onOnboard = {
                        Prefs.get(context).edit().putInt("onboard_step", 0).apply()
                        Navigation.push(path, "onboard")
                    },
                    onTermsDetails = { Navigation.push(path, "terms") },
                    onUsage = { Navigation.push(path, "usageinfo") },
                    onPlan = { Navigation.push(path, "pay") },
                )
            "kb" -> KeyboardSettingsScreen(
                    onBack = { Navigation.pop(stack, path) },
                    onPinyin = { Navigation.push(path, "pinyin") },
                )
            "pinyin" -> PinyinSettingsScreen(
                    onBack = { Navigation.pop(stack, path) },
                )
            "terms" -> TermsScreen(
                    onBack = { Navigation.pop(stack, path) },
                )
            "licenses" -> LicensesScreen(
                    onBack = { Navigation.pop(stack, path) },
                )
            "voice" -> VoicePermissionScreen(
                    onBack = { Navigation.pop(stack, path) },
                    onFixMic = { Navigation.push(path, "mic") },
                    onVoiceConsent = { Navigation.push(path, "consent") },
                    onDiag = { Navigation.push(path, "diag") },
                )
            "tr" -> TranslationSettingsScreen(
                    onBack = { Navigation.pop(stack, path) },
                    onGlossary = { Navigation.push(path, "glossary") },
                )
            "glossary" -> GlossaryScreen(
                    onBack = { Navigation.pop(stack, path) },
                )
            "sources" -> ProfileSourcesScreen(
                    onBack = { Navigation.pop(stack, path) },
                    onOpen = {
                        // Replace the sources page with the importer for the chosen
                        // slug, encoded like "import:slug".
                        Navigation.pop(stack, path)
                        Navigation.push(path, "import:$it")
                    },
                )
            "import" -> {
                // "import" for a fresh pick; "import:slug" opens the importer
                // pre-selected. "import:slug:paste" jumps straight to paste.
                val parts = screen.split(":")
                // Splitting on ":" gives the positional fields. For example, "import:abc:paste"
                // yields ["import","abc","paste"], so the slug is "abc" and paste is on. Plain
                // "import" yields ["import"], so the slug is null and the importer opens with no
                // preselected source. Any segments after the third are ignored.
                val slug = parts.getOrNull(1)
                // initialPaste is true only when the third field is exactly "paste". "import:abc"
                // and "import:abc:other" both open without paste, with "abc" preselected.
                ProfileImportScreen(
                    onBack = { Navigation.pop(stack, path) },
                    initialSource = slug,
                    initialPaste = parts.getOrNull(2) == "paste",
                )
            }
            "diag" -> DiagnosticsScreen(
                    onBack = { Navigation.pop(stack, path) },
                )
            "names" -> NamesScreen(
                    onBack = { Navigation.pop(stack, path) },
                )
            "autolearned" -> NamesScreen(
                    onBack = { Navigation.pop(stack, path) },
                    kind = "auto",
                )
            "people" -> NamesScreen(
                    onBack = { Navigation.pop(stack, path) },
                    kind = "person",
                )
            "words" -> NamesScreen(
                    onBack = { Navigation.pop(stack, path) },
                    kind = "term",
                )
            "consent" -> ConsentScreen(
                    onBack = { Navigation.afterConsent(stack, context, path) },
                )
            "history" -> HistoryScreen(
                    onBack = { Navigation.pop(stack, path) },
                )
            else -> HomeScreen(
                    onOnboard = {
                        // Start the guided setup from its beginning.
                        Prefs.get(context).edit().putInt("onboard_step", 0).apply()
                        Navigation.push(path, "onboard")
                    },
                    onTry = { Navigation.push(path, "try") },
                    onVoice = { Navigation.push(path, "mic") },
                    onConsent = { Navigation.push(path, "consent") },
                    onPlan = { Navigation.push(path, "pay") },
                    onAccountMenu = { Navigation.push(path, "account") },
                )
        }
    }
}
