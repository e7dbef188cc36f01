package com.ixdafen.kaikou.ime

/** 鍵分類：依類型分派。 */
enum class KeyKind { Char, Letter, Shift, Delete, Layout, Emoji, Space, Return, SymToggle }
