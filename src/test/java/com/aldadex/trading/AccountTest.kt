/*
 * Drives the logged-in app through its account, signals, history, payment and support screens
 * against the mock broker. It finds fields and buttons by their visible text, then checks both
 * what the screen shows and the JSON bodies the app sent. Each test builds on the default routes
 * AppTest registers and on logIn, adding its own routes with broker.on before the app asks for
 * them. A later on call for the same route replaces the earlier answer, and several tests use that
 * to change the server's reply mid-test. Requests are read back with broker.sent and broker.json
 * in arrival order.
 */
package com.aldadex.trading

import android.media.ToneGenerator
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToneGenerator

class AccountTest : AppTest() {
    /**
     * Builds one signal's JSON with fixed prices: entry 2300, stop 2290, and targets 2310, 2320
     * and 2330. The date fills both generatedAt and expiresAt on the same day, at 10:00 and 14:00
     * UTC, and points becomes resultPoints.
     */
    private fun signal(id: String, date: String, status: String, points: Double) =
        """{"id":"$id","symbol":"XAUUSD","direction":"BUY","entryPrice":2300,"stopLoss":2290,"takeProfit1":2310,"takeProfit2":2320,"takeProfit3":2330,"status":"$status","generatedAt":"${date}T10:00:00Z","expiresAt":"${date}T14:00:00Z","timeframe":"M15","confidence":0.8,"reason":"Breakout","resultPoints":$points}"""

    /**
     * Echoes the direction query parameter into the method's id and name. A DEPOSIT lookup yields
     * id "m-DEPOSIT" named "USDT DEPOSIT", and a WITHDRAWAL lookup yields "m-WITHDRAWAL". Tests
     * tap that name and later find the id in the submitted body.
     */
    private fun methods() = broker.on("GET /api/payment-methods") {
        val direction = it.requestUrl!!.queryParameter("direction")
        MockResponse().setBody("""{"paymentMethods":[{"id":"m-$direction","name":"USDT $direction","walletAddress":"TWALLET","minAmount":10,"maxAmount":1000,"instructions":"Send on TRC20"}]}""")
    }

    @Test
    fun `logout revokes the push token first, then ends the session`() {
        logIn()
        // Waits for the token to be registered first, so logout has a token to revoke.
        waitFor("token") { broker.sent("POST /api/notifications/device-token").isNotEmpty() }
        click("الحساب")
        click("تسجيل الخروج")
        waitFor("login screen") { has("تسجيل الدخول") }
        val routes = broker.requests.map { "${it.method} ${it.path}" }
        // indexOf returns -1 when the DELETE was never sent, which falls outside the range. The
        // check therefore fails both when revocation is missing and when it comes after the logout
        // call.
        assertTrue(routes.indexOf("DELETE /api/notifications/device-token") in 0 until routes.indexOf("POST /api/auth/logout"))
        // The revoked token must be exactly the one that was registered.
        assertEquals(broker.json("POST /api/notifications/device-token")[0]["token"], broker.json("DELETE /api/notifications/device-token")[0]["token"])
        assertEquals(AuthState.LOGGED_OUT, state.authState)
    }

    @Test
    fun `signals show the active one, the history with stats, a date range counting the filtered page, and a sound on a new signal`() {
        ShadowToneGenerator.reset()
        broker.on("GET /api/signals/active", 200, """{"signal":${signal("s1", "2026-12-16", "ACTIVE", 0.0)}}""")
        // The server stats report total 9 with 4 WIN and 2 LOSS, even though only two signals are
        // listed, so the first stats line reflects the server's counts.
        broker.on("GET /api/signals/history", 200, """{"signals":[${signal("s2", "2026-12-01", "WIN", 30.0)},${signal("s3", "2026-11-01", "SL_HIT", -10.0)}],"stats":{"total":9,"byStatus":{"WIN":4,"LOSS":2}}}""")
        logIn()
        click("نتائج Astra")
        // Completed is 4 + 2 = 6 and the remainder is 9 - 6 = 3. Waiting for loadingSignals to
        // clear keeps later assertions from reading a half-loaded page.
        waitFor("stats") { has("الإجمالي 9  رابحة 4  خاسرة 2  مكتملة 6  انتظار أو أخرى 3") && !state.loadingSignals }
        assertTrue(has("XAUUSD BUY  الدخول 2300.00  الحالة ACTIVE") && has("الإطار الزمني M15") && has("Breakout"))
        assertTrue(has("2026-12-01 XAUUSD BUY 2300.00 → WIN 30.00"))
        // Gives the active signal a new id before the filtered reload. The whole test expects
        // exactly one BEEP2 tone, checked at the end.
        broker.on("GET /api/signals/active", 200, """{"signal":${signal("s4", "2026-12-16", "ACTIVE", 0.0)}}""")
        type("من (yyyy-MM-dd)", "2026-11-15")
        type("إلى (yyyy-MM-dd)", "2026-12-31")
        click("عرض النتائج")
        // The broker still returns both signals and the same stats, so these counts come from the
        // app recounting the page inside the range. Only s2 (WIN, +30) falls inside it, and s3
        // (-10) lies before the start, giving total 1, wins 1, net 30.00.
        waitFor("filtered") { has("الإجمالي 1  رابحة 1  خاسرة 0  مكتملة 1  انتظار أو أخرى 0") }
        assertTrue(has("نقاط الربح 30.00  نقاط الخسارة 0.00  الصافي 30.00"))
        val url = broker.sent("GET /api/signals/history").last().requestUrl!!
        // The range also goes to the server as the from and to query parameters.
        assertEquals(listOf("2026-11-15", "2026-12-31"), listOf(url.queryParameter("from"), url.queryParameter("to")))
        assertEquals(listOf(ToneGenerator.TONE_PROP_BEEP2), ShadowToneGenerator.getPlayedTones().map { it.type() })
    }

    @Test
    fun `history lists deposits and withdrawals`() {
        broker.on("GET /api/deposits", 200, """{"deposits":[{"id":"d1","amount":100,"status":"APPROVED","paymentMethodNameSnapshot":"USDT","asset":"USDT","network":"TRC20","transactionHash":"0xabc","createdAt":"2026-12-01"}]}""")
        broker.on("GET /api/withdrawals", 200, """{"withdrawals":[{"id":"w1","amount":40,"status":"PENDING","method":"Bank"}]}""")
        logIn()
        click("السجل")
        // Amounts are shown with two decimals: 100 becomes "100.00" and 40 becomes "40.00".
        waitFor("records") { has("100.00  APPROVED  USDT  USDT TRC20") && has("40.00  PENDING  Bank") }
        assertTrue(has("2026-12-01  0xabc"))
    }

    @Test
    fun `a deposit request goes out with its method and amount, leaving a blank hash out`() {
        methods()
        broker.on("POST /api/deposits", 201, """{"deposit":{"id":"d2","amount":150,"status":"PENDING"}}""")
        logIn()
        click("الحساب")
        click("تحميل طرق الإيداع")
        waitFor("methods") { has("USDT DEPOSIT") }
        // The currency parameter comes from the account fixture, which is USD.
        assertEquals("USD", broker.sent("GET /api/payment-methods").single().requestUrl!!.queryParameter("currency"))
        click("USDT DEPOSIT")
        assertTrue(has("العنوان: TWALLET") && has("Send on TRC20"))
        type("مبلغ الإيداع", "150")
        // Spaces alone must count as a blank hash; the body check at the end expects no
        // transactionHash key at all.
        type("رمز المعاملة (اختياري)", "   ")
        click("إرسال طلب الإيداع")
        waitFor("sent") { has("تم إرسال طلب الإيداع إلى لوحة الإدارة للمراجعة.") }
        val body = broker.json("POST /api/deposits").single()
        // accountId a1 comes from AppTest's default accounts route; amount is read as a Double, so
        // 150 compares as 150.0.
        assertEquals(listOf("a1", 150.0, "m-DEPOSIT", false), listOf(body["accountId"], body.getDouble("amount"), body["paymentMethodId"], body.has("transactionHash")))
    }

    @Test
    fun `a withdrawal the server refuses shows its message, and one it accepts is confirmed`() {
        methods()
        // The 400 reply's message must appear on screen as the server worded it.
        broker.on("POST /api/withdrawals", 400, """{"code":"LIMIT","message":"Amount exceeds the withdrawable cash"}""")
        logIn()
        click("الحساب")
        click("تحميل طرق السحب")
        waitFor("methods") { has("USDT WITHDRAWAL") }
        click("USDT WITHDRAWAL")
        type("مبلغ السحب", "5000")
        type("عنوان الاستلام", "TDEST")
        click("إرسال طلب السحب")
        waitFor("refused") { has("Amount exceeds the withdrawable cash") }
        // The accepted reply replaces the refusal. Only the amount is retyped, so the destination
        // and method must survive from the first attempt, and the last body below checks both.
        broker.on("POST /api/withdrawals", 201, """{"withdrawal":{"id":"w2","amount":50}}""")
        type("مبلغ السحب", "50")
        click("إرسال طلب السحب")
        waitFor("sent") { has("تم إرسال طلب السحب إلى لوحة الإدارة للمراجعة.") }
        assertEquals(listOf(50.0, "TDEST", "m-WITHDRAWAL"), broker.json("POST /api/withdrawals").last().let { listOf(it.getDouble("amount"), it["destination"], it["paymentMethodId"]) })
    }

    @Test
    fun `the profile is edited, the password changed, and the notice cleared`() {
        broker.on("PATCH /api/auth/me", 200, """{"id":"u1","email":"trader@example.com","firstName":"Sami","lastName":"Haddad","phone":"+96170000000","address":"Beirut"}""")
        broker.on("POST /api/auth/change-password", 200, "{}")
        logIn()
        click("الحساب")
        type("الهاتف", "+96170000000")
        type("العنوان", "Beirut")
        click("حفظ الملف الشخصي")
        waitFor("saved") { has("تم تحديث معلومات الحساب.") }
        // The profile line is rebuilt from the PATCH reply's email, phone and address.
        assertTrue(has("trader@example.com  +96170000000  Beirut"))
        assertEquals("+96170000000", broker.json("PATCH /api/auth/me").single()["phone"])
        // Hiding the notice must remove its text from the screen.
        click("إخفاء")
        assertFalse(has("تم تحديث معلومات الحساب."))
        type("كلمة المرور الحالية", "secret")
        type("كلمة المرور الجديدة", "n3w-secret")
        click("تغيير كلمة المرور")
        waitFor("changed") { has("تم تغيير كلمة المرور بأمان.") }
        // Both passwords are sent exactly as typed.
        assertEquals("secret" to "n3w-secret", broker.json("POST /api/auth/change-password").single().let { it["currentPassword"] to it["newPassword"] })
    }

    @Test
    fun `support chat opens, sends a trimmed message, refuses empty or long ones, refreshes while open and closes`() {
        // Rebuilds the conversation on every call: a fixed agent greeting followed by each user
        // message the broker has received so far. Because GET and POST share this answer, both
        // return the same growing thread.
        val chat = { _: okhttp3.mockwebserver.RecordedRequest ->
            val sent = broker.json("POST /api/chat").joinToString("") { """,{"id":"u","senderType":"USER","message":"${it["message"]}"}""" }
            MockResponse().setBody("""{"conversation":{"id":"c1"},"messages":[{"id":"1","senderType":"AGENT","message":"مرحبًا"}$sent]}""")
        }
        broker.on("GET /api/chat", chat)
        broker.on("POST /api/chat", chat)
        logIn()
        click("الحساب")
        click("فتح محادثة الدعم")
        waitFor("chat") { has("الدعم: مرحبًا") }
        // Three attempts: whitespace only, 2001 characters, and a padded hello. Only the last may
        // go out, trimmed to "hello" with locale "ar".
        listOf("   ", "x".repeat(2001), "  hello  ").forEach {
            type("رسالتك", it)
            click("إرسال")
        }
        waitFor("sent", polling = true) { has("أنت: hello") }
        assertEquals(listOf("hello" to "ar"), broker.json("POST /api/chat").map { it["message"] to it["locale"] })
        assertEquals("c1", state.supportConversationId)
        val loads = broker.sent("GET /api/chat").size
        // Counts the loads so far, then lets the app's clock run until one more GET arrives, which
        // shows the chat refreshes while it stays open.
        waitFor("refresh", polling = true) { broker.sent("GET /api/chat").size > loads }
        click("إغلاق المحادثة")
        // Once the chat is closed, the open button is shown again.
        assertTrue(has("فتح محادثة الدعم"))
    }
}
