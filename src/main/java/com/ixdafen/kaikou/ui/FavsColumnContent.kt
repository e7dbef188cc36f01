/*
 * Renders the favourite language codes as editable rows inside a caller's column, followed by a
 * toggle row that shows or hides a chip picker of further target languages. Each row can move its
 * code up one place or remove it. Every edit builds a new list and passes it to saveFavs with
 * prefs and favsState; the class never assigns favsState directly. pickFavsState is the shared
 * open/closed flag for the picker.
 */
package com.ixdafen.kaikou.ui

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import com.ixdafen.kaikou.langOf
import com.ixdafen.kaikou.targetLangs

internal class FavsColumnContent(
    private val favsState: MutableState<List<String>>,
    private val prefs: SharedPreferences,
    private val pickFavsState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
            // Each click lambda captures the row index i and code as they were when the row was
            // composed.
            favsState.value.forEachIndexed { i, code ->
                if (i > 0) RowDivider()
                Row(
                    Modifier.fillMaxWidth().padding(start = 18.dp, end = 6.dp, top = 4.dp, bottom = 4.dp),
                    horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(langOf(code).zh, fontSize = 16.sp, color = KColors.Ink, modifier = Modifier.weight(1f))
                    // The first row gets no move-up action, since index 0 has nowhere higher to
                    // go.
                    if (i > 0) {
                        Text("上移", fontSize = 14.sp, color = KColors.InkSoft,
                            modifier = Modifier.clip(RoundedCornerShape(8.dp))
                                .clickable { val l = favsState.value.toMutableList(); l.removeAt(i); l.add(i - 1, code); saveFavs(prefs, favsState, l) }.padding(10.dp))
                    }
                    // Subtracting code drops only its first occurrence, so a duplicated code would
                    // lose one copy per click.
                    Text("移除", fontSize = 14.sp, color = KColors.danger,
                        modifier = Modifier.clip(RoundedCornerShape(8.dp))
                            .clickable { saveFavs(prefs, favsState, favsState.value - code) }.padding(10.dp))
                }
            }
            // The divider separates the list from the toggle row only when at least one favourite
            // row sits above it.
            if (favsState.value.isNotEmpty()) RowDivider()
            Row(
                Modifier.fillMaxWidth().clickable { pickFavsState.value = !pickFavsState.value }.padding(start = 18.dp, end = 18.dp, top = 14.dp, bottom = 14.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top,
            ) {
                Text(if (pickFavsState.value) "收起" else "添加常用语言", fontSize = 16.sp, color = KColors.Ink)
            }
            if (pickFavsState.value) {
                // Offer only the target languages not yet in the favourites
                Box(Modifier.padding(start = 18.dp, end = 18.dp, bottom = 14.dp), contentAlignment = Alignment.TopStart) {
                    ChipFlow {
                        // A chosen language is appended at the end of the favourites; once every
                        // target language is a favourite, no chips are produced.
                        targetLangs.filter { it.code !in favsState.value }.forEach { l ->
                            Chip(l.zh, false) { saveFavs(prefs, favsState, favsState.value + l.code) }
                        }
                    }
                }
            }
    }
}
