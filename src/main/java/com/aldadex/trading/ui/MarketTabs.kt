/*
 * Draws the quotes list, the chart tab and the trading tab from TradingUiState, and sends symbol,
 * timeframe and order actions to AppViewModel. marketLabel turns a Quote into a status word; it is
 * used by the quotes list and by the SelectedQuote header that the chart and trading tabs show.
 * Order tickets and SL/TP edits keep typed text locally and parse it only when pressed. Buttons
 * are disabled by busyAction keys: an "open_" prefix, "close_all", or "close_" or "modify_" plus a
 * position id.
 */
package com.aldadex.trading.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.aldadex.trading.AppViewModel
import com.aldadex.trading.SUPPORTED_SYMBOLS
import com.aldadex.trading.TradingUiState
import com.aldadex.trading.data.MarketDataRules
import com.aldadex.trading.data.Position
import com.aldadex.trading.data.Quote
import com.aldadex.trading.data.Timeframe

/** The market state of a quote in words: unavailable, closed, stale or open. */
internal fun marketLabel(quote: Quote?): String = when {
    // The checks run in order, so unavailability wins over CLOSED, and CLOSED wins over staleness:
    // a CLOSED quote whose freshness is STALE reads as closed. A quote that passes none of the
    // checks falls back to unavailable.
    quote == null || quote.marketStatus in setOf("UNAVAILABLE", "DATA_UNAVAILABLE") || quote.status == "DATA_UNAVAILABLE" -> "غير متاح"
    quote.marketStatus == "CLOSED" -> "مغلق"
    quote.marketStatus == "STALE" || quote.freshness == "STALE" -> "غير محدث"
    MarketDataRules.allowsTrading(quote) -> "مفتوح"
    else -> "غير متاح"
}

@Composable
internal fun QuotesTab(viewModel: AppViewModel, state: TradingUiState) {
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp)) {
        // Rows follow SUPPORTED_SYMBOLS rather than the keys of state.quotes, so a symbol with no
        // quote still gets a row labelled unavailable.
        SUPPORTED_SYMBOLS.forEach { symbol ->
            val quote = state.quotes[symbol]
            val open = MarketDataRules.allowsTrading(quote)
            Column(Modifier.fillMaxWidth().clickable { viewModel.openChartForSymbol(symbol) }.padding(vertical = 6.dp)) {
                Row {
                    Text(symbol, fontWeight = FontWeight.Bold, color = if (open) Gold else Muted, modifier = Modifier.weight(1f))
                    Text(marketLabel(quote), color = if (open) Up else Down)
                }
                Row {
                    // A bid or ask of zero or below is shown as a dash. A bid of 1.08456 shows as
                    // 1.08456, and one of 2345.6 as 2345.60.
                    Text("Bid ${price(quote?.bid?.takeIf { it > 0 })}  Ask ${price(quote?.ask?.takeIf { it > 0 })}", modifier = Modifier.weight(1f))
                    // A null change counts as 0.0 for the colour, so the row uses the up colour
                    // while its text is a dash.
                    Text("${price(quote?.change)} (${fmt(quote?.changePct)}%)", color = if ((quote?.change ?: 0.0) >= 0) Up else Down)
                }
            }
            HorizontalDivider(color = Panel)
        }
    }
}

/** The selected symbol's prices and market state, as the chart and trading tabs show them. */
@Composable
private fun SelectedQuote(state: TradingUiState) {
    val quote = state.selectedQuote
    // Unlike the quotes list, zero prices are not hidden here; they print as 0.00000.
    Text("${state.selectedSymbol}  Bid ${price(quote?.bid)}  Ask ${price(quote?.ask)}  ${marketLabel(quote)}", fontWeight = FontWeight.Bold)
}

@Composable
internal fun ChartTab(viewModel: AppViewModel, state: TradingUiState) {
    // Measurement mode uses plain remember, so it resets on activity recreation, unlike the
    // saveable ticket fields.
    var measuring by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(6.dp)) {
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            SUPPORTED_SYMBOLS.forEach { symbol ->
                FilterChip(symbol == state.selectedSymbol, { viewModel.selectSymbol(symbol) }, { Text(symbol) })
            }
        }
        Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Timeframe.entries.forEach { timeframe ->
                FilterChip(timeframe == state.timeframe, { viewModel.selectTimeframe(timeframe) }, { Text(timeframe.apiValue) })
            }
            FilterChip(measuring, { measuring = !measuring }, { Text("قياس") })
        }
        SelectedQuote(state)
        Loading(state.loadingHistory, "جارٍ تحميل الشموع…")
        // weight(1f) gives the chart the height left after the chip rows, the quote header and the
        // loading line.
        CandleChart(
            candles = state.candles,
            symbol = state.selectedSymbol,
            askPrice = state.selectedQuote?.ask,
            measurementMode = measuring,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
internal fun TradingTabContent(viewModel: AppViewModel, state: TradingUiState) {
    var lots by rememberSaveable { mutableStateOf("0.01") }
    var stopLoss by rememberSaveable { mutableStateOf("") }
    var takeProfit by rememberSaveable { mutableStateOf("") }
    // BUY and SELL are disabled together while any action whose key starts with "open_" is
    // running.
    val opening = state.busyAction?.startsWith("open_") == true
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        SelectedQuote(state)
        Field("الحجم (لوت)", lots, KeyboardType.Decimal) { lots = it }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Field("وقف الخسارة", stopLoss, KeyboardType.Decimal, Modifier.weight(1f)) { stopLoss = it }
            Field("جني الربح", takeProfit, KeyboardType.Decimal, Modifier.weight(1f)) { takeProfit = it }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Unparseable lots are sent as NaN rather than null, while blank or unparseable SL and
            // TP are sent as null. For example, lots "0,5" gives NaN and an empty stop loss gives
            // null.
            listOf("BUY" to "شراء", "SELL" to "بيع").forEach { (side, label) ->
                Button(
                    { viewModel.open(side, lots.toDoubleOrNull() ?: Double.NaN, stopLoss.toDoubleOrNull(), takeProfit.toDoubleOrNull()) },
                    enabled = !opening,
                    colors = ButtonDefaults.buttonColors(containerColor = if (side == "BUY") Up else Down),
                ) { Text(label) }
            }
        }
        HorizontalDivider(color = Panel)
        Row {
            Text("الصفقات المفتوحة (${state.positions.size})", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            OutlinedButton(viewModel::closeAll, enabled = state.busyAction != "close_all") { Text("إغلاق الكل") }
        }
        // Shows the per-outcome counts of the last close request while closeResult is set. The
        // hide button calls the same clearNotice action as the notice row.
        state.closeResult?.let { result ->
            Text(
                "المطلوب ${result.requested}، أُغلق ${result.closed}، السوق مغلق ${result.marketClosed}، بيانات غير محدثة ${result.stale}، " +
                    "بيانات غير متاحة ${result.dataUnavailable}، فشل ${result.failed}، مغلقة مسبقًا ${result.alreadyClosed} (${result.status})",
            )
            result.message?.let { Text(it, color = Muted) }
            TextButton(viewModel::clearNotice) { Text("إخفاء النتيجة") }
        }
        // Rows are emitted without a key, so each row's local state follows its list position and
        // is re-created through the position.id keys inside PositionRow.
        state.positions.forEach { PositionRow(viewModel, state, it) }
        HorizontalDivider(color = Panel)
        AstraAutoTradingControl(state, viewModel)
        HorizontalDivider(color = Panel)
        Text("الصفقات المغلقة", fontWeight = FontWeight.Bold)
        // Closed trades come from the selected account's history. With no account or a null
        // history, this section stays empty.
        state.selectedAccount?.history.orEmpty().forEach { trade ->
            Text(
                "${trade.symbol} ${trade.side} ${fmt(trade.lots)} ${price(trade.entryPrice)} → ${price(trade.closePrice)}  الربح ${fmt(trade.realizedPnl)}  ${trade.closedAt.orEmpty()}",
                color = if (trade.realizedPnl >= 0) Up else Down,
            )
        }
    }
}

@Composable
private fun PositionRow(viewModel: AppViewModel, state: TradingUiState, position: Position) {
    // All three are keyed on position.id, so a row that now holds a different position starts
    // closed, with that position's SL/TP text. Other changes to the same position, such as a new
    // stop loss from the server, do not refresh the text.
    var editing by remember(position.id) { mutableStateOf(false) }
    // Existing levels are prefilled with Double.toString, so 1.2345 becomes "1.2345"; a missing
    // level gives an empty field.
    var stopLoss by remember(position.id) { mutableStateOf(position.stopLoss?.toString().orEmpty()) }
    var takeProfit by remember(position.id) { mutableStateOf(position.takeProfit?.toString().orEmpty()) }
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        Text("${position.symbol} ${position.side} ${fmt(position.lots)} @ ${price(position.entryPrice)} → ${price(position.currentPrice)}")
        Text(
            "الربح العائم ${fmt(position.floatingPnl)}  SL ${price(position.stopLoss)}  TP ${price(position.takeProfit)}",
            color = if ((position.floatingPnl ?: 0.0) >= 0) Up else Down,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Only this position's close button is disabled while its own close_ key is busy;
            // other rows stay usable.
            OutlinedButton({ viewModel.close(position) }, enabled = state.busyAction != "close_${position.id}") { Text("إغلاق") }
            TextButton({ editing = !editing }) { Text("تعديل SL/TP") }
        }
        if (editing) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Field("SL", stopLoss, KeyboardType.Decimal, Modifier.weight(1f)) { stopLoss = it }
                Field("TP", takeProfit, KeyboardType.Decimal, Modifier.weight(1f)) { takeProfit = it }
            }
            Button(
                {
                    // Blank or unparseable SL or TP text is sent as null.
                    viewModel.modify(position, stopLoss.toDoubleOrNull(), takeProfit.toDoubleOrNull())
                    // The editor closes right after the call, without waiting for the modify
                    // result.
                    editing = false
                },
                enabled = state.busyAction != "modify_${position.id}",
            ) { Text("حفظ التعديل") }
        }
    }
}
