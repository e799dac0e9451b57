package com.aldadex.trading

import com.aldadex.trading.data.ApiException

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
 * ApiException text is shown as is; any other error becomes a generic connection message.
 */
internal fun Throwable.userMessage(): String = when (this) {
    is ApiException -> message ?: "تعذر تنفيذ الطلب حاليًا."
    else -> "تعذر الاتصال بالخادم. تحقق من اتصال الإنترنت وحاول مجددًا."
}
