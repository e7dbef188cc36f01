package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.pinyin.IdentityLayer

// Hands the identity layer and its hot words to the keyboard controller.
internal suspend fun applyIdentityWork(service: KaikouImeService, layer: IdentityLayer?, hot: List<String>) {
  // The layer and its hot words go over in one call, so they are set together.
  service.ctl.setIdentity(layer, hot)
}
