/*
 * Lists the app's trading tabs.
 */
package com.aldadex.trading

enum class TradingTab { QUOTES, CHART, TRADING, ASTRA_RESULTS, HISTORY, ACCOUNT }
