/*
 * Wraps the trading backend's JSON HTTP API. Each public suspend method moves to Dispatchers.IO,
 * builds a path and optional JSON body, calls request, and turns the reply into data classes
 * through the parse helpers. request sends through requestExecute on a single OkHttpClient whose
 * cookie jar is built from the same SecureSessionStore that logout, clearSession and any final 401
 * clear. A 401 on a recoverable call triggers one refreshSessionIfPossible and one retry. Failed
 * replies become ApiException with a user-facing Arabic message from safeApiMessage. Deposit,
 * withdrawal, auto-trading and trade calls each send a fresh random Idempotency-Key.
 */
package com.aldadex.trading.data

import android.content.Context
import android.util.Log
import com.aldadex.trading.BuildConfig
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server's address: the system property aldadex.apiBaseUrl when set, else the broker's own.
 */
internal fun apiBaseUrl(): String = System.getProperty("aldadex.apiBaseUrl") ?: "https://broker.example"

/**
 * Marks a string as a UTF-8 JSON body; used for every request body, including the empty "{}" ones.
 */
internal fun String.toRequestBodyJson(): RequestBody =
    toRequestBody("application/json; charset=utf-8".toMediaType())

/**
 * Gives null when the key is absent or holds JSON null, so {"equity":null} gives null rather than
 * 0.0; a present but non-numeric value still goes through optDouble and can give NaN.
 */
internal fun JSONObject.optNullableDouble(name: String): Double? =
    if (has(name) && !isNull(name)) optDouble(name) else null

class AstraApi(context: Context) {
    /**
     * Built from the application context, so the API object does not keep hold of the Context it
     * was given.
     */
    private val sessionStore = SecureSessionStore(context.applicationContext)

    /**
     * One client serves all calls, so every request and the session refresh share this cookie jar
     * and these timeouts.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(SecureCookieJar(sessionStore))
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    /**
     * Read once at construction; changing the system property later does not affect an existing
     * instance.
     */
    private val baseUrl = apiBaseUrl()

    /**
     * Log tag, used only when BuildConfig.DEBUG is set.
     */
    private val diagnosticsTag = "TradingHttp"

    /**
     * POST is not recoverable by default, so a 401 here clears the session and throws without a
     * refresh. getJSONObject throws JSONException when the reply has no "user" object.
     */
    suspend fun login(email: String, password: String): User = withContext(Dispatchers.IO) {
        val json = request("POST", "/api/auth/login", JSONObject().put("email", email).put("password", password).toString())
        parseUser(json.getJSONObject("user"))
    }

    /**
     * A GET, so a 401 first tries a session refresh and one retry.
     */
    suspend fun me(): User = withContext(Dispatchers.IO) {
        parseUser(request("GET", "/api/auth/me").getJSONObject("user"))
    }

    suspend fun updateProfile(
        firstName: String,
        lastName: String,
        phone: String,
        address: String,
    ): User = withContext(Dispatchers.IO) {
        val json = request(
            "PATCH",
            "/api/auth/me",
            JSONObject()
                .put("firstName", firstName)
                .put("lastName", lastName)
                .put("phone", phone)
                .put("address", address)
                .toString(),
        )
        // The reply is parsed as the user itself, not from a nested "user" object as login does.
        parseUser(json)
    }

    /**
     * Returns the raw reply object; callers only learn of failure through the ApiException thrown
     * by request.
     */
    suspend fun changePassword(currentPassword: String, newPassword: String) = withContext(Dispatchers.IO) {
        request(
            "POST",
            "/api/auth/change-password",
            JSONObject().put("currentPassword", currentPassword).put("newPassword", newPassword).toString(),
        )
    }

    suspend fun logout() = withContext(Dispatchers.IO) {
        // Any failure of the server call, network or HTTP, is swallowed, so the local session
        // below is cleared in every case.
        runCatching { request("POST", "/api/auth/logout", "{}") }
        sessionStore.clear()
    }

    suspend fun accounts(): List<Account> = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/accounts")
        // A missing array yields an empty list rather than an error; deposits and withdrawals
        // below follow the same rule.
        val array = json.optJSONArray("accounts") ?: JSONArray()
        (0 until array.length()).map { parseAccount(array.getJSONObject(it)) }
    }

    suspend fun deposits(): List<PaymentRecord> = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/deposits")
        val array = json.optJSONArray("deposits") ?: JSONArray()
        (0 until array.length()).map { parsePayment(array.getJSONObject(it), "DEPOSIT") }
    }

    suspend fun withdrawals(): List<PaymentRecord> = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/withdrawals")
        val array = json.optJSONArray("withdrawals") ?: JSONArray()
        (0 until array.length()).map { parsePayment(array.getJSONObject(it), "WITHDRAWAL") }
    }

    suspend fun paymentMethods(
        direction: String,
        currency: String,
    ): List<PublicPaymentMethod> = withContext(Dispatchers.IO) {
        // direction and currency go into the query string as given.
        val json = request(
            "GET",
            "/api/payment-methods?direction=$direction&currency=$currency",
        )
        val array = json.optJSONArray("paymentMethods") ?: JSONArray()
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            // Blank strings become null, a missing feeType becomes "NONE", fees default to 0.0,
            // and min and max stay null when absent so callers can tell a missing limit from a
            // zero one.
            PublicPaymentMethod(
                id = item.optString("id"),
                name = item.optString("name"),
                code = item.optString("code"),
                asset = item.optString("asset").ifBlank { null },
                network = item.optString("network").ifBlank { null },
                walletAddress = item.optString("walletAddress").ifBlank { null },
                supportedCurrencies = item.optJSONArray("supportedCurrencies")
                    ?.let { values -> (0 until values.length()).map { values.optString(it) } }
                    .orEmpty(),
                minAmount = item.optNullableDouble("minAmount"),
                maxAmount = item.optNullableDouble("maxAmount"),
                feeType = item.optString("feeType", "NONE"),
                fixedFee = item.optDouble("fixedFee", 0.0),
                percentageFee = item.optDouble("percentageFee", 0.0),
                instructions = item.optString("instructions").ifBlank { null },
                confirmationText = item.optString("confirmationText").ifBlank { null },
            )
        }
    }

    suspend fun createDeposit(
        accountId: String,
        amount: Double,
        paymentMethodId: String,
        transactionHash: String?,
    ): PaymentRecord = withContext(Dispatchers.IO) {
        // Each call makes a new idempotency key, and POST is never retried inside request, so the
        // key is used for exactly one send.
        val json = request(
            "POST",
            "/api/deposits",
            JSONObject()
                .put("accountId", accountId)
                .put("amount", amount)
                .put("paymentMethodId", paymentMethodId)
                .put("transactionHash", transactionHash?.trim()?.ifBlank { null })
                .toString(),
            idempotencyKey = UUID.randomUUID().toString(),
        )
        // getJSONObject throws JSONException when the reply lacks a "deposit" object.
        parsePayment(json.getJSONObject("deposit"), "DEPOSIT")
    }

    suspend fun createWithdrawal(
        accountId: String,
        amount: Double,
        paymentMethodId: String,
        destination: String,
    ): PaymentRecord = withContext(Dispatchers.IO) {
        val json = request(
            "POST",
            "/api/withdrawals",
            JSONObject()
                .put("accountId", accountId)
                .put("amount", amount)
                .put("paymentMethodId", paymentMethodId)
                .put("destination", destination)
                .toString(),
            idempotencyKey = UUID.randomUUID().toString(),
        )
        // Same rule as createDeposit: a missing "withdrawal" object raises JSONException.
        parsePayment(json.getJSONObject("withdrawal"), "WITHDRAWAL")
    }

    suspend fun supportChat(): Pair<String?, List<SupportMessage>> = withContext(Dispatchers.IO) {
        parseSupportChat(request("GET", "/api/chat"))
    }

    /**
     * The locale is always sent as "ar". The reply has the same shape as the GET, so it is parsed
     * the same way.
     */
    suspend fun sendSupportMessage(message: String): Pair<String?, List<SupportMessage>> =
        withContext(Dispatchers.IO) {
            parseSupportChat(
                request(
                    "POST",
                    "/api/chat",
                    JSONObject().put("message", message).put("locale", "ar").toString(),
                ),
            )
        }

    private fun parseSupportChat(json: JSONObject): Pair<String?, List<SupportMessage>> {
        val conversation = json.optJSONObject("conversation")
        // Null when there is no conversation object or its id is blank, for example before the
        // first message is sent.
        val id = conversation?.optString("id")?.ifBlank { null }
        val array = json.optJSONArray("messages") ?: JSONArray()
        val messages = (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            SupportMessage(
                id = item.optString("id"),
                senderType = item.optString("senderType"),
                message = item.optString("message"),
                createdAt = item.optString("createdAt").ifBlank { null },
            )
        }
        return id to messages
    }

    suspend fun activeSignal(): AstraSignal? = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/signals/active")
        // Null when the reply has no "signal" object, meaning no active signal.
        json.optJSONObject("signal")?.let(::parseSignal)
    }

    suspend fun autoTrading(accountId: String): AutoTradingSettings = withContext(Dispatchers.IO) {
        parseAutoTrading(request("GET", "/api/accounts/$accountId/auto-trading"))
    }

    suspend fun setAutoTrading(
        accountId: String,
        enabled: Boolean,
        consentVersion: String,
    ): AutoTradingSettings = withContext(Dispatchers.IO) {
        // recoverSession = false matches the default for a non-GET call, so a 401 clears the
        // session and throws without a retry.
        parseAutoTrading(
            request(
                method = "PATCH",
                path = "/api/accounts/$accountId/auto-trading",
                body = JSONObject()
                    .put("enabled", enabled)
                    .put("consentVersion", consentVersion)
                    .toString(),
                idempotencyKey = UUID.randomUUID().toString(),
                recoverSession = false,
            ),
        )
    }

    /**
     * getString and getBoolean throw JSONException when accountId, enabled, consentVersion or
     * executionAvailable is missing. latestStatus is null only when there is no "latest" object;
     * latestReason also drops the literal text "null", which optString can return for a JSON null.
     */
    internal fun parseAutoTrading(json: JSONObject): AutoTradingSettings {
        val latest = json.optJSONObject("latest")
        return AutoTradingSettings(
            accountId = json.getString("accountId"),
            enabled = json.getBoolean("enabled"),
            consentVersion = json.getString("consentVersion"),
            executionAvailable = json.getBoolean("executionAvailable"),
            blockedReason = json.optString("blockedReason").ifBlank { null },
            latestStatus = latest?.optString("status"),
            latestReason = latest?.optString("reason")?.takeIf { it != "null" && it.isNotBlank() },
        )
    }

    suspend fun registerPushToken(
        token: String,
        appVersion: String,
    ): JSONObject = withContext(Dispatchers.IO) {
        // Platform "ANDROID" and locale "ar" are fixed; the raw reply is returned unparsed.
        request(
            method = "POST",
            path = "/api/notifications/device-token",
            body = JSONObject()
                .put("token", token)
                .put("platform", "ANDROID")
                .put("locale", "ar")
                .put("appVersion", appVersion)
                .toString(),
        )
    }

    suspend fun revokePushToken(token: String): JSONObject = withContext(Dispatchers.IO) {
        // DELETE carries a body here, which OkHttp allows for this method.
        request(
            method = "DELETE",
            path = "/api/notifications/device-token",
            body = JSONObject().put("token", token).toString(),
        )
    }

    suspend fun signalHistory(
        from: String? = null,
        to: String? = null,
        limit: Int = 100,
    ): Pair<List<AstraSignal>, SignalStats> =
        withContext(Dispatchers.IO) {
            // The limit is held to 1..100, so 0 becomes 1 and 500 becomes 100.
            val safeLimit = limit.coerceIn(1, 100)
            val params = buildList {
                add("limit=$safeLimit")
                // Blank bounds are left out; non-blank ones are added to the query unencoded.
                from?.takeIf { it.isNotBlank() }?.let { add("from=$it") }
                to?.takeIf { it.isNotBlank() }?.let { add("to=$it") }
            }
            val json = request("GET", "/api/signals/history?${params.joinToString("&")}")
            val array = json.optJSONArray("signals") ?: JSONArray()
            val loadedSignals = (0 until array.length()).map { parseSignal(array.getJSONObject(it)) }

            // Compares the first ten characters of generatedAt with the bounds as plain strings,
            // which follows date order only when both use the same fixed-width YYYY-MM-DD form. A
            // signal with no generatedAt returns null even when no range is given, so it is always
            // left out of the returned list.
            fun dateInRange(signal: AstraSignal): String? {
                val date = signal.generatedAt?.take(10) ?: return null
                if (!from.isNullOrBlank() && date < from) return null
                if (!to.isNullOrBlank() && date > to) return null
                return date
            }

            val signals = loadedSignals.filter { dateInRange(it) != null }
            val stats = json.optJSONObject("stats")
            // True when either bound is non-blank. The counts below then come from the filtered
            // list; otherwise they come from the server's stats object.
            val dateRangeRequested = !(from.isNullOrBlank() && to.isNullOrBlank())
            // Example without a range: stats total 40 and byStatus WIN 10, TP3_HIT 2, LOSS 6,
            // SL_HIT 1 give wins 12, losses 7, completed 19 and waitOrOther 21.
            val total = when {
                dateRangeRequested -> signals.size
                stats != null -> stats.optInt("total", loadedSignals.size)
                else -> loadedSignals.size
            }
            val byStatus = stats?.optJSONObject("byStatus")
            val wins = if (dateRangeRequested) {
                signals.count { it.status == "WIN" || it.status == "TP3_HIT" }
            } else {
                (byStatus?.optInt("WIN", 0) ?: 0) + (byStatus?.optInt("TP3_HIT", 0) ?: 0)
            }
            val losses = if (dateRangeRequested) {
                signals.count { it.status == "LOSS" || it.status == "SL_HIT" }
            } else {
                (byStatus?.optInt("LOSS", 0) ?: 0) + (byStatus?.optInt("SL_HIT", 0) ?: 0)
            }
            val closed = wins + losses
            // With no range, points include loaded signals that the date filter dropped, such as
            // those without generatedAt.
            val selectedForPoints = if (dateRangeRequested) signals else loadedSignals
            val resultPoints = selectedForPoints.mapNotNull { it.resultPoints }
            val profitPoints = resultPoints.filter { it > 0.0 }.sum()
            // Losses are summed as positive amounts. For points [12.5, -4, 0, -1.5], profit is
            // 12.5, loss 5.5 and net 7.0; a zero counts only toward net.
            val lossPoints = resultPoints.filter { it < 0.0 }.sumOf { -it }
            signals to SignalStats(
                total = total,
                wins = wins,
                losses = losses,
                completed = closed,
                waitOrOther = (total - closed).coerceAtLeast(0),
                profitablePoints = profitPoints,
                losingPoints = lossPoints,
                netPoints = resultPoints.sum(),
            )
        }

    suspend fun quotes(symbols: List<String>): Map<String, Quote> = withContext(Dispatchers.IO) {
        val requestSymbols = symbols.joinToString(",")
        // The comma-joined list is URL-encoded as a whole, so the commas are sent as %2C.
        val json = request("GET", "/api/market/quote?symbols=${URLEncoder.encode(requestSymbols, "UTF-8")}")
        json.optJSONArray("quotes")?.let { array ->
            (0 until array.length()).associate { index ->
                val quote = parseQuote(array.getJSONObject(index))
                // If two quotes share a symbol, the later one wins in the map.
                quote.symbol to quote
            }
        } ?: emptyMap()
    }

    suspend fun history(
        symbol: String,
        timeframe: Timeframe,
        limit: Int = 300,
    ): List<Candle> = withContext(Dispatchers.IO) {
        // The limit is held to 300..2000, so the default 300 and anything below it send 300, and
        // 5000 sends 2000.
        val safeLimit = limit.coerceIn(300, 2000)
        val json = request("GET", "/api/market/$symbol/history?timeframe=${timeframe.apiValue}&limit=$safeLimit")
        // Accepts the candles under "candles" or, failing that, "data".
        val array = json.optJSONArray("candles") ?: json.optJSONArray("data") ?: JSONArray()
        (0 until array.length()).mapNotNull { parseCandle(array.getJSONObject(it)) }.sortedBy { it.time }
    }

    suspend fun marketStatus(symbol: String): MarketStatus = withContext(Dispatchers.IO) {
        val json = request("GET", "/api/market/$symbol/status")
        // Missing status fields fall back to "DATA_UNAVAILABLE", and the symbol falls back to the
        // one requested.
        MarketStatus(
            symbol = json.optString("symbol", symbol),
            status = json.optString("status", "DATA_UNAVAILABLE"),
            marketStatus = json.optString("marketStatus", "DATA_UNAVAILABLE"),
            brokerSymbol = json.optString("brokerSymbol").ifBlank { null },
            message = json.optString("message").ifBlank { null },
        )
    }

    suspend fun syncMarket(accountId: String, symbol: String): Account = withContext(Dispatchers.IO) {
        val json = request("POST", "/api/accounts/$accountId/sync-market", JSONObject().put("symbol", symbol).toString())
        parseAccount(json.getJSONObject("account"))
    }

    suspend fun trade(accountId: String, payload: JSONObject): JSONObject = withContext(Dispatchers.IO) {
        // The fourth positional argument is the idempotency key, so each trade call is sent with a
        // new one.
        request("POST", "/api/accounts/$accountId/trade", payload.toString(), UUID.randomUUID().toString())
    }

    /**
     * Only clears the local store; the server is not told.
     */
    fun clearSession() {
        sessionStore.clear()
    }

    private fun requestExecute(
        path: String,
        body: String?,
        method: String,
        idempotencyKey: String?,
    ): Response {
        val builder = Request.Builder()
            .url("$baseUrl$path")
            .header("Accept", "application/json")

        // Content-Type and Origin are sent only with a body. OkHttp rejects a null body for POST,
        // PUT and PATCH, which is why logout and refresh send "{}".
        if (body != null) {
            builder
                .header("Content-Type", "application/json")
                .header("Origin", baseUrl)
                .method(method, body.toRequestBodyJson())
        } else {
            builder.method(method, null)
        }

        // The header is added only when the caller supplies a key.
        idempotencyKey?.let { builder.header("Idempotency-Key", it) }

        return try {
            client.newCall(builder.build()).execute()
        } catch (error: IOException) {
            if (BuildConfig.DEBUG) {
                Log.e(
                    diagnosticsTag,
                    "$method $path network=${error.javaClass.simpleName}",
                )
            }
            // httpCode 0 and NETWORK_ERROR mark a failure with no HTTP reply; this path never
            // reaches safeApiMessage.
            throw ApiException(
                httpCode = 0,
                apiCode = "NETWORK_ERROR",
                message = "تعذر الاتصال بالخادم. تحقق من اتصال الإنترنت وحاول مجددًا.",
            )
        }
    }

    /**
     * recoverSession defaults to true only for GET, so writes are never silently resent after a
     * refresh unless a caller asks for it.
     */
    internal fun request(
        method: String,
        path: String,
        body: String? = null,
        idempotencyKey: String? = null,
        recoverSession: Boolean = method == "GET",
    ): JSONObject {
        // Each run reuses the same path, body and idempotency key.
        fun execute(): Response = requestExecute(path, body, method, idempotencyKey)

        var response = execute()
        // On 401, refresh the session once and repeat the request.
        var text = if (response.code == 401 && recoverSession) {
            // The 401 body is read and the response closed before refreshing, and that body is
            // kept as the result if the refresh fails.
            val preliminaryText = response.body?.string().orEmpty()
            response.close()
            if (refreshSessionIfPossible()) {
                // Retried at most once; a second 401 goes on to the error handling below.
                response = execute()
                response.body?.string().orEmpty()
            } else {
                preliminaryText
            }
        } else {
            response.body?.string().orEmpty()
        }
        if (BuildConfig.DEBUG) {
            // Logs status, content type and body size in bytes, never the body text.
            Log.d(
                diagnosticsTag,
                "$method $path status=${response.code} contentType=${response.header("Content-Type") ?: "unknown"} bodyBytes=${text.toByteArray().size}",
            )
        }
        val json = try {
            // A blank or non-JSON body becomes an empty object, so a successful HTML reply returns
            // {} and callers' getJSONObject calls then throw JSONException.
            JSONObject(text.ifBlank { "{}" })
        } catch (_: Throwable) {
            JSONObject()
        }

        if (!response.isSuccessful) {
            // Takes the error code from "code", then from "error"; it is null when both are blank.
            val errorCode = json.optString("code").ifBlank {
                json.optString("error").ifBlank { null }
            }
            if (response.code == 401) {
                // Any 401 that reaches this point clears the stored session, whether or not a
                // refresh was tried.
                sessionStore.clear()
            }
            throw ApiException(
                httpCode = response.code,
                apiCode = errorCode,
                message = safeApiMessage(
                    httpCode = response.code,
                    code = errorCode,
                    fallback = json.optString("message"),
                ),
            )
        }

        return json
    }

    /**
     * Any thrown error, not only IOException, returns false. Success means a 2xx status; the
     * response is closed without reading its body.
     */
    fun refreshSessionIfPossible(): Boolean {
        val request = Request.Builder()
            .url("$baseUrl/api/auth/session/refresh")
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Origin", baseUrl)
            .post("{}".toRequestBodyJson())
            .build()

        val response = runCatching { client.newCall(request).execute() }.getOrNull() ?: return false
        val refreshed = response.isSuccessful
        response.close()
        if (BuildConfig.DEBUG) {
            Log.d(diagnosticsTag, "session refresh status=${if (refreshed) "ok" else "failed"}")
        }
        return refreshed
    }

    private fun safeApiMessage(httpCode: Int, code: String?, fallback: String): String {
        // Any 5xx gets one fixed message, and the server's own text is ignored.
        if (httpCode >= 500) {
            return "الخدمة غير متاحة حاليًا. حاول مرة أخرى."
        }

        // The code and server message are joined and checked case-insensitively in order; the
        // first match wins. For example, a 403 whose message contains "not active" gets the
        // inactive-account text.
        val diagnostic = listOfNotNull(code, fallback.ifBlank { null }).joinToString(" ")
        if (diagnostic.contains("Invalid request origin", ignoreCase = true)) {
            return "تعذر التحقق من مصدر الطلب. حاول تحديث التطبيق."
        }
        if (diagnostic.contains("Invalid email or password", ignoreCase = true)) {
            return "البريد الإلكتروني أو كلمة المرور غير صحيحة."
        }
        if (diagnostic.contains("not active", ignoreCase = true)) {
            return "هذا الحساب غير مفعّل حاليًا."
        }
        if (diagnostic.contains("verify your email", ignoreCase = true)) {
            return "يرجى تأكيد البريد الإلكتروني قبل تسجيل الدخول."
        }

        // Known codes get fixed messages; otherwise the server's message is used, or a generic one
        // when that is blank.
        return when (code) {
            "UNAUTHORIZED" -> "انتهت الجلسة. يرجى تسجيل الدخول مجددًا."
            "MARKET_DATA_UNAVAILABLE" -> "بيانات السوق غير متاحة حاليًا."
            "MARKET_CLOSED" -> "السوق مغلق حاليًا. لا يمكن تنفيذ العملية على هذا الرمز."
            "MARKET_DATA_STALE" -> "بيانات السوق غير محدثة حاليًا. حاول مجددًا لاحقًا."
            else -> fallback.ifBlank { "تعذر تنفيذ الطلب حاليًا." }
        }
    }

    /**
     * Absent required fields become empty strings; country, phone and address become null when
     * blank.
     */
    internal fun parseUser(json: JSONObject): User = User(
        id = json.optString("id"),
        email = json.optString("email"),
        firstName = json.optString("firstName"),
        lastName = json.optString("lastName"),
        role = json.optString("role"),
        country = json.optString("country").ifBlank { null },
        phone = json.optString("phone").ifBlank { null },
        address = json.optString("address").ifBlank { null },
    )

    /**
     * Defaults are type TRADING, currency USD, balance 0.0 and status ACTIVE. A leverage of 0,
     * including an absent one, becomes null.
     */
    internal fun parseAccount(json: JSONObject): Account {
        val positions = json.optJSONArray("positions") ?: JSONArray()
        val history = json.optJSONArray("history") ?: JSONArray()
        return Account(
            id = json.optString("id"),
            type = json.optString("type", "TRADING"),
            currency = json.optString("currency", "USD"),
            balance = json.optDouble("balance", 0.0),
            equity = json.optNullableDouble("equity"),
            creditBalance = json.optNullableDouble("creditBalance"),
            withdrawableCash = json.optNullableDouble("withdrawableCash"),
            tradingLogin = json.optString("tradingLogin").ifBlank { null },
            status = json.optString("status", "ACTIVE"),
            leverage = json.optInt("leverage").takeIf { it != 0 },
            positions = (0 until positions.length()).map { parsePosition(positions.getJSONObject(it)) },
            history = (0 until history.length()).map { parseTradeHistory(history.getJSONObject(it)) },
        )
    }

    /**
     * side falls back to orderType and then BUY when absent, and lots falls back to volume and
     * then 0.0.
     */
    private fun parseTradeHistory(json: JSONObject): TradeHistory = TradeHistory(
        id = json.optString("id"),
        ticketId = json.optString("ticketId").ifBlank { null },
        symbol = json.optString("symbol"),
        side = json.optString("side", json.optString("orderType", "BUY")),
        lots = json.optDouble("lots", json.optDouble("volume", 0.0)),
        entryPrice = json.optDouble("entryPrice", 0.0),
        closePrice = json.optDouble("closePrice", 0.0),
        stopLoss = json.optNullableDouble("stopLoss"),
        takeProfit = json.optNullableDouble("takeProfit"),
        openedAt = json.optString("openedAt").ifBlank { null },
        closedAt = json.optString("closedAt").ifBlank { null },
        closeReason = json.optString("closeReason").ifBlank { null },
        realizedPnl = json.optDouble("realizedPnl", 0.0),
        margin = json.optNullableDouble("margin"),
    )

    /**
     * kind comes from the caller, not the JSON. The method name prefers the snapshot field, then
     * "method", then "—".
     */
    internal fun parsePayment(json: JSONObject, kind: String): PaymentRecord = PaymentRecord(
        id = json.optString("id"),
        kind = kind,
        amount = json.optDouble("amount", 0.0),
        status = json.optString("status", "PENDING"),
        method = json.optString("paymentMethodNameSnapshot").ifBlank { json.optString("method", "—") },
        asset = json.optString("asset").ifBlank {
            // asset and network prefer the direct field, then the payment-method snapshot, then
            // null.
            json.optString("paymentMethodAssetSnapshot").ifBlank { null }
        },
        network = json.optString("network").ifBlank {
            json.optString("paymentMethodNetworkSnapshot").ifBlank { null }
        },
        transactionHash = json.optString("transactionHash").ifBlank { null },
        createdAt = json.optString("createdAt").ifBlank { null },
    )

    /**
     * Defaults are symbol XAUUSD and direction and status WAIT; prices default to 0.0, and
     * generatedAt is what signalHistory's date filter reads.
     */
    private fun parseSignal(json: JSONObject): AstraSignal = AstraSignal(
        id = json.optString("id"),
        symbol = json.optString("symbol", "XAUUSD"),
        direction = json.optString("direction", "WAIT"),
        entryPrice = json.optDouble("entryPrice", 0.0),
        stopLoss = json.optDouble("stopLoss", 0.0),
        takeProfit1 = json.optDouble("takeProfit1", 0.0),
        takeProfit2 = json.optDouble("takeProfit2", 0.0),
        takeProfit3 = json.optDouble("takeProfit3", 0.0),
        status = json.optString("status", "WAIT"),
        generatedAt = json.optString("generatedAt").ifBlank { null },
        expiresAt = json.optString("expiresAt").ifBlank { null },
        appliedAt = json.optString("appliedAt").ifBlank { null },
        timeframe = json.optString("timeframe").ifBlank { null },
        confidence = json.optNullableDouble("confidence"),
        reason = json.optString("reason").ifBlank { null },
        context = json.optString("context").ifBlank { null },
        provider = json.optString("provider").ifBlank { null },
        resultPrice = json.optNullableDouble("resultPrice"),
        resultAt = json.optString("resultAt").ifBlank { null },
        resultPoints = json.optNullableDouble("resultPoints"),
    )

    private fun parsePosition(json: JSONObject): Position = Position(
        id = json.optString("id"),
        ticketId = json.optString("ticketId").ifBlank { null },
        symbol = json.optString("symbol"),
        side = json.optString("side", json.optString("orderType", "BUY")),
        lots = json.optDouble("lots", json.optDouble("volume", 0.0)),
        entryPrice = json.optDouble("entryPrice", 0.0),
        currentPrice = json.optNullableDouble("currentPrice"),
        stopLoss = json.optNullableDouble("stopLoss"),
        takeProfit = json.optNullableDouble("takeProfit"),
        openedAt = json.optString("openedAt").ifBlank { null },
        floatingPnl = json.optNullableDouble("floatingPnl") ?: json.optNullableDouble("profit"),
        margin = json.optNullableDouble("margin"),
    )

    internal fun parseQuote(json: JSONObject): Quote = Quote(
        symbol = json.optString("symbol"),
        bid = json.optDouble("bid", 0.0),
        ask = json.optDouble("ask", 0.0),
        change = json.optNullableDouble("change"),
        changePct = json.optNullableDouble("changePct"),
        timestamp = json.optLong("timestamp", 0),
        source = json.optString("source").ifBlank { null },
        freshness = json.optString("freshness").ifBlank { null },
        status = json.optString("status", "DATA_UNAVAILABLE"),
        marketStatus = json.optString("marketStatus", "DATA_UNAVAILABLE"),
    )

    private fun parseCandle(json: JSONObject): Candle? {
        // The raw time is read from "time", then "timestamp", then 0, and passed through
        // MarketDataRules.normalizeTimestamp.
        val time = MarketDataRules.normalizeTimestamp(json.optLong("time", json.optLong("timestamp", 0L)))
        val open = json.optDouble("open", Double.NaN)
        val high = json.optDouble("high", Double.NaN)
        val low = json.optDouble("low", Double.NaN)
        val close = json.optDouble("close", Double.NaN)
        // Drops the bar when the normalized time is not positive or any price is missing,
        // non-numeric or infinite; for example, a bar with no close reads NaN and is skipped. The
        // order of high and low is not checked.
        if (time <= 0L || listOf(open, high, low, close).any { !it.isFinite() }) return null
        return Candle(time = time, open = open, high = high, low = low, close = close)
    }
}
