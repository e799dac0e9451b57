/*
 * Covers quotes, the chart, market orders, position changes, account choice and auto-trading
 * consent, all against the mock broker. market() rewrites the quote and status routes mid-test,
 * and waits with polling=true let the app's clock run so its polling picks up the new answer.
 * Orders are checked through the bodies posted to the a1 trade route, and sounds through the tones
 * Robolectric recorded.
 */
package com.aldadex.trading

import android.media.ToneGenerator
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToneGenerator

class MarketTest : AppTest() {
    /**
     * A BUY of 0.1 lots opened at 2290, now priced at 2300, with stop loss 2280 and no take
     * profit.
     */
    private val position = """{"id":"p1","symbol":"XAUUSD","side":"BUY","lots":0.1,"entryPrice":2290,"currentPrice":2300,"floatingPnl":100,"stopLoss":2280}"""

    private fun market(bid: Double = 2300.0, status: String = "OPEN") {
        // EURUSD is always CLOSED, so an open and a closed market can show side by side.
        broker.on("GET /api/market/quote", 200, """{"quotes":[${quote("XAUUSD", bid, status)},${quote("EURUSD", 1.1, "CLOSED")}]}""")
        broker.on("GET /api/market/XAUUSD/status", 200, """{"symbol":"XAUUSD","status":"OK","marketStatus":"$status"}""")
    }

    /**
     * Returns every trade body posted to a1 so far, oldest first.
     */
    private fun trades() = broker.json("POST /api/accounts/a1/trade")

    private fun tones() = ShadowToneGenerator.getPlayedTones().map { it.type() }

    @Test
    fun `quotes show every symbol with its market state, go unavailable when the server fails, and open a chart`() {
        market()
        logIn()
        click("الأسعار")
        waitFor("quotes") { has("Bid 2300.00  Ask 2300.50") }
        assertTrue(SUPPORTED_SYMBOLS.all { has(it) })
        assertTrue(has("مغلق") && has("مفتوح"))
        broker.on("GET /api/market/quote", 500, "{}")
        // After the 500 reply the app's polling must mark the quote UNAVAILABLE.
        waitFor("unavailable", polling = true) { state.quotes["XAUUSD"]?.marketStatus == "UNAVAILABLE" }
        assertTrue(has("الخدمة غير متاحة حاليًا. حاول مرة أخرى."))
        assertFalse(has("مفتوح"))
        // The last known bid, 2300, stays in place while the service is unavailable.
        assertEquals(2300.0, state.quotes["XAUUSD"]!!.bid, 0.0)
        click("EURUSD")
        // Tapping a symbol switches to the chart tab and selects that symbol.
        assertEquals(TradingTab.CHART to "EURUSD", state.activeTab to state.selectedSymbol)
    }

    @Test
    fun `the chart loads the chosen timeframe and its last candle follows the bid`() {
        // Floors the current time to the hour, in epoch seconds: 7,205,000 ms gives 2 × 3600 =
        // 7200. The two candles then cover the previous hour and the current one, so the last
        // candle is the live one.
        val hour = System.currentTimeMillis() / 3_600_000 * 3600
        broker.on("GET /api/market/XAUUSD/history") { request ->
            val timeframe = request.requestUrl!!.queryParameter("timeframe")
            okhttp3.mockwebserver.MockResponse().setBody(
                """{"candles":[{"time":${hour - 3600},"open":1,"high":2,"low":1,"close":2},{"time":$hour,"open":2290,"high":2301,"low":2289,"close":2295,"tf":"$timeframe"}]}""",
            )
        }
        market()
        logIn()
        click("H1")
        waitFor("candles") { state.timeframe.apiValue == "H1" && state.candles.size == 2 }
        assertTrue(broker.requests.last { it.path!!.contains("/history") }.path!!.contains("timeframe=H1"))
        click("قياس")
        market(bid = 2310.0)
        // The new bid of 2310 lies above the last candle's high of 2301, so close and high both
        // become 2310. Low stays at 2289 and no candle is added.
        waitFor("candle follows", polling = true) { state.candles.last().close == 2310.0 }
        assertEquals(2310.0, state.candles.last().high, 0.0)
        assertEquals(2289.0, state.candles.last().low, 0.0)
        assertEquals(2, state.candles.size)
    }

    @Test
    fun `a market order goes out with its lots and stop loss and plays a sound only while visible`() {
        ShadowToneGenerator.reset()
        broker.on("POST /api/accounts/a1/trade", 200, "{}")
        market()
        logIn()
        click("التداول")
        // Ask 2300.50 is the bid of 2300 plus the 0.5 spread from quote().
        waitFor("quote") { has("Ask 2300.50  مفتوح") }
        type("الحجم (لوت)", "0.5")
        type("وقف الخسارة", "2280")
        click("شراء")
        waitFor("confirmed") { has("تم إرسال الطلب وتأكيده من الخادم.") }
        val order = trades().single().getJSONObject("order")
        assertEquals("OPEN", trades().single().getString("action"))
        // A BUY's entryPrice is the ask, 2300.5. The take profit was left empty, so the key must
        // be absent from the order.
        assertEquals(listOf("XAUUSD", "BUY", 0.5, 2300.5, 2280.0, false), listOf(order["symbol"], order["side"], order["lots"], order["entryPrice"], order.getDouble("stopLoss"), order.has("takeProfit")))
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK), tones())
        // Pausing and stopping hides the app; the second order must still be sent, but the tone
        // count below stays at 1.
        controller.pause().stop()
        click("بيع")
        waitFor("second order") { trades().size == 2 && state.busyAction == null }
        assertEquals(1, tones().size)
    }

    @Test
    fun `orders are refused on a closed or stale market and on a bad size`() {
        broker.on("POST /api/accounts/a1/trade", 200, "{}")
        // Each refusal is a message shown before any request; the final check confirms that none
        // of the three reached the trade route.
        market(status = "CLOSED")
        logIn()
        click("التداول")
        waitFor("closed") { has("مغلق") }
        click("شراء")
        assertTrue(has("السوق مغلق حاليًا. لا يمكن فتح أو إغلاق أو تعديل الصفقات."))
        market(status = "STALE")
        waitFor("stale", polling = true) { state.selectedQuote?.marketStatus == "STALE" }
        click("بيع")
        assertTrue(has("بيانات السوق غير محدثة حاليًا."))
        market()
        waitFor("open", polling = true) { has("Ask 2300.50  مفتوح") }
        type("الحجم (لوت)", "abc")
        click("شراء")
        assertTrue(has("يرجى إدخال حجم تداول صحيح."))
        assertTrue(trades().isEmpty())
    }

    @Test
    fun `an order is refused with no account`() {
        broker.on("GET /api/accounts", 200, """{"accounts":[]}""")
        market()
        logIn()
        click("التداول")
        waitFor("quote") { has("Ask 2300.50  مفتوح") }
        click("شراء")
        // With an empty account list the order is refused on screen.
        assertTrue(has("لا يوجد حساب تداول متاح حاليًا."))
    }

    @Test
    fun `a position is closed and modified, and close all shows its counts until dismissed`() {
        ShadowToneGenerator.reset()
        // The account carries the open position plus one closed EURUSD SELL of 1 lot from 1.2 to
        // 1.1 with a realized gain of 42.5.
        broker.on("GET /api/accounts", 200, """{"accounts":[${account("a1", 1000.0, position, """{"id":"h1","symbol":"EURUSD","side":"SELL","lots":1,"entryPrice":1.2,"closePrice":1.1,"realizedPnl":42.5}""")}]}""")
        // This partial result is the answer to every trade post in the test, including the close
        // and the modify.
        broker.on("POST /api/accounts/a1/trade", 200, """{"requested":2,"closed":1,"marketClosed":1,"status":"PARTIAL","message":"one market closed"}""")
        market()
        logIn()
        click("التداول")
        waitFor("position") { has("XAUUSD BUY 0.10 @ 2290.00 → 2300.00") && has("Ask 2300.50  مفتوح") }
        // EURUSD prices are shown with five decimals, XAUUSD prices with two.
        assertTrue(has("EURUSD SELL 1.00 1.20000 → 1.10000  الربح 42.50  "))
        click("إغلاق")
        waitFor("closed") { has("تم تأكيد نتيجة إغلاق الصفقة من الخادم.") }
        assertEquals("CLOSE" to "p1", trades()[0].getString("action") to trades()[0].getString("positionId"))
        click("تعديل SL/TP")
        type("TP", "2320")
        click("حفظ التعديل")
        waitFor("modified") { has("تم تأكيد تعديل الصفقة من الخادم.") }
        // The modify keeps the position's stop loss of 2280, adds the typed take profit of 2320,
        // and names the position under "id" rather than "positionId".
        assertEquals(listOf("MODIFY_POSITION", "p1", 2280.0, 2320.0), trades()[1].let { listOf(it["action"], it["id"], it.getDouble("stopLoss"), it.getDouble("takeProfit")) })
        click("إغلاق الكل")
        // The counts come straight from the reply: requested 2, closed 1, market closed 1.
        waitFor("counts") { has("المطلوب 2، أُغلق 1، السوق مغلق 1") }
        assertEquals("CLOSE_FILTER" to "all", trades()[2].getString("action") to trades()[2].getString("filter"))
        assertTrue(has("one market closed"))
        click("إخفاء النتيجة")
        assertFalse(has("one market closed"))
        // The three server-confirmed actions must produce ACK, PROMPT and ACK, in that order.
        assertEquals(listOf(ToneGenerator.TONE_PROP_ACK, ToneGenerator.TONE_PROP_PROMPT, ToneGenerator.TONE_PROP_ACK), tones())
    }

    @Test
    fun `accounts are listed and chosen, and a market tick syncs the open positions`() {
        broker.on("GET /api/accounts", 200, """{"accounts":[${account("a1", 1000.0, position)},${account("a2", 50.0)}]}""")
        broker.on("POST /api/accounts/a1/sync-market", 200, """{"account":${account("a1", 1234.0, position)}}""")
        market()
        logIn()
        // The sync reply raises the balance to 1234, and account() sets equity to 1234 + 5 = 1239.
        // Polling lets a market tick trigger that sync.
        waitFor("synced", polling = true) { has("الرصيد: 1234.00 USD   حقوق الملكية: 1239.00") }
        assertEquals("XAUUSD", broker.json("POST /api/accounts/a1/sync-market").first().getString("symbol"))
        // The chip label comes from account("a2", 50.0): login La2, balance 50.00 and equity
        // 55.00.
        click("#La2 LIVE · 50.00 / 55.00 USD")
        waitFor("second account") { has("الرصيد: 50.00 USD   حقوق الملكية: 55.00") }
        // Choosing an account also loads that account's auto-trading status.
        waitFor("its auto-trading") { broker.sent("GET /api/accounts/a2/auto-trading").isNotEmpty() }
    }

    @Test
    fun `auto-trading is enabled behind the consent dialog and disabled`() {
        broker.on("GET /api/accounts/a1/auto-trading", 200, """{"accountId":"a1","enabled":false,"consentVersion":"v3","executionAvailable":true}""")
        // Echoes the enabled flag from the request body, so the reply follows what the app asked
        // for.
        broker.on("PATCH /api/accounts/a1/auto-trading") { request ->
            val enabled = JSONObject(request.body.clone().readUtf8()).getBoolean("enabled")
            okhttp3.mockwebserver.MockResponse().setBody("""{"accountId":"a1","enabled":$enabled,"consentVersion":"v3","executionAvailable":true}""")
        }
        logIn()
        click("التداول")
        waitFor("status") { has("غير مفعّل") }
        click("التداول التلقائي")
        // The enable button stays disabled until the consent checkbox in the dialog is ticked.
        assertFalse(enabled("تفعيل"))
        toggle()
        click("تفعيل")
        waitFor("enabled") { has("مفعّل: تنفيذ Astra الداخلي المحاكى") }
        assertTrue(has("تم تفعيل التنفيذ الداخلي المحاكي لهذا الحساب."))
        click("إيقاف التداول التلقائي")
        waitFor("disabled") { has("غير مفعّل") }
        // Both PATCH requests carry the consent version v3 from the status reply.
        assertEquals(listOf(true to "v3", false to "v3"), broker.json("PATCH /api/accounts/a1/auto-trading").map { it.getBoolean("enabled") to it.getString("consentVersion") })
    }
}
