/*
 * Draws the keyboard and toolbar icons as Compose Canvas shapes rather than loading images. Each
 * public composable fixes its Canvas to a dp box, then builds paths, lines, circles and rounded
 * rectangles from dp coordinates passed through dpToPx, so each drawing keeps its size across
 * screen densities. Many outlines take their style from the shared stroke helper, while a few set
 * a plain Stroke or a drawLine width directly. The caller supplies colors and state flags, and no
 * state is kept between draws. Only CheckIcon scales a fixed 14-unit drawing with a canvas
 * transform, and it restores the canvas afterwards.
 */
package com.ixdafen.kaikou.ime

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Fill
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

/*
 * 自绘工具栏/键盘图标。
 *
 * 所有尺寸与画笔均按 dp 设计，经 dpToPx 换算，随分辨率自适应。
 */

/** 复用 Dp.toPx()：DrawScope 实现了 Density，故 "w.dp.toPx()" 在绘制块内合法，且已含密度换算。 */
private fun DrawScope.dpToPx(v: Float): Float = v.dp.toPx()

// 描边工厂：圆头、圆角连接，线宽按 dp 换算。
private fun DrawScope.stroke(w: Float): Stroke =
    Stroke(width = dpToPx(w), cap = StrokeCap.Round, join = StrokeJoin.Round)

/** 上档/大写锁定。20×19，箭头轮廓描边（filled 时实心）；locked 时底部加锁定横条。 */
@Composable
fun ShiftIcon(color: Color, filled: Boolean, locked: Boolean, modifier: Modifier = Modifier) {
    // Every coordinate below assumes this 20×19 dp box, so changing the size without moving the
    // points will crop the shape or leave empty space.
    Canvas(modifier.size(width = 20.dp, height = 19.dp)) {
        // path 本身在 dp 坐标里画好（dpToPx 把 dp→px）；Stroke 线宽已由 stroke 工厂换算。
        val s = Path().apply {
            moveTo(dpToPx(10.0f), dpToPx(1.6f))
            lineTo(dpToPx(18.6f), dpToPx(10.2f))
            lineTo(dpToPx(13.8f), dpToPx(10.2f))
            // When locked, the stem bottom rises from 16.8 to 14.2 dp. The lock bar, which spans
            // 16.2 to 18.2 dp, then sits below it with a 2 dp gap and stays inside the 19 dp
            // height.
            lineTo(dpToPx(13.8f), if (locked) dpToPx(14.2f) else dpToPx(16.8f))
            lineTo(dpToPx(6.2f), if (locked) dpToPx(14.2f) else dpToPx(16.8f))
            lineTo(dpToPx(6.2f), dpToPx(10.2f))
            lineTo(dpToPx(1.4f), dpToPx(10.2f))
            close()
        }
        // The filled state strokes over the fill so that its outer edge matches the outline state;
        // the 1.5 dp stroke reaches 0.75 dp beyond the path, and a fill alone would look smaller.
        if (filled) {
            drawPath(s, color, style = Fill)
            drawPath(s, color, style = stroke(1.5f))
        } else {
            drawPath(s, color, style = stroke(1.5f))
        }
        if (locked) {
            // The bar spans x 6.2 to 13.8, the same width as the arrow stem above it.
            drawRoundRect(
                color = color,
                topLeft = Offset(dpToPx(6.2f), dpToPx(16.2f)),
                size = Size(dpToPx(7.6f), dpToPx(2.0f)),
                cornerRadius = CornerRadius(dpToPx(0.6f)),
            )
        }
    }
}

/** 退格。24×18 viewBox，描边轮廓 + 内部 ×。 */
@Composable
fun DeleteIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(width = 24.dp, height = 18.dp)) {
        // path 坐标在 dp 域直接给出，dpToPx 已完成换算。
        val body = Path().apply {
            // The right corners are quadratic curves with a 2.2 dp radius (20.4 to 22.6), and the
            // left side narrows to a point at (1.4, 9.0), the vertical midpoint of 2.0 and 16.0.
            moveTo(dpToPx(7.6f), dpToPx(2.0f))
            lineTo(dpToPx(20.4f), dpToPx(2.0f))
            quadraticTo(dpToPx(22.6f), dpToPx(2.0f), dpToPx(22.6f), dpToPx(4.2f))
            lineTo(dpToPx(22.6f), dpToPx(13.8f))
            quadraticTo(dpToPx(22.6f), dpToPx(16.0f), dpToPx(20.4f), dpToPx(16.0f))
            lineTo(dpToPx(7.6f), dpToPx(16.0f))
            lineTo(dpToPx(1.4f), dpToPx(9.0f))
            close()
        }
        drawPath(body, color, style = stroke(1.5f))
        // 内部 ×：drawLine 的 strokeWidth 按 dp→px 换算。
        drawLine(color, Offset(dpToPx(11.4f), dpToPx(5.9f)), Offset(dpToPx(17.6f), dpToPx(12.1f)), dpToPx(1.5f), StrokeCap.Round)
        drawLine(color, Offset(dpToPx(17.6f), dpToPx(5.9f)), Offset(dpToPx(11.4f), dpToPx(12.1f)), dpToPx(1.5f), StrokeCap.Round)
    }
}

/** 换行。22×17 viewBox，折角箭头。 */
@Composable
fun ReturnIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(width = 22.dp, height = 17.dp)) {
        // The hook and the arrowhead are stroked as two separate open paths, so the head's V is
        // not joined to the end of the hook.
        Path().let {
            it.moveTo(dpToPx(20.0f), dpToPx(2.0f))
            it.lineTo(dpToPx(20.0f), dpToPx(8.5f))
            // The quadratic corner turns the vertical stroke into the horizontal one with a 3 dp
            // radius, from y 8.5 to 11.5 and from x 20.0 to 17.0.
            it.quadraticTo(dpToPx(20.0f), dpToPx(11.5f), dpToPx(17.0f), dpToPx(11.5f))
            it.lineTo(dpToPx(2.6f), dpToPx(11.5f))
            drawPath(it, color, style = stroke(1.6f))
        }
        Path().let {
            // The V's tip at (2.4, 11.5) lies on the hook's horizontal line, so the two paths meet
            // there.
            it.moveTo(dpToPx(7.0f), dpToPx(7.0f))
            it.lineTo(dpToPx(2.4f), dpToPx(11.5f))
            it.lineTo(dpToPx(7.0f), dpToPx(16.0f))
            drawPath(it, color, style = stroke(1.6f))
        }
    }
}

/** 表情/颜文字。21×21 viewBox，笑脸轮廓 + 眼睛 + 弧线嘴（填充态为实心圆，五官用 filledColor）。 */
@Composable
fun SmileIcon(color: Color, filled: Boolean, filledColor: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(width = 21.dp, height = 21.dp)) {
        val c = Offset(dpToPx(10.5f), dpToPx(10.5f))
        // A filled face is solid in color, so the eyes and mouth switch to filledColor to stay
        // visible; an outlined face uses one color throughout.
        val fg = if (filled) filledColor else color
        // The solid radius of 9.6 nearly matches the outline's outer edge, which is 9.0 plus half
        // of the 1.4 stroke, or 9.7, so both states cover about the same disc.
        if (filled) drawCircle(color, dpToPx(9.6f), c)
        else drawCircle(
            color = color,
            radius = dpToPx(9.0f),
            center = c,
            style = Stroke(width = dpToPx(1.4f)),
        )
        // The eyes span x 7.0 to 8.7 and 12.3 to 14.0, each 1.8 dp from the center line at 10.5.
        drawOval(fg, Offset(dpToPx(7.0f), dpToPx(6.6f)), Size(dpToPx(1.7f), dpToPx(2.9f)))
        drawOval(fg, Offset(dpToPx(12.3f), dpToPx(6.6f)), Size(dpToPx(1.7f), dpToPx(2.9f)))
        Path().let {
            it.moveTo(dpToPx(6.2f), dpToPx(12.0f))
            // The control point at y 17.2 pulls the mouth downward. The curve's lowest point lies
            // halfway between the endpoints and the control point: 12.0 + (17.2 - 12.0) / 2 =
            // 14.6.
            it.quadraticTo(dpToPx(10.5f), dpToPx(17.2f), dpToPx(14.8f), dpToPx(12.0f))
            drawPath(it, fg, style = stroke(1.4f))
        }
    }
}

/** 下拉角标 ∨（up 时为 ∧）。8×5 viewBox。 */
@Composable
fun ChevronDown(color: Color, up: Boolean = false, modifier: Modifier = Modifier) {
    Canvas(modifier.size(width = 8.dp, height = 5.dp)) {
        Path().let {
            // Both directions use the same x points and swap the y values 1.0 and 4.2, so ∧ is the
            // mirror image of ∨.
            if (up) {
                it.moveTo(dpToPx(1.0f), dpToPx(4.2f)); it.lineTo(dpToPx(4.0f), dpToPx(1.0f)); it.lineTo(dpToPx(7.0f), dpToPx(4.2f))
            } else {
                it.moveTo(dpToPx(1.0f), dpToPx(1.0f)); it.lineTo(dpToPx(4.0f), dpToPx(4.2f)); it.lineTo(dpToPx(7.0f), dpToPx(1.0f))
            }
            drawPath(it, color, style = stroke(1.25f))
        }
    }
}

/** 右箭头。10×9 viewBox。 */
@Composable
fun ArrowRight(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(width = 10.dp, height = 9.dp)) {
        // The shaft ends at (8.6, 4.5), which is exactly the tip of the arrowhead below.
        drawLine(color, Offset(dpToPx(1.2f), dpToPx(4.5f)), Offset(dpToPx(8.6f), dpToPx(4.5f)), dpToPx(1.3f), StrokeCap.Round)
        Path().let {
            it.moveTo(dpToPx(5.4f), dpToPx(1.3f)); it.lineTo(dpToPx(8.6f), dpToPx(4.5f)); it.lineTo(dpToPx(5.4f), dpToPx(7.7f))
            drawPath(it, color, style = stroke(1.3f))
        }
    }
}

/** 勾（单选 ✓）。`iconSize` 决定 Canvas 宽度，高度为其 0.8 倍。
 *  ✓ 路径在 14×14 基坐标绘制，动态尺寸用**单一缩放变换**而非三次 dpToPx，保证视觉上等比。Stroke 线宽写在缩放坐标
 *  系内，会随变换自动缩放。 */
@Composable
fun CheckIcon(color: Color, modifier: Modifier = Modifier, iconSize: Float = 14f) {
    // For example, with iconSize 20 the box is 20×16 dp and s = 20/14 ≈ 1.43. The check's lowest
    // point, 10.0 × 1.43 ≈ 14.3 dp, still fits inside the 16 dp height.
    Canvas(modifier.size(width = iconSize.dp, height = (iconSize * 0.8f).dp)) {
        val s = iconSize / 14f                                   // 基坐标 14×14 → 实际绘制尺寸的放大倍数
        val before = drawContext.size                            // canvas.restore() 不恢复 DrawContext.size，手动管理
        // The save must come before the scale so that restore undoes it. The finally block makes
        // sure the transform does not leak into later drawing on the same canvas if drawing
        // throws. At s ≈ 1.43, the 1.9 dp stroke draws at about 2.7 dp.
        drawContext.canvas.save()
        try {
            drawContext.transform.scale(s, s, Offset.Zero)
            Path().let {
                it.moveTo(dpToPx(1.6f), dpToPx(6.4f)); it.lineTo(dpToPx(5.4f), dpToPx(10.0f)); it.lineTo(dpToPx(12.4f), dpToPx(1.4f))
                drawPath(it, color, style = stroke(1.9f))
            }
        } finally {
            drawContext.canvas.restore()
            drawContext.size = before
        }
    }
}

/** 实心圆内带勾。12×12 viewBox。 */
@Composable
fun CheckCircleFill(circleColor: Color, checkColor: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(width = 12.dp, height = 12.dp)) {
        // A radius of 6 fills the whole 12×12 box.
        drawCircle(circleColor, dpToPx(6f), Offset(dpToPx(6f), dpToPx(6f)))
        Path().let {
            it.moveTo(dpToPx(3.4f), dpToPx(6.2f)); it.lineTo(dpToPx(5.3f), dpToPx(8.0f)); it.lineTo(dpToPx(8.7f), dpToPx(4.1f))
            drawPath(it, checkColor, style = stroke(1.3f))
        }
    }
}

/** 键盘图标。20×14 viewBox。 */
@Composable
fun KeyboardGlyph(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(width = 20.dp, height = 14.dp)) {
        drawRoundRect(
            color = color,
            topLeft = Offset(dpToPx(1.0f), dpToPx(1.0f)),
            size = Size(dpToPx(18.0f), dpToPx(12.0f)),
            cornerRadius = CornerRadius(dpToPx(2.2f)),
            style = Stroke(width = dpToPx(1.1f)),
        )
        // The key dots form 2 rows of 6, spaced 2.4 dp across and 2.5 dp down. The last column
        // spans 15.3 to 16.6, inside the frame's inner edge near 19.
        for (r in 0..1) for (col in 0..5) {
            drawRoundRect(
                color = color,
                topLeft = Offset(dpToPx(3.3f + col * 2.4f), dpToPx(3.4f + r * 2.5f)),
                size = Size(dpToPx(1.3f), dpToPx(1.3f)),
                cornerRadius = CornerRadius(dpToPx(0.3f)),
            )
        }
        // The spacebar spans x 6.0 to 14.0, centered on x 10.
        drawRoundRect(color, Offset(dpToPx(6.0f), dpToPx(9.0f)), Size(dpToPx(8.0f), dpToPx(1.3f)), CornerRadius(dpToPx(0.5f)))
    }
}

/** 填充麦克风。12×17 viewBox。 */
@Composable
fun MicFillIcon(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier.size(width = 12.dp, height = 17.dp)) {
        // A corner radius of 2.8, half the 5.6 width, rounds the ends of the body into
        // semicircles.
        drawRoundRect(
            color = color,
            topLeft = Offset(dpToPx(3.2f), dpToPx(0.6f)),
            size = Size(dpToPx(5.6f), dpToPx(10.0f)),
            cornerRadius = CornerRadius(dpToPx(2.8f)),
        )
        Path().let {
            it.moveTo(dpToPx(1.2f), dpToPx(7.4f))
            // The two cubics mirror each other about x 6.0 and form a U from (1.2, 7.4) down to
            // (6.0, 12.8) and back up to (10.8, 7.4).
            it.cubicTo(dpToPx(1.2f), dpToPx(10.6f), dpToPx(3.4f), dpToPx(12.8f), dpToPx(6.0f), dpToPx(12.8f))
            it.cubicTo(dpToPx(8.6f), dpToPx(12.8f), dpToPx(10.8f), dpToPx(10.6f), dpToPx(10.8f), dpToPx(7.4f))
            drawPath(it, color, style = stroke(1.3f))
        }
        // The stem starts at the bottom of the U. The base line sits 0.2 dp below the stem's end,
        // and their round caps overlap.
        drawLine(color, Offset(dpToPx(6.0f), dpToPx(12.8f)), Offset(dpToPx(6.0f), dpToPx(15.4f)), dpToPx(1.3f), StrokeCap.Round)
        drawLine(color, Offset(dpToPx(3.6f), dpToPx(15.6f)), Offset(dpToPx(8.4f), dpToPx(15.6f)), dpToPx(1.3f), StrokeCap.Round)
    }
}
