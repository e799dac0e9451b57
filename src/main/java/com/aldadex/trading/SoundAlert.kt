package com.aldadex.trading

/** Sound alert kind played by [AudioAlerts]. */
enum class SoundAlert { ASTRA_SIGNAL, TRADE_OPENED, TRADE_CLOSED, TRADE_MODIFIED }
