package com.ixdafen.kaikou.ime

// Reference to the service's icuWords, handed to recordUsage's environment.
internal class IcuWordsLookup(private val service: KaikouImeService) : (String) -> List<String> {
  /**
   * Each lookup calls the service at that moment, so results follow its current icuWords.
   */
  override fun invoke(word: String) = service.icuWords(word)
}
