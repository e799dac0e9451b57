/*
 * Provides the shared Robolectric harness: a MockWebServer dispatched by a Broker, one
 * MainActivity controller per launch, and helpers that find Compose semantics nodes by their text
 * to read, click, type and toggle. Before each test the server starts, its URL goes into the
 * aldadex.apiBaseUrl property, and default routes are registered for login, accounts, quotes,
 * XAUUSD status and history, and signal history. Tests then call launch or logIn and wait with
 * waitFor. After each test the activity is torn down, the looper drained, the property cleared and
 * the server shut down.
 */
package com.aldadex.trading

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** Answers each "METHOD /path" with the body set by [on]; anything else is 404. Records every request. */
class Broker : Dispatcher() {
    /**
     * Keys are "METHOD /path" without the query string; registering the same key again replaces
     * the earlier answer.
     */
    private val routes = ConcurrentHashMap<String, (RecordedRequest) -> MockResponse>()
    /**
     * MockWebServer calls dispatch on its own threads while tests read this list on the test
     * thread, hence a thread-safe list.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()

    /**
     * Each header is a complete "Name: value" line, passed to addHeader.
     */
    fun on(route: String, code: Int = 200, body: String = "{}", vararg headers: String) {
        routes[route] = { MockResponse().setResponseCode(code).setBody(body).apply { headers.forEach { addHeader(it) } } }
    }

    fun on(route: String, answer: (RecordedRequest) -> MockResponse) { routes[route] = answer }

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests += request
        // The query string is stripped before lookup, so "/api/payment-methods?direction=DEPOSIT"
        // matches the route "GET /api/payment-methods".
        return routes["${request.method} ${request.path!!.substringBefore('?')}"]?.invoke(request)
            ?: MockResponse().setResponseCode(404).setBody("{}")
    }

    /**
     * Reading a clone of the body leaves the recorded body intact, so json can be called on the
     * same route again.
     */
    fun json(route: String) = sent(route).map { JSONObject(it.body.clone().readUtf8()) }

    fun sent(route: String) = requests.filter { "${it.method} ${it.path!!.substringBefore('?')}" == route }
}

const val USER = """{"id":"u1","email":"trader@example.com","firstName":"Sami","lastName":"Haddad","role":"USER"}"""

/**
 * Equity is always balance + 5, and the trading login is "L" plus the id: account("a2", 50.0)
 * gives equity 55.0 and login La2. positions and history are raw JSON inserted into the arrays.
 */
fun account(id: String, balance: Double, positions: String = "", history: String = "") =
    """{"id":"$id","type":"LIVE","currency":"USD","balance":$balance,"equity":${balance + 5},"tradingLogin":"L$id","positions":[$positions],"history":[$history]}"""

/**
 * Ask is always bid + 0.5, so a bid of 2300 shows as Ask 2300.50. The timestamp is the current
 * time.
 */
fun quote(symbol: String, bid: Double, market: String = "OPEN", freshness: String = "LIVE") =
    """{"symbol":"$symbol","bid":$bid,"ask":${bid + 0.5},"change":1.5,"changePct":0.1,"timestamp":${System.currentTimeMillis()},"freshness":"$freshness","status":"OK","marketStatus":"$market"}"""

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h1600dp")
abstract class AppTest {
    val broker = Broker()
    private val server = MockWebServer()
    /**
     * Set by launch; it is reassigned on every relaunch, so activity and model always refer to the
     * latest instance.
     */
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    /**
     * Looks up the ViewModel through the current activity, so state reads follow a relaunch.
     */
    val model: AppViewModel get() = ViewModelProvider(activity)[AppViewModel::class.java]
    val state: TradingUiState get() = model.state.value

    @Before
    fun startBroker() {
        server.dispatcher = broker
        server.start()
        System.setProperty("aldadex.apiBaseUrl", server.url("/").toString().trimEnd('/'))
        // The sid=s-1 cookie set here is the one StartTest expects to see sent back on a restored
        // start.
        broker.on("POST /api/auth/login", 200, """{"user":$USER}""", "Set-Cookie: sid=s-1; Path=/; HttpOnly")
        broker.on("GET /api/accounts", 200, """{"accounts":[${account("a1", 1000.0)}]}""")
        broker.on("GET /api/market/quote", 200, """{"quotes":[${quote("XAUUSD", 2300.0)}]}""")
        broker.on("GET /api/market/XAUUSD/status", 200, """{"symbol":"XAUUSD","status":"OK","marketStatus":"OPEN"}""")
        broker.on("GET /api/market/XAUUSD/history", 200, """{"candles":[]}""")
        broker.on("GET /api/signals/history", 200, """{"signals":[]}""")
    }

    @After
    fun stopBroker() {
        // Compose's dispatcher flags stay set if a runnable it posted is dropped when the looper resets.
        if (::controller.isInitialized) controller.pause().stop().destroy()
        // Drains the work the teardown posted before the server goes away.
        idle()
        System.clearProperty("aldadex.apiBaseUrl")
        server.shutdown()
    }

    fun launch(intent: Intent? = null): MainActivity {
        // setup moves the activity through create, start and resume before the looper is idled.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        idle()
        return activity
    }

    fun logIn() {
        launch()
        waitFor("login screen") { has("تسجيل الدخول") }
        type("البريد الإلكتروني", "trader@example.com")
        type("كلمة المرور", "secret")
        click("تسجيل الدخول")
        // Waits for the logged-in state, a signal history request, both loading flags cleared and
        // at least one quote, so each test starts from a settled screen.
        waitFor("logged in and loaded") {
            state.authState == AuthState.LOGGED_IN && broker.sent("GET /api/signals/history").isNotEmpty() &&
                !state.loadingSignals && !state.loadingHistory && state.quotes.isNotEmpty()
        }
    }


    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for [condition]; [polling] lets the app's clock run, so its 1.5 s market polling goes on. */
    fun waitFor(what: String, polling: Boolean = false, condition: () -> Boolean) {
        // Gives up after 8 seconds of real time.
        val end = System.currentTimeMillis() + 8000
        while (true) {
            // idle runs only tasks that are already due, while idleFor also moves the app's clock
            // 100 ms, so delayed work such as polling can fire.
            if (polling) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) else idle()
            if (condition()) return
            // On timeout the message lists the screen texts and every requested path, to show
            // where the app stopped.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; screen: ${texts()} ${broker.requests.map { it.path }}" }
            Thread.sleep(10)
        }
    }

    /**
     * Collects every Compose root in the activity's view tree. The latest dialog that is still
     * showing is walked as well, because a dialog has its own window outside the decor view.
     */
    private fun roots(): List<RootForTest> {
        val out = mutableListOf<RootForTest>()
        fun walk(v: View) {
            if (v is RootForTest) out += v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { walk(it.window!!.decorView) }
        return out
    }

    /**
     * Merged semantics join a button's label to its clickable node, so a label alone finds its
     * button.
     */
    private fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    /**
     * Joins static Text with a field's EditableText, so a typed value also counts as on-screen
     * text.
     */
    private fun SemanticsNode.texts(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /**
     * Matches a substring of any text, whereas node needs one text to equal the label exactly and
     * takes the first such node.
     */
    fun has(text: String) = texts().any { text in it }

    private fun node(text: String) = nodes().firstOrNull { n -> n.texts().any { it == text } } ?: error("no node '$text' in ${texts()}")

    /**
     * A node counts as enabled when it has no Disabled property.
     */
    fun enabled(text: String) = node(text).config.getOrNull(SemanticsProperties.Disabled) == null

    fun click(text: String) {
        check(enabled(text)) { "'$text' is disabled" }
        // Fails with a clear message when the node has no click action, and otherwise invokes it.
        checkNotNull(node(text).config.getOrNull(SemanticsActions.OnClick)?.action) { "'$text' has no click" }()
        idle()
    }

    /** Ticks the first checkbox on the screen or in the open dialog. */
    fun toggle() {
        nodes().first { it.config.getOrNull(SemanticsProperties.ToggleableState) != null }.config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun type(label: String, text: String) {
        // Finds the field by its label, since merged semantics put the label on the editable node,
        // and sets the whole text, replacing whatever was there.
        checkNotNull(node(label).config.getOrNull(SemanticsActions.SetText)?.action) { "'$label' has no text" }(AnnotatedString(text))
        idle()
    }
}
