/*
 * Draws the mark with Canvas primitives, mapping 1024-unit design coordinates onto the requested
 * size.
 */
package com.ixdafen.kaikou.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * 开口标志 —— 黑色圆角方形底 + 三根白色圆角竖条(中间一根最高)。矢量绘制,
 * 坐标按 1024 单位的画布缩放。
 */
@Composable
fun KaikouMark(size: Dp, modifier: Modifier = Modifier) {
    Canvas(modifier = modifier.size(size)) {
        // Only the width sets the scale. At 48 px, s is 0.046875, so the 229-unit corner becomes
        // about 10.7 px.
        val s = this.size.width / 1024f
        drawRoundRect(Color.Black, cornerRadius = CornerRadius(229f * s))
        fun bar(x: Float, y: Float, w: Float, h: Float) {
            // A corner radius of half the bar width gives each bar fully rounded ends.
            drawRoundRect(Color.White, topLeft = Offset(x * s, y * s), size = Size(w * s, h * s),
                cornerRadius = CornerRadius(w * s / 2f))
        }
        // The outer bars mirror each other around 512: the left one spans 242 to 382, and 1024 −
        // 382 = 642.
        bar(242f, 362f, 140f, 328f)
        bar(438f, 227f, 148f, 570f)
        bar(642f, 362f, 140f, 328f)
    }
}
