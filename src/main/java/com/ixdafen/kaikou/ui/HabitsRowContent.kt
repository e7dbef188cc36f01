/*
 * Renders a list of profile notes, one row per note, showing the note text, a line naming its
 * source, and a tap-to-delete label. Deleting goes through ProfileStore and then reloads the whole
 * ProfileData into the MutableState the caller passed in, so anything reading that state
 * recomposes.
 */
package com.ixdafen.kaikou.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixdafen.kaikou.profile.ProfileData
import com.ixdafen.kaikou.profile.ProfileNote
import com.ixdafen.kaikou.profile.ProfileStore

internal class HabitsRowContent(
    private val ns: List<ProfileNote>,
    private val ctx: Context,
    private val dataState: MutableState<ProfileData>,
) {
    /**
     * 说话习惯列表：每条习惯一行，行间加分隔线，右侧带删除按钮。
     */
    @Composable
    fun ColumnScope.Content() {
        // Rows come out in list order, and an empty list draws nothing.
        ns.forEachIndexed { idx, note ->
            if (idx > 0) RowDivider()
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp, top = 10.dp, end = 6.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the text column take all remaining width, leaving the delete
                // label at its natural size on the right.
                Column(Modifier.weight(1f)) {
                    Text(note.text, color = KColors.Ink, fontSize = 15.sp, lineHeight = 20.sp)
                    Text(
                        "来自 " + ProfileStore.sourceDisplayName(note.source),
                        color = KColors.Ink3,
                        fontSize = 11.sp
                    )
                }
                // Clipping before clickable keeps the ripple inside the pill shape, which is 50
                // percent corner rounding. The padding after clickable enlarges the tappable area.
                Text(
                    "删除", color = KColors.InkSoft, fontSize = 13.sp,
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .clickable { deleteHabit(ctx, note, dataState) }
                        .padding(8.dp)
                )
            }
        }
    }

    /** 删除一条习惯后立即重读资料，刷新列表。 */
    private fun deleteHabit(context: Context, note: ProfileNote, state: MutableState<ProfileData>) {
        // The note must be deleted before the reload, or the reloaded data would still contain it.
        ProfileStore.deleteNote(context, note.id)
        // This instance's ns never changes. The row disappears only if whatever reads dataState
        // builds a new instance from the reloaded notes.
        state.value = ProfileStore.load(context)
    }
}
