package com.ixdafen.kaikou.ime

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** emoji 搜索栏「无匹配」提示。 */
@Composable
fun LazyItemScope.EmojiSearchBarEmpty(c: KbColors) =
    T("没有找到", 14f, c.sysSecondary, Modifier.padding(start = 10.dp))
