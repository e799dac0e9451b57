/*
 * Reads one command per line from standard input and maps it to an AppTest helper or an activity
 * lifecycle call. After every command it prints any new tones, any activity the app started, and
 * the current screen texts. A failing command only prints its message, so the loop runs until quit
 * or the end of input.
 */
package com.aldadex.trading

import android.content.Intent
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

/**
 * Runs the app by hand (not a test): tools/run-app.sh starts MainActivity against the server that
 * aldadex.host.url names, prints what the screen shows and takes one command a line on standard input.
 */
class AppHost : AppTest() {
    /**
     * Counts the tones already printed, so each tone is reported only once.
     */
    private var tones = 0

    @Test
    fun run() {
        // Without aldadex.host.url it returns at once, so it does nothing in an ordinary test run.
        // When the property is set, it replaces the mock server URL that AppTest put there before
        // launch.
        System.setProperty("aldadex.apiBaseUrl", System.getProperty("aldadex.host.url") ?: return)
        launch()
        show()
        println("commands: tap TEXT | type LABEL = TEXT | check | wait SECONDS | intent EVENT SYMBOL | restart | quit")
        for (line in System.`in`.bufferedReader().lineSequence().map { it.trim() }) {
            // "type Email = a@b" splits into "type" and "Email = a@b". A line with no space gets
            // an empty rest.
            val (command, rest) = line.substringBefore(' ') to line.substringAfter(' ', "")
            runCatching {
                when (command) {
                    "tap" -> click(rest)
                    "type" -> type(rest.substringBefore(" = "), rest.substringAfter(" = "))
                    "check" -> toggle()
                    "wait" -> run((rest.toDoubleOrNull() ?: 3.0).times(1000).toLong())
                    "intent" -> controller.newIntent(
                        Intent().putExtra("notification_event", rest.substringBefore(' ')).putExtra("notification_symbol", rest.substringAfter(' ')),
                    )
                    "restart" -> { controller.pause().stop().destroy(); launch() }
                    "quit" -> return
                    else -> println("? $line")
                }
            }.onFailure { println("! ${it.message}") }
            show()
        }
    }

    /** Lets the app and its 1.5 s polling run for [millis] of its time. */
    private fun run(millis: Long) {
        // Advances the looper in 100 ms steps, each with 20 ms of real sleep so the network
        // threads can answer. A value under 100 runs no step at all.
        repeat((millis / 100).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    private fun show() {
        run(1500)
        val played = ShadowToneGenerator.getPlayedTones()
        played.drop(tones).forEach { println("(sound: tone ${it.type()})") }
        tones = played.size
        // Robolectric's nextStartedActivity removes the intent it returns, so each started
        // activity is printed once.
        shadowOf(activity).nextStartedActivity?.let { println("(opened ${it.action} ${it.dataString})") }
        println("---- screen ----")
        texts().filter { it.isNotBlank() }.forEach(::println)
        println("----------------")
    }
}
