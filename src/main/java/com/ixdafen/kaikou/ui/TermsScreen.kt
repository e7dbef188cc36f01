package com.ixdafen.kaikou.ui

import androidx.compose.runtime.Composable

/** Terms of Service — full Settings sub-page. */
@Composable
fun TermsScreen(onBack: () -> Unit) {
    // SubPage takes the title, the intro line, the back callback and the body.
    SubPage("用户协议", "使用开口即表示你同意以下约定。正式版本上线前，以下为简明说明。", onBack, TermsScreenBody)
}
