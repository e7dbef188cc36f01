package com.ixdafen.kaikou.ime

import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope

// ── 键区手势（多触点分发）──
internal suspend fun PointerInputScope.keysAreaPointerInput(
    ptrs: HashMap<PointerId, Ptr>, state: KbState, ctl: KbController,
    scope: CoroutineScope, density: Float, keysNow: State<List<KeyDef>>,
) = awaitPointerEventScope { keysAreaPointerEvents(ptrs, state, ctl, scope, density, keysNow) }
