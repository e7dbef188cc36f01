/*
 * Lists every profile AI as a tappable row, adds a subtitle to those whose id matches an imported
 * record's source, and writes the tapped AI into the shared state.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixdafen.kaikou.profile.ProfileAI
import com.ixdafen.kaikou.profile.ProfileStore

class ProfileImportAiList(
    private val ctx: Context,
    private val aiState: MutableState<ProfileAI>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        // Sources of the profiles that were already imported
        val imported = remember {
            ProfileStore.load(ctx)
                .records
                .map {
                    it.source
                }
                .toSet()
        }
        ProfileAI.ALL.forEachIndexed { i, ai ->
            if (i > 0) RowDivider()
            NavRow(ai.title, if (ai.id in imported) "已导入，可更新" else null) {
                aiState.value = ai
            }
        }
    }
}
