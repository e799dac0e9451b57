/*
 * Holds one snapshot of the trading screen's state, with a default for every field, and computes
 * the selected account, quote and positions from the stored fields on each read.
 */
package com.aldadex.trading

import com.aldadex.trading.data.Account
import com.aldadex.trading.data.AstraSignal
import com.aldadex.trading.data.AutoTradingSettings
import com.aldadex.trading.data.Candle
import com.aldadex.trading.data.CloseResult
import com.aldadex.trading.data.PaymentRecord
import com.aldadex.trading.data.Position
import com.aldadex.trading.data.PublicPaymentMethod
import com.aldadex.trading.data.Quote
import com.aldadex.trading.data.SignalStats
import com.aldadex.trading.data.SupportMessage
import com.aldadex.trading.data.Timeframe
import com.aldadex.trading.data.User

/**
 * With all defaults, the state starts in RESTORING auth, on the first entry of SUPPORTED_SYMBOLS,
 * the M15 timeframe and the chart tab, with no user or accounts; equals and copy cover only these
 * constructor fields, not the getters in the body.
 */
data class TradingUiState(
    val authState: AuthState = AuthState.RESTORING,
    val user: User? = null,
    val accounts: List<Account> = emptyList(),
    val selectedAccountId: String? = null,
    val selectedSymbol: String = SUPPORTED_SYMBOLS.first(),
    val timeframe: Timeframe = Timeframe.M15,
    val quotes: Map<String, Quote> = emptyMap(),
    val candles: List<Candle> = emptyList(),
    val loadingHistory: Boolean = false,
    val busyAction: String? = null,
    val error: String? = null,
    val notice: String? = null,
    val closeResult: CloseResult? = null,
    val activeTab: TradingTab = TradingTab.CHART,
    val activeSignal: AstraSignal? = null,
    val signalHistory: List<AstraSignal> = emptyList(),
    val signalStats: SignalStats? = null,
    val loadingSignals: Boolean = false,
    val autoTradingSettings: Map<String, AutoTradingSettings> = emptyMap(),
    val deposits: List<PaymentRecord> = emptyList(),
    val withdrawals: List<PaymentRecord> = emptyList(),
    val loadingHistoryRecords: Boolean = false,
    val depositMethods: List<PublicPaymentMethod> = emptyList(),
    val withdrawalMethods: List<PublicPaymentMethod> = emptyList(),
    val loadingPaymentMethods: String? = null,
    val supportChatOpen: Boolean = false,
    val supportConversationId: String? = null,
    val supportMessages: List<SupportMessage> = emptyList(),
    val loadingSupport: Boolean = false,
) {
    // Falls back to the first account when no account matches the selected id
    val selectedAccount: Account?
        get() = accounts.firstOrNull { it.id == selectedAccountId } ?: accounts.firstOrNull()
    /**
     * Null until a quote keyed by the selected symbol is in the map.
     */
    val selectedQuote: Quote?
        get() = quotes[selectedSymbol]
    /**
     * Empty, never null, when there are no accounts or the chosen account's positions are null;
     * with accounts A and B and an unknown selected id, this lists A's positions.
     */
    val positions: List<Position>
        get() = selectedAccount?.positions.orEmpty()
}
