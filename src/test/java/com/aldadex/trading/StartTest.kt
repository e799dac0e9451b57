/*
 * Checks login and everything that happens at startup: the tab frame, session restore through the
 * saved cookie, the 401 path, a wrong password, push token registration, notification intents, the
 * update offer and the notification permission request. Several tests destroy the activity and
 * launch again inside one test to simulate a fresh start, which relies on state that outlives the
 * activity.
 */
package com.aldadex.trading

import android.Manifest
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class StartTest : AppTest() {
    @Test
    fun `login shows the frame with its tabs and a saved session is restored on the next start`() {
        logIn()
        waitFor("frame") { has("الرصيد: 1000.00 USD") }
        // Pairs each TradingTab entry by its ordinal with one of the six labels, so the label list
        // must follow the enum's order.
        TradingTab.entries.forEach { assertTrue(it.name, has(listOf("الأسعار", "الرسم البياني", "التداول", "نتائج Astra", "السجل", "الحساب")[it.ordinal])) }
        assertEquals("trader@example.com", broker.json("POST /api/auth/login").single().getString("email"))

        controller.pause().stop().destroy()
        broker.on("GET /api/auth/me", 200, """{"user":$USER}""")
        launch()
        waitFor("restored") { state.authState == AuthState.LOGGED_IN }
        // The restore call must send the cookie from the login reply.
        assertEquals("sid=s-1", broker.sent("GET /api/auth/me").last().getHeader("Cookie"))
    }

    @Test
    fun `a 401 on restore clears the saved session and asks for login`() {
        logIn()
        controller.pause().stop().destroy()
        broker.on("GET /api/auth/me", 401, """{"code":"UNAUTHORIZED"}""")
        launch()
        waitFor("login screen") { has("انتهت الجلسة. يرجى تسجيل الدخول مجددًا.") }
        // A session refresh is attempted before the app falls back to the login screen.
        assertTrue(broker.sent("POST /api/auth/session/refresh").isNotEmpty())
        assertEquals(AuthState.LOGGED_OUT, state.authState)
        controller.pause().stop().destroy()
        launch()
        // Waits until GET /api/auth/me has been sent three times in all. The last call carries no
        // Cookie header, which shows the saved session was cleared.
        waitFor("second restore") { broker.sent("GET /api/auth/me").size == 3 }
        assertNull(broker.sent("GET /api/auth/me").last().getHeader("Cookie"))
    }

    @Test
    fun `a wrong password shows the mapped message`() {
        broker.on("POST /api/auth/login", 401, """{"code":"AUTH","message":"Invalid email or password"}""")
        launch()
        waitFor("login screen") { has("تسجيل الدخول") }
        // Clicks without typing anything; the 401 route answers regardless of the body.
        click("تسجيل الدخول")
        waitFor("message") { has("البريد الإلكتروني أو كلمة المرور غير صحيحة.") }
        assertEquals(AuthState.LOGGED_OUT, state.authState)
        // The login button must be usable again after the failure.
        assertTrue(enabled("تسجيل الدخول"))
    }

    @Test
    fun `the push token reaches the server after login`() {
        logIn()
        waitFor("token") { broker.sent("POST /api/notifications/device-token").isNotEmpty() }
        val body = broker.json("POST /api/notifications/device-token").single()
        assertEquals("ANDROID" to BuildConfig.VERSION_NAME, body.getString("platform") to body.getString("appVersion"))
        assertTrue(body.getString("token").isNotBlank())
    }

    @Test
    fun `a notification opens its symbol's chart after login, and again when the app is open`() {
        // The notification extras arrive before login, and the chart must open once login
        // completes.
        launch(Intent().putExtra("notification_event", "ASTRA_SIGNAL").putExtra("notification_symbol", "EURUSD"))
        waitFor("login screen") { has("تسجيل الدخول") }
        broker.on("GET /api/market/EURUSD/history", 200, """{"candles":[]}""")
        click("تسجيل الدخول")
        waitFor("chart") { state.selectedSymbol == "EURUSD" && state.activeTab == TradingTab.CHART && !state.loadingHistory }
        // Gives any late reply time to land, so a connection error shown after loading would be
        // caught.
        Thread.sleep(200)
        idle()
        assertFalse(has("تعذر الاتصال بالخادم"))
        // Leaves the chart tab, so the next intent has to switch back to it.
        model.selectTab(TradingTab.ACCOUNT)
        controller.newIntent(Intent().putExtra("notification_event", "ASTRA_AUTO_TRADE_OPENED").putExtra("notification_symbol", "GBPUSD"))
        waitFor("second chart") { state.selectedSymbol == "GBPUSD" && state.activeTab == TradingTab.CHART }
        // An event other than the two above must not change the selected symbol.
        controller.newIntent(Intent().putExtra("notification_event", "OTHER").putExtra("notification_symbol", "XAUUSD"))
        idle()
        assertEquals("GBPUSD", state.selectedSymbol)
    }

    @Test
    fun `a newer version is offered once and its download opens the link`() {
        // A versionCode one above the build's own must trigger the update offer.
        broker.on("GET /api/app/version", 200, """{"versionCode":${BuildConfig.VERSION_CODE + 1},"downloadUrl":"https://downloads.invalid/app.apk"}""")
        launch()
        waitFor("update dialog") { has("تنزيل") }
        click("تنزيل")
        assertEquals("https://downloads.invalid/app.apk", shadowOf(activity).nextStartedActivity.dataString)
        // Coming back to the foreground checks the version again, but the dialog must not
        // reappear.
        controller.pause().stop().start().resume()
        waitFor("second check") { broker.sent("GET /api/app/version").size == 2 }
        assertFalse(has("تنزيل"))
    }

    @Test
    fun `the same version is not offered`() {
        broker.on("GET /api/app/version", 200, """{"versionCode":${BuildConfig.VERSION_CODE},"downloadUrl":"https://downloads.invalid/app.apk"}""")
        launch()
        waitFor("check") { broker.sent("GET /api/app/version").isNotEmpty() }
        // Gives the version reply time to arrive before checking that no dialog appeared.
        Thread.sleep(100)
        idle()
        assertFalse(has("تنزيل"))
    }

    @Test
    fun `notification permission is asked once`() {
        launch()
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        controller.pause().stop().destroy()
        launch()
        // After a relaunch the new activity must not request the permission again.
        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
