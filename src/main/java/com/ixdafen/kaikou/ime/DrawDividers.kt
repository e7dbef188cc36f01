/*
 * Draws thin dividers along the right and bottom edges of a cell in the given colour, for use as a
 * drawBehind callback.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp

internal class DrawDividers(private val line: Color) : (DrawScope) -> Unit {
    override fun invoke(scope: DrawScope) {
        // Line width is 0.5dp converted to pixels; each rectangle is offset inward by it, so the
        // dividers stay inside the cell's bounds.
        val lw = with(scope) { 0.5.dp.toPx() }
        scope.drawRect(
            line,
            Offset(scope.size.width - lw, 0f),
            Size(lw, scope.size.height),
        )
        scope.drawRect(
            line,
            Offset(0f, scope.size.height - lw),
            Size(scope.size.width, lw),
        )
    }
}
