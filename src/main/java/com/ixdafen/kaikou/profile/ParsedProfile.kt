/*
 * Holds the fields of one parsed profile and tells whether any were filled and how many items they
 * hold.
 */
package com.ixdafen.kaikou.profile

/** 一次解析的成果。 */
data class ParsedProfile(
    val name: String = "",
    val identity: String = "",
    val words: List<String> = emptyList(),
    val names: List<String> = emptyList(),
    val habits: List<String> = emptyList(),
    val translation: List<String> = emptyList(),
    val avoid: List<String> = emptyList(),
    val busy: List<String> = emptyList(),
) {
    val isEmpty: Boolean
        get() = name.isEmpty() && identity.isEmpty() && words.isEmpty() && names.isEmpty() &&
            habits.isEmpty() && translation.isEmpty() && avoid.isEmpty() && busy.isEmpty()
    /**
     * Name and identity add one each when non-empty, and each list adds its size, e.g. a name plus
     * three words gives 4.
     */
    val itemCount: Int
        get() = (if (name.isEmpty()) 0 else 1) + (if (identity.isEmpty()) 0 else 1) +
            words.size + names.size + habits.size + translation.size + avoid.size + busy.size
}
