package com.ixdafen.kaikou.ime

import com.ixdafen.kaikou.identity.IdentityRepo

// Feeds just-committed text to the identity repo; when it reports new words, the identity layer is re-synced.
internal suspend fun observeIdentityText(service: KaikouImeService, text: String) {
  // Re-syncs only when observe returns true; text with nothing new causes no re-sync.
  if (IdentityRepo.observe(service.applicationContext, text)) service.syncIdentity(true)
}
