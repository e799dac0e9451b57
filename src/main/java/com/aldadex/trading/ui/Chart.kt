/*
 * Draws an interactive candlestick chart on a Compose Canvas, with a right-hand price axis, an
 * optional ask-price line and an optional measurement crosshair. Touch gestures update remembered
 * zoom, horizontal pan and vertical pan state. On each redraw, zoom becomes a visible candle count
 * through visibleCandleCount, pan becomes a start index, and vertical pan shifts the price window.
 * In measurement mode, drags move the crosshair instead, and its label gives the price under it
 * and its distance in points, using chartPointSize, from the ask or the last close.
 */
package com.aldadex.trading.ui

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.aldadex.trading.data.Candle
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Divides the candle count by zoom and clamps the result to between 20 and the count. Fewer than
 * 20 candles are all shown, and a non-finite or non-positive zoom counts as 1. For example, 100
 * candles at zoom 1.35 give 100 / 1.35 = 74.07, so 74 are shown.
 */
internal fun visibleCandleCount(candleCount: Int, zoom: Float): Int {
    if (candleCount <= 0) return 0
    if (candleCount < 20) return candleCount
    val safeZoom = if (zoom.isFinite() && zoom > 0f) zoom else 1f
    return (candleCount / safeZoom).toInt().coerceIn(20, candleCount)
}

@Composable
fun CandleChart(
    candles: List<Candle>,
    symbol: String = "",
    askPrice: Double? = null,
    measurementMode: Boolean = false,
    modifier: Modifier = Modifier,
) {
    var zoom by remember { mutableFloatStateOf(1.35f) }
    var pan by remember { mutableFloatStateOf(0f) }
    var verticalPan by remember { mutableFloatStateOf(0f) }
    // Keyed on candle count and symbol, so a new symbol or an added candle resets the crosshair to
    // null, which sends the cursor back to its default spot.
    var crosshair by remember(candles.size, symbol) { mutableStateOf<Offset?>(null) }
    Canvas(
        modifier
            .fillMaxWidth()
            .pointerInput(measurementMode, symbol, candles.size) {
                // The gesture block restarts whenever the mode, symbol or candle count changes, so
                // only one detector runs: crosshair drags in measurement mode, or pinch and pan
                // otherwise.
                if (measurementMode) {
                    detectDragGestures { change, dragAmount ->
                        change.consume()
                        // The first drag starts from the touch point, because there is no
                        // crosshair yet.
                        val current = crosshair ?: change.position
                        crosshair = current + dragAmount
                    }
                } else {
                    detectTransformGestures { _, panChange, zoomChange, _ ->
                        zoom = (zoom * zoomChange).coerceIn(0.5f, 8f)
                        // Horizontal pan is limited to ±80% of the width, and vertical pan to
                        // ±120% of the height.
                        pan = (pan + panChange.x).coerceIn(-size.width * 0.80f, size.width * 0.80f)
                        verticalPan = (verticalPan + panChange.y).coerceIn(-size.height * 1.20f, size.height * 1.20f)
                    }
                }
            }
    ) {
        drawRect(Color(0xFF0D1118))
        if (candles.isEmpty() || size.width <= 0f || size.height <= 0f) return@Canvas
        val axisWidth = min(68f, size.width * 0.20f)
        val plotWidth = (size.width - axisWidth).coerceAtLeast(1f)
        val visibleCount = visibleCandleCount(candles.size, zoom)
        if (visibleCount == 0) return@Canvas
        val maxStart = candles.size - visibleCount
        // Splits the plot into visibleCount + 12 slots, which leaves 12 empty candle widths right
        // of the newest candle. For example, 900px with 74 candles gives about 10.47px per candle.
        val candleWidth = plotWidth / (visibleCount + 12f)
        val usefulWidth = candleWidth * visibleCount
        // A pan of zero shows the newest candles. Dragging right makes pan positive and panCandles
        // negative, which moves start toward older candles. For example, a pan of 52.3 at 10.47px
        // per candle gives -5, so start is maxStart - 5, clamped so the window stays inside the
        // list.
        val panCandles = if (candleWidth > 0f) (-pan / candleWidth).roundToInt() else 0
        val start = (maxStart + panCandles).coerceIn(0, maxStart)
        val visible = candles.subList(start, start + visibleCount)
        val rawHigh = visible.maxOf { it.high }
        val rawLow = visible.minOf { it.low }
        // A tiny floor keeps the range above zero when every visible candle has the same high and
        // low.
        val rawRange = max(rawHigh - rawLow, 0.0000001)
        val padding = rawRange * 0.08
        // Moves the price window by the dragged fraction of the height times the padded range.
        // Dragging down raises min and max, so the candles move down on screen.
        val offset = (verticalPan / size.height).toDouble() * (rawRange + padding * 2)
        val min = rawLow - padding + offset
        val max = rawHigh + padding + offset
        val range = max(max - min, 0.0000001)
        // Narrower visible ranges get more decimals on every price label.
        val priceDecimals = when {
            rawRange < 0.01 -> 5
            rawRange < 0.10 -> 4
            rawRange < 1.0 -> 3
            else -> 2
        }
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color(0xFF9AA5B5).toArgb()
            textSize = 10.dp.toPx()
            textAlign = Paint.Align.RIGHT
            typeface = Typeface.MONOSPACE
        }

        // Maps a price to a y coordinate, keeping a 9px margin at top and bottom.
        fun yFor(price: Double): Float =
            (size.height - (((price - min) / range) * (size.height - 18f)).toFloat() - 9f)

        // Draws four grid lines at fifths of the height, each labelled with its price by inverting
        // yFor.
        for (i in 1 until 5) {
            val y = size.height * i / 5f
            drawLine(Color(0x223A4657), Offset(0f, y), Offset(plotWidth, y), 1f)
            val price = min + (((size.height - y - 9f) / (size.height - 18f)) * range)
            drawContext.canvas.nativeCanvas.drawText(
                "%.${priceDecimals}f".format(Locale.US, price), size.width - 4f, y + textPaint.textSize / 3f, textPaint
            )
        }
        drawContext.canvas.nativeCanvas.drawText(
            "%.${priceDecimals}f".format(Locale.US, max), size.width - 4f, textPaint.textSize, textPaint
        )
        drawContext.canvas.nativeCanvas.drawText(
            "%.${priceDecimals}f".format(Locale.US, min), size.width - 4f, size.height - 2f, textPaint
        )

        if (askPrice != null && askPrice.isFinite() && askPrice > 0.0) {
            val y = yFor(askPrice)
            // The ask line is drawn only when its y falls inside the chart height.
            if (y in 0f..size.height) {
                drawLine(Color(0xFFE5B85D), Offset(0f, y), Offset(plotWidth, y), 1.5f)
                val askPaint = Paint(textPaint).apply {
                    color = Color(0xFFE5B85D).toArgb()
                }
                drawContext.canvas.nativeCanvas.drawText(
                    "ASK ${"%.${priceDecimals}f".format(Locale.US, askPrice)}",
                    size.width - 4f,
                    y - 4f,
                    askPaint
                )
            }
        }

        val cursor = if (measurementMode) {
            // With no crosshair yet, the cursor starts just right of the newest candle slot, at
            // mid-height.
            crosshair ?: Offset(usefulWidth.coerceIn(0f, plotWidth), size.height * 0.5f)
        } else {
            null
        }
        if (cursor != null) {
            val x = cursor.x.coerceIn(0f, plotWidth)
            // Clamping y to the 9px margins keeps the inverted price within min..max.
            val y = cursor.y.coerceIn(9f, size.height - 9f)
            val price = min + (((size.height - y - 9f) / (size.height - 18f)) * range)
            val reference = if (askPrice != null && askPrice.isFinite() && askPrice > 0.0) askPrice else visible.last().close
            // Gives the distance in points. For example, a price of 1.08520 against an ask of
            // 1.08500 with a point of 0.00001 gives +20.
            val distance = ((price - reference) / chartPointSize(symbol)).roundToInt()
            val distanceText = if (distance >= 0) "+$distance" else distance.toString()
            drawLine(Color(0xCCE5B85D), Offset(x, 0f), Offset(x, size.height), 1f)
            drawLine(Color(0xCCE5B85D), Offset(0f, y), Offset(plotWidth, y), 1f)
            drawCircle(Color(0xFFE5B85D), radius = 5f, center = Offset(x, y))
            val crosshairPaint = Paint(textPaint).apply {
                color = Color(0xFFE5B85D).toArgb()
                textSize = 11.dp.toPx()
            }
            val label = "${"%.${priceDecimals}f".format(Locale.US, price)}  Δ $distanceText نقطة"
            // Near the top edge, the label goes below the line so it is not cut off.
            drawContext.canvas.nativeCanvas.drawText(label, size.width - 4f, if (y < 28f) y + 16f else y - 5f, crosshairPaint)
        }

        drawLine(Color(0x665A6676), Offset(plotWidth, 0f), Offset(plotWidth, size.height), 1f)

        // Index 0 is the oldest visible candle, at the left edge.
        visible.forEachIndexed { index, candle ->
            val x = index * candleWidth + candleWidth / 2f
            val yOpen = yFor(candle.open)
            val yClose = yFor(candle.close)
            val yHigh = yFor(candle.high)
            val yLow = yFor(candle.low)
            val up = candle.close >= candle.open
            // A candle whose close equals its open counts as up.
            val color = Color(if (up) 0xFF55C69B else 0xFFE56D6D)
            drawLine(color, Offset(x, yHigh), Offset(x, yLow), 1.3f)
            val bodyTop = min(yOpen, yClose)
            // A 2px minimum keeps bodies with equal open and close visible.
            val bodyHeight = max(2f, abs(yOpen - yClose))
            drawRect(color, Offset(x - candleWidth * 0.32f, bodyTop), Size(candleWidth * 0.64f, bodyHeight))
        }
        drawRect(Color(0x665A6676), size = Size(plotWidth, size.height), style = Stroke(1f))
    }
}

// Price value of one point for the given symbol.
private fun chartPointSize(symbol: String): Double = when {
    // The JPY suffix is checked first and ignores case, while the listed symbols must match
    // exactly. Any other symbol gets 0.00001.
    symbol.endsWith("JPY", ignoreCase = true) -> 0.001
    symbol in setOf("XAUUSD", "XAGUSD", "XAUEUR", "WTI", "BRENT", "BTCUSD", "ETHUSD") -> 0.01
    else -> 0.00001
}
