/*
 * Holds the trading screen's whole UI state in one StateFlow and updates it from user actions, a
 * foreground polling loop and notification intents. Most actions first check busyAction or a
 * loading flag and then set it. They call AstraApi inside runCatching and copy either the result
 * or a user-facing message back into TradingUiState. A successful restore or login starts push
 * registration, account and signal loading and any pending notification. If the screen is in the
 * foreground, it also starts a polling loop that refreshes quotes, accounts and the active signal.
 * Trade actions send JSON payloads, each with a fresh operationId, and report one-shot sound
 * alerts through a separate SharedFlow.
 */
package com.aldadex.trading

import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.aldadex.trading.data.ApiException
import com.aldadex.trading.data.AstraApi
import com.aldadex.trading.data.AstraSignal
import com.aldadex.trading.data.CloseResult
import com.aldadex.trading.data.MarketDataRules
import com.aldadex.trading.data.Position
import com.aldadex.trading.data.Quote
import com.aldadex.trading.data.Timeframe
import com.aldadex.trading.notifications.PushRegistration
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Symbols quoted on every market refresh and the only ones a notification can open a chart for;
 * symbols of open positions are added to the quote request at refresh time.
 */
val SUPPORTED_SYMBOLS = listOf(
    "XAUUSD",
    "EURUSD",
    "GBPUSD",
    "USDJPY",
    "USDCHF",
    "USDCAD",
    "AUDUSD",
    "NZDUSD",
    "EURGBP",
    "EURJPY",
    "GBPJPY",
    "XAGUSD",
    "XAUEUR",
    "BTCUSD",
    "ETHUSD",
    "WTI",
    "BRENT",
)

/**
 * An ApiException keeps its own message, falling back to a fixed text when that is null. Every
 * other throwable, such as a network failure, maps to one generic connection message.
 */
internal fun Throwable.userMessage(): String = when (this) {
    is ApiException -> message ?: "تعذر تنفيذ الطلب حاليًا."
    else -> "تعذر الاتصال بالخادم. تحقق من اتصال الإنترنت وحاول مجددًا."
}

class AppViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Internal rather than private, so code in the same module that receives this view model can
     * use the same client.
     */
    internal val api = AstraApi(application)
    private val _state = MutableStateFlow(TradingUiState())
    val state: StateFlow<TradingUiState> = _state

    /**
     * Mirrors the last setForeground call. Login and restore read it to decide whether to start
     * polling once authentication succeeds.
     */
    private var foreground = false
    /**
     * Set before the restore coroutine is launched, so a second call returns even while the first
     * request is still running.
     */
    private var restored = false
    /**
     * The single polling loop. A new loop starts only when this is null or no longer active.
     */
    private var foregroundJob: Job? = null
    /**
     * The latest candle-history load. Each new load cancels it, so an earlier slower request is
     * abandoned.
     */
    private var historyRequest: Job? = null
    /**
     * Epoch milliseconds of the last market sync per "accountId:symbol" key. syncOpenPositions
     * reads it and logout clears it.
     */
    private val serverMarketTickAt = mutableMapOf<String, Long>()
    /**
     * Symbol from a notification tap, kept until the user is logged in and then consumed exactly
     * once.
     */
    private var pendingNotificationSymbol: String? = null
    /**
     * The buffer of 8 lets tryEmit return without suspending. With no collector an alert is simply
     * lost, and when the buffer is full tryEmit returns false and the alert is dropped.
     */
    private val _soundAlerts = MutableSharedFlow<SoundAlert>(extraBufferCapacity = 8)
    val soundAlerts: SharedFlow<SoundAlert> = _soundAlerts.asSharedFlow()
    /**
     * Identity of the last active signal seen, as id|status|generatedAt, or null when there was
     * none.
     */
    private var lastSignalKey: String? = null
    private var signalBaselineReady = false

    init { restoreSession() }

    /**
     * Asks the server for the current user using whatever session AstraApi already holds. Success
     * runs the same follow-up as login.
     */
    private fun restoreSession() {
        if (restored) return
        restored = true
        viewModelScope.launch {
            runCatching { api.me() }
                .onSuccess {
                    _state.value = _state.value.copy(authState = AuthState.LOGGED_IN, user = it, error = null)
                    registerPushToken()
                    refreshAccounts()
                    loadSignalData()
                    openPendingNotification()
                    // Polling is started here because an earlier setForeground(true) does not
                    // start it while the user is not logged in.
                    if (foreground) startForegroundPolling()
                }
                .onFailure {
                    // Only a 401 clears the stored session; other failures, such as no network,
                    // keep it.
                    if (it is ApiException && it.httpCode == 401) api.clearSession()
                    _state.value = _state.value.copy(authState = AuthState.LOGGED_OUT, error = it.userMessage())
                }
        }
    }

    fun login(email: String, password: String) {
        // A second login tap while any action is running is ignored.
        if (_state.value.busyAction != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busyAction = "login", error = null)
            // The email is trimmed but the password is sent exactly as typed.
            runCatching { api.login(email.trim(), password) }
                .onSuccess {
                    _state.value = _state.value.copy(authState = AuthState.LOGGED_IN, user = it, busyAction = null)
                    registerPushToken()
                    refreshAccounts()
                    loadSignalData()
                    openPendingNotification()
                    if (foreground) startForegroundPolling()
                }
                .onFailure { _state.value = _state.value.copy(authState = AuthState.LOGGED_OUT, busyAction = null, error = it.userMessage()) }
        }
    }

    /**
     * Stops polling first, so the loop cannot write server data back after the state reset. Push
     * registration is revoked before api.logout ends the session.
     */
    fun logout() {
        viewModelScope.launch {
            stopForegroundPolling()
            _state.value = _state.value.copy(busyAction = "logout")
            PushRegistration.revokeIfConfigured(getApplication(), api)
            api.logout()
            serverMarketTickAt.clear()
            // Replaces the whole state with defaults, dropping accounts, quotes, candles and
            // messages.
            _state.value = TradingUiState(authState = AuthState.LOGGED_OUT)
        }
    }

    fun setForeground(active: Boolean) {
        foreground = active
        // Going to the background always stops polling. Coming back only restarts it when logged
        // in.
        if (active && _state.value.authState == AuthState.LOGGED_IN) startForegroundPolling() else if (!active) stopForegroundPolling()
    }

    fun selectAccount(id: String) {
        _state.value = _state.value.copy(selectedAccountId = id)
        // The id is not checked against the account list; the next refreshAccounts falls back to
        // the first account if it is unknown.
        viewModelScope.launch { refreshAutoTrading(id) }
    }

    /**
     * Failures are ignored. The result is stored only while still logged in, so a reply that
     * arrives after logout does not refill the reset state. The map's + replaces any older entry
     * for the same account.
     */
    private suspend fun refreshAutoTrading(accountId: String) {
        runCatching { api.autoTrading(accountId) }.onSuccess {
            if (_state.value.authState == AuthState.LOGGED_IN) {
                _state.value = _state.value.copy(autoTradingSettings = _state.value.autoTradingSettings + (accountId to it))
            }
        }
    }

    fun setAutoTrading(accountId: String, enabled: Boolean, consentVersion: String) {
        if (_state.value.busyAction != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busyAction = "auto-trading", error = null)
            runCatching { api.setAutoTrading(accountId, enabled, consentVersion) }
                .onSuccess {
                    _state.value = _state.value.copy(
                        busyAction = null,
                        notice = if (enabled) "تم تفعيل التنفيذ الداخلي المحاكي لهذا الحساب." else "تم إيقاف الصفقات التلقائية الجديدة؛ الصفقات المفتوحة تبقى قائمة.",
                        autoTradingSettings = _state.value.autoTradingSettings + (accountId to it),
                    )
                }
                .onFailure { _state.value = _state.value.copy(busyAction = null, error = it.userMessage()) }
        }
    }

    fun handleNotificationIntent(intent: Intent?) {
        val event = intent?.getStringExtra("notification_event") ?: return
        // Only these four event types are acted on; any other intent is ignored.
        if (event !in setOf("ASTRA_SIGNAL", "ASTRA_AUTO_TRADE_OPENED", "ASTRA_AUTO_TRADE_CLOSED", "TEST_NOTIFICATION")) return
        // A missing or blank symbol falls back to XAUUSD.
        pendingNotificationSymbol = intent.getStringExtra("notification_symbol")?.takeIf { it.isNotBlank() } ?: "XAUUSD"
        // When logged out, the symbol waits until login or restore calls openPendingNotification.
        if (_state.value.authState == AuthState.LOGGED_IN) openPendingNotification()
    }

    private fun openPendingNotification() {
        val symbol = pendingNotificationSymbol ?: return
        // Cleared before opening, so one tap opens the chart only once. A symbol outside
        // SUPPORTED_SYMBOLS is dropped without a message.
        pendingNotificationSymbol = null
        if (symbol in SUPPORTED_SYMBOLS) openChartForSymbol(symbol)
    }

    private fun registerPushToken() {
        viewModelScope.launch {
            PushRegistration.registerIfConfigured(getApplication(), api)
        }
    }

    fun selectTab(tab: TradingTab) {
        _state.value = _state.value.copy(activeTab = tab)
        // The History and Astra Results tabs reload their data on every selection. Their loaders
        // return early if a load is already running.
        when (tab) {
            TradingTab.HISTORY -> loadHistoryRecords()
            TradingTab.ASTRA_RESULTS -> loadSignalData()
            else -> Unit
        }
    }

    fun updateProfile(firstName: String, lastName: String, phone: String, address: String) {
        if (_state.value.busyAction != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busyAction = "profile", error = null, notice = null)
            runCatching { api.updateProfile(firstName, lastName, phone, address) }
                .onSuccess { _state.value = _state.value.copy(busyAction = null, user = it, notice = "تم تحديث معلومات الحساب.") }
                .onFailure { _state.value = _state.value.copy(busyAction = null, error = it.userMessage()) }
        }
    }

    fun changePassword(currentPassword: String, newPassword: String) {
        if (_state.value.busyAction != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busyAction = "password", error = null, notice = null)
            runCatching { api.changePassword(currentPassword, newPassword) }
                .onSuccess { _state.value = _state.value.copy(busyAction = null, notice = "تم تغيير كلمة المرور بأمان.") }
                .onFailure { _state.value = _state.value.copy(busyAction = null, error = it.userMessage()) }
        }
    }

    fun loadPaymentMethods(direction: String) {
        val account = _state.value.selectedAccount
        if (account == null) {
            showError("لا يوجد حساب متاح لطلب العملية.")
            return
        }
        // loadingPaymentMethods holds the direction being loaded, so a repeat request for the same
        // direction is ignored. A request for the other direction still starts.
        if (_state.value.loadingPaymentMethods == direction) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loadingPaymentMethods = direction, error = null)
            runCatching { api.paymentMethods(direction, account.currency) }
                .onSuccess {
                    // Any direction other than "DEPOSIT" is stored as withdrawal methods. For
                    // example, "WITHDRAWAL" fills withdrawalMethods.
                    _state.value = if (direction == "DEPOSIT") {
                        _state.value.copy(loadingPaymentMethods = null, depositMethods = it)
                    } else {
                        _state.value.copy(loadingPaymentMethods = null, withdrawalMethods = it)
                    }
                }
                .onFailure { _state.value = _state.value.copy(loadingPaymentMethods = null, error = it.userMessage()) }
        }
    }

    fun requestDeposit(amount: Double, paymentMethodId: String, txid: String?) {
        val account = _state.value.selectedAccount
        // The missing-account check comes before the busy check, so its error shows even while
        // another action runs.
        if (account == null) {
            showError("لا يوجد حساب متاح لطلب الإيداع.")
            return
        }
        if (_state.value.busyAction != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busyAction = "deposit", error = null, notice = null)
            runCatching { api.createDeposit(account.id, amount, paymentMethodId, txid) }
                .onSuccess { _state.value = _state.value.copy(busyAction = null, notice = "تم إرسال طلب الإيداع إلى لوحة الإدارة للمراجعة.") }
                .onFailure { _state.value = _state.value.copy(busyAction = null, error = it.userMessage()) }
        }
    }

    fun requestWithdrawal(amount: Double, paymentMethodId: String, destination: String) {
        val account = _state.value.selectedAccount
        if (account == null) {
            showError("لا يوجد حساب متاح لطلب السحب.")
            return
        }
        if (_state.value.busyAction != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busyAction = "withdrawal", error = null, notice = null)
            runCatching { api.createWithdrawal(account.id, amount, paymentMethodId, destination) }
                .onSuccess { _state.value = _state.value.copy(busyAction = null, notice = "تم إرسال طلب السحب إلى لوحة الإدارة للمراجعة.") }
                .onFailure { _state.value = _state.value.copy(busyAction = null, error = it.userMessage()) }
        }
    }

    fun openSupportChat() {
        _state.value = _state.value.copy(supportChatOpen = true)
        loadSupportChat()
    }

    fun closeSupportChat() {
        _state.value = _state.value.copy(supportChatOpen = false)
    }

    fun loadSupportChat() {
        // loadingSupport, not busyAction, guards this load, so polling can refresh the chat while
        // a message is being sent.
        if (_state.value.loadingSupport) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loadingSupport = true)
            runCatching { api.supportChat() }
                .onSuccess { (id, messages) -> _state.value = _state.value.copy(loadingSupport = false, supportConversationId = id, supportMessages = messages) }
                .onFailure { _state.value = _state.value.copy(loadingSupport = false, error = it.userMessage()) }
        }
    }

    fun sendSupportMessage(message: String) {
        val clean = message.trim()
        // Messages that are blank after trimming or longer than 2000 characters are dropped
        // without an error.
        if (clean.isEmpty() || clean.length > 2000 || _state.value.busyAction != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busyAction = "support", error = null)
            runCatching { api.sendSupportMessage(clean) }
                .onSuccess { (id, messages) ->
                    _state.value = _state.value.copy(busyAction = null, notice = "تم إرسال رسالتك إلى فريق الدعم.", supportConversationId = id, supportMessages = messages)
                }
                .onFailure { _state.value = _state.value.copy(busyAction = null, error = it.userMessage()) }
        }
    }

    fun openChartForSymbol(symbol: String) {
        _state.value = _state.value.copy(activeTab = TradingTab.CHART)
        selectSymbol(symbol)
    }

    fun selectSymbol(symbol: String) {
        // Candles are emptied at once, so the chart does not show the previous symbol's candles
        // while the new history loads.
        _state.value = _state.value.copy(selectedSymbol = symbol, candles = emptyList(), error = null)
        loadHistory()
    }

    fun selectTimeframe(timeframe: Timeframe) {
        _state.value = _state.value.copy(timeframe = timeframe, candles = emptyList(), error = null)
        loadHistory()
    }

    fun clearNotice() {
        // Also clears closeResult, so dismissing the notice hides the close-all summary.
        _state.value = _state.value.copy(notice = null, closeResult = null)
    }

    fun open(side: String, lots: Double, stopLoss: Double?, takeProfit: Double?) {
        // Checks run in order: account, trading allowed for the selected symbol's quote, quote
        // present, then lots finite and above zero. Each failure shows one message and sends
        // nothing.
        val current = _state.value
        val quote = current.selectedQuote
        val account = current.selectedAccount
        if (account == null) {
            showError("لا يوجد حساب تداول متاح حاليًا.")
            return
        }
        if (!MarketDataRules.allowsTrading(quote)) {
            showError(marketMessage(quote?.marketStatus))
            return
        }
        val liveQuote = quote ?: run {
            showError("بيانات السوق غير متاحة حاليًا.")
            return
        }
        if (!lots.isFinite() || lots <= 0.0) {
            showError("يرجى إدخال حجم تداول صحيح.")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(busyAction = "open_$side", error = null)
            // Each call gets a new random operationId.
            val payload = JSONObject()
                .put("action", "OPEN")
                .put("operationId", UUID.randomUUID().toString())
                .put(
                    "order",
                    JSONObject()
                        .put("symbol", current.selectedSymbol)
                        .put("side", side)
                        .put("orderType", "MARKET")
                        .put("lots", lots)
                        .put("entryPrice", if (side == "BUY") liveQuote.ask else liveQuote.bid)
                )
            // Stop loss and take profit are left out of the order when null.
            if (stopLoss != null) payload.getJSONObject("order").put("stopLoss", stopLoss)
            if (takeProfit != null) payload.getJSONObject("order").put("takeProfit", takeProfit)
            runCatching { api.trade(account.id, payload) }
                .onSuccess {
                    _soundAlerts.tryEmit(SoundAlert.TRADE_OPENED)
                    refreshAccountsAndNotify("تم إرسال الطلب وتأكيده من الخادم.")
                }
                .onFailure { showError(it.userMessage()) }
            // Reached after either outcome, so the busy marker is always released once the request
            // finishes.
            _state.value = _state.value.copy(busyAction = null)
        }
    }

    fun close(position: Position) {
        val current = _state.value
        val account = current.selectedAccount
        if (account == null) {
            showError("لا يوجد حساب تداول متاح حاليًا.")
            return
        }
        // Trading is checked against the position's own symbol, not the symbol shown on the chart.
        val quote = current.quotes[position.symbol]
        if (!MarketDataRules.allowsTrading(quote)) {
            showError(marketMessage(quote?.marketStatus))
            return
        }
        if (_state.value.busyAction != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busyAction = "close_${position.id}", error = null)
            val payload = JSONObject()
                .put("action", "CLOSE")
                .put("positionId", position.id)
                .put("operationId", UUID.randomUUID().toString())
            runCatching { api.trade(account.id, payload) }
                .onSuccess {
                    _soundAlerts.tryEmit(SoundAlert.TRADE_CLOSED)
                    refreshAccountsAndNotify("تم تأكيد نتيجة إغلاق الصفقة من الخادم.")
                }
                .onFailure { showError(it.userMessage()) }
            _state.value = _state.value.copy(busyAction = null)
        }
    }

    fun closeAll() {
        val account = _state.value.selectedAccount
        if (account == null) {
            showError("لا يوجد حساب تداول متاح حاليًا.")
            return
        }
        if (_state.value.busyAction != null) return
        viewModelScope.launch {
            // Any previous summary is cleared first, so the UI never shows an old result for this
            // request.
            _state.value = _state.value.copy(busyAction = "close_all", error = null, closeResult = null)
            val payload = JSONObject()
                .put("action", "CLOSE_FILTER")
                .put("filter", "all")
                .put("operationId", UUID.randomUUID().toString())
            runCatching { api.trade(account.id, payload) }
                .onSuccess {
                    // Missing counts default to 0, a missing status to "UNKNOWN", and a blank
                    // message becomes null.
                    val result = CloseResult(
                        requested = it.optInt("requested"),
                        closed = it.optInt("closed"),
                        marketClosed = it.optInt("marketClosed"),
                        stale = it.optInt("stale"),
                        dataUnavailable = it.optInt("dataUnavailable"),
                        failed = it.optInt("failed"),
                        alreadyClosed = it.optInt("alreadyClosed"),
                        status = it.optString("status", "UNKNOWN"),
                        message = it.optString("message").takeIf(String::isNotBlank),
                    )
                    // The close sound plays only when at least one position actually closed. For
                    // example, requested 3, closed 0 and marketClosed 3 plays nothing.
                    if (result.closed > 0) _soundAlerts.tryEmit(SoundAlert.TRADE_CLOSED)
                    _state.value = _state.value.copy(closeResult = result)
                    // The result goes into closeResult instead of notice, so the UI can show every
                    // count.
                    refreshAccounts()
                }
                .onFailure { showError(it.userMessage()) }
            _state.value = _state.value.copy(busyAction = null)
        }
    }

    fun modify(position: Position, stopLoss: Double?, takeProfit: Double?) {
        val account = _state.value.selectedAccount
        if (account == null) {
            showError("لا يوجد حساب تداول متاح حاليًا.")
            return
        }
        val quote = _state.value.quotes[position.symbol]
        if (!MarketDataRules.allowsTrading(quote)) {
            showError(marketMessage(quote?.marketStatus))
            return
        }
        if (_state.value.busyAction != null) return
        viewModelScope.launch {
            _state.value = _state.value.copy(busyAction = "modify_${position.id}", error = null)
            val payload = JSONObject()
                .put("action", "MODIFY_POSITION")
                .put("id", position.id)
                .put("stopLoss", stopLoss ?: JSONObject.NULL)
                .put("takeProfit", takeProfit ?: JSONObject.NULL)
                .put("operationId", UUID.randomUUID().toString())
            runCatching { api.trade(account.id, payload) }
                .onSuccess {
                    _soundAlerts.tryEmit(SoundAlert.TRADE_MODIFIED)
                    refreshAccountsAndNotify("تم تأكيد تعديل الصفقة من الخادم.")
                }
                .onFailure { showError(it.userMessage()) }
            _state.value = _state.value.copy(busyAction = null)
        }
    }

    private fun startForegroundPolling() {
        // Repeated starts while the loop is running do nothing, so only one loop exists.
        if (foregroundJob?.isActive == true) return
        foregroundJob = viewModelScope.launch {
            var tick = 0
            var supportTick = 0
            // Market every cycle; accounts and signal every 4th cycle; open support chat every 6th cycle.
            while (isActive) {
                refreshMarket()
                // The post-increment makes the first pass (tick 0) refresh, then passes 4, 8 and
                // so on.
                if (tick++ % 4 == 0) {
                    refreshAccounts()
                    refreshActiveSignal()
                }
                val current = _state.value
                // Because of &&, supportTick advances only while the Account tab shows the open
                // chat. Opening the chat loads it on the next pass, then every sixth eligible
                // pass.
                if (current.activeTab == TradingTab.ACCOUNT && current.supportChatOpen && supportTick++ % 6 == 0) {
                    loadSupportChat()
                }
                // The wait starts after the refreshes finish, so each cycle lasts 1.5 s plus
                // request time.
                delay(1500)
            }
        }
        // Runs on every start, so returning to the foreground reloads the chart candles.
        loadHistory()
    }

    private fun stopForegroundPolling() {
        foregroundJob?.cancel()
        foregroundJob = null
    }

    private fun loadHistory() {
        historyRequest?.cancel()
        historyRequest = viewModelScope.launch {
            _state.value = _state.value.copy(loadingHistory = true)
            // Symbol and timeframe are read when the coroutine runs, so the load uses the latest
            // selection.
            runCatching { api.history(_state.value.selectedSymbol, _state.value.timeframe) }
                .onSuccess {
                    if (BuildConfig.DEBUG) {
                        Log.d(
                            "AldaDexHistory",
                            "${_state.value.selectedSymbol} ${_state.value.timeframe.apiValue} candles=${it.size}",
                        )
                    }
                    _state.value = _state.value.copy(loadingHistory = false, candles = it)
                }
                .onFailure { if (it !is CancellationException) _state.value = _state.value.copy(loadingHistory = false, error = it.userMessage()) }
        }
    }

    fun loadSignalData(from: String? = null, to: String? = null) {
        // Returns if a signal load is already running, which covers repeated tab selections and
        // logins.
        if (_state.value.loadingSignals) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loadingSignals = true, error = null)
            // coroutineScope makes a failure in any child of the helper fail the whole load and
            // land in onFailure. The result is the active signal plus a pair of history and stats.
            runCatching { coroutineScope { loadSignalData(this@AppViewModel, from, to) } }
                .onSuccess { (active, history) ->
                    applyActiveSignal(active)
                    _state.value = _state.value.copy(
                        loadingSignals = false,
                        signalHistory = history.first,
                        signalStats = history.second,
                    )
                }
                .onFailure { _state.value = _state.value.copy(loadingSignals = false, error = it.userMessage()) }
        }
    }

    private suspend fun refreshActiveSignal() {
        // Failures are ignored, so a missed poll keeps the last active signal.
        runCatching { api.activeSignal() }.onSuccess(::applyActiveSignal)
    }

    private fun applyActiveSignal(active: AstraSignal?) {
        // The first signal seen only sets the baseline; later changes trigger the sound alert.
        val key = active?.let { "${it.id}|${it.status}|${it.generatedAt}" }
        // For example, the first call with key "7|OPEN|t1" only records it. A later "7|CLOSED|t1"
        // sounds. A null signal stores a null key, so the next non-null signal sounds even if it
        // is the same one as before.
        if (signalBaselineReady && key != null && key != lastSignalKey) {
            _soundAlerts.tryEmit(SoundAlert.ASTRA_SIGNAL)
        }
        lastSignalKey = key
        signalBaselineReady = true
        _state.value = _state.value.copy(activeSignal = active)
    }

    fun loadHistoryRecords() {
        if (_state.value.loadingHistoryRecords) return
        viewModelScope.launch {
            _state.value = _state.value.copy(loadingHistoryRecords = true, error = null)
            // Deposits and withdrawals come back together; a failure in either fails both.
            runCatching { coroutineScope { loadHistoryRecords(this@AppViewModel) } }
                .onSuccess { (deposits, withdrawals) ->
                    _state.value = _state.value.copy(
                        loadingHistoryRecords = false,
                        deposits = deposits,
                        withdrawals = withdrawals,
                    )
                }
                .onFailure { _state.value = _state.value.copy(loadingHistoryRecords = false, error = it.userMessage()) }
        }
    }

    private suspend fun refreshMarket() {
        // Every supported symbol plus any position symbol outside that list, without duplicates.
        val symbols = (SUPPORTED_SYMBOLS + _state.value.positions.map { it.symbol }).distinct()
        // Market status is requested for the chart symbol and the position symbols.
        val statusSymbols = (listOf(_state.value.selectedSymbol) + _state.value.positions.map { it.symbol }).distinct()
        runCatching { coroutineScope { refreshMarketQuotes(statusSymbols, this@AppViewModel, symbols) } }
            .onSuccess { incoming ->
                val merged = _state.value.quotes.toMutableMap().apply { putAll(incoming) }
                _state.value = _state.value.copy(
                    quotes = merged,
                    error = if (incoming.isEmpty()) "بيانات السوق غير متاحة حاليًا." else _state.value.error,
                )
                // The live candle and the position sync both use the merged map, so a symbol
                // missing from this reply still uses its previous quote.
                updateCurrentCandle(merged[_state.value.selectedSymbol])
                syncOpenPositions(merged)
            }
            .onFailure { error ->
                // Keep the last prices but mark every known quote as unavailable.
                val unavailable = _state.value.quotes.mapValues { (_, quote) ->
                    quote.copy(marketStatus = "UNAVAILABLE", status = "DATA_UNAVAILABLE", source = "DATA_UNAVAILABLE")
                }
                _state.value = _state.value.copy(quotes = unavailable, error = error.userMessage())
            }
    }

    private suspend fun refreshAccounts() {
        runCatching { api.accounts() }
            .onSuccess {
                // Keeps the selected account if it is still in the list. Otherwise it selects the
                // first account, or null when the list is empty.
                val selected = _state.value.selectedAccountId?.takeIf { id -> it.any { account -> account.id == id } }
                    ?: it.firstOrNull()?.id
                _state.value = _state.value.copy(accounts = it, selectedAccountId = selected)
            }
            .onFailure { if (_state.value.authState == AuthState.LOGGED_IN) _state.value = _state.value.copy(error = it.userMessage()) }
        // Runs even when the account fetch failed, using the existing selection.
        _state.value.selectedAccount?.let { refreshAutoTrading(it.id) }
    }

    private suspend fun syncOpenPositions(quotes: Map<String, Quote>) {
        val account = _state.value.selectedAccount ?: return
        // Only the selected account's positions are synced.
        val symbols = account.positions.map { it.symbol }.distinct()
        val now = System.currentTimeMillis()
        for (symbol in symbols) {
            val quote = quotes[symbol] ?: continue
            if (!MarketDataRules.allowsTrading(quote)) continue
            // At most one server sync per account and symbol per second.
            val throttleKey = "${account.id}:$symbol"
            if (now - (serverMarketTickAt[throttleKey] ?: 0L) < 1_000) continue
            // The time is recorded before the call, so a failed sync also waits the full second.
            // For example, after a sync at 10_000 ms, a pass at 10_600 is skipped and one at
            // 11_000 is sent.
            serverMarketTickAt[throttleKey] = now
            runCatching { api.syncMarket(account.id, symbol) }
                .onSuccess { synced ->
                    val accounts = _state.value.accounts.map { if (it.id == synced.id) synced else it }
                    _state.value = _state.value.copy(accounts = accounts, selectedAccountId = synced.id)
                }
        }
    }

    private suspend fun refreshAccountsAndNotify(message: String) {
        refreshAccounts()
        // The notice is set after the refresh, even when that refresh failed.
        _state.value = _state.value.copy(notice = message)
    }

    private fun updateCurrentCandle(quote: Quote?) {
        _state.value = _state.value.copy(
            candles = MarketDataRules.updateCurrentCandle(_state.value.candles, quote, _state.value.timeframe),
        )
    }

    private fun showError(message: String) {
        // Also clears busyAction, so a failed or rejected action releases the UI.
        _state.value = _state.value.copy(busyAction = null, error = message)
    }

    /**
     * Any status other than CLOSED or STALE, including null, gets the generic unavailable message.
     */
    private fun marketMessage(status: String?): String = when (status) {
        "CLOSED" -> "السوق مغلق حاليًا. لا يمكن فتح أو إغلاق أو تعديل الصفقات."
        "STALE" -> "بيانات السوق غير محدثة حاليًا."
        else -> "بيانات السوق غير متاحة حاليًا."
    }
}
