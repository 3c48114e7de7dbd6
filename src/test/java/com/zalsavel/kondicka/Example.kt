/*
 * The start: seeds the Health Connect stand-in with three days of records from two apps, starts
 * MainActivity with the plugin registered, and calls each plugin method as the web layer does,
 * printing what comes back. Run with the README's command; -Dfrom and -Dto set readRange's range.
 */
package com.zalsavel.kondicka

import androidx.health.connect.client.records.ExerciseSessionRecord
import com.getcapacitor.JSObject
import com.zalsavel.kondicka.Seed.DATA
import com.zalsavel.kondicka.Seed.HISTORY
import com.zalsavel.kondicka.Seed.at
import java.time.LocalDate
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric runs MainActivity on the JVM, so each method below goes through the real Capacitor
 * bridge.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        // The three days before today, oldest first: days[0] is three days back, and days.first()
        // and days.last() are readRange's default range.
        val days = (3L downTo 1L).map { LocalDate.now().minusDays(it) }
        for (d in days) {
            // Each night's sleep runs from 23:10 the evening before to 06:40, so it ends on the
            // day being seeded.
            Seed.insert(
                Seed.steps("watch.app", at(d, "07:00"), at(d, "12:00"), 4200), Seed.steps("phone.app", at(d, "13:00"), at(d, "18:00"), 2900),
                Seed.distance("watch.app", at(d, "07:00"), at(d, "12:00"), 3150.0),
                Seed.active("watch.app", at(d, "07:00"), at(d, "12:00"), 310.0), Seed.total("phone.app", at(d, "00:00"), at(d, "23:59"), 2240.0),
                Seed.heart("watch.app", at(d, "07:00"), at(d, "12:00"), 64, 118, 92),
                Seed.sleep("watch.app", at(d.minusDays(1), "23:10"), at(d, "06:40")),
                Seed.weight("phone.app", at(d, "06:50"), 74.26),
            )
        }
        // One session from each origin: a run on the first day and a bike ride on the second.
        Seed.insert(Seed.exercise("watch.app", at(days[0], "07:30"), at(days[0], "08:15"), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
            Seed.exercise("phone.app", at(days[1], "17:00"), at(days[1], "17:50"), ExerciseSessionRecord.EXERCISE_TYPE_BIKING))
        // All eight data permissions and history are granted before the activity starts.
        Seed.grant(DATA + HISTORY)

        val web = WebLayer()
        show("getStatus", web.call("getStatus"))
        show("getAccess", web.call("getAccess"))
        // askPermissions is only posted, because its answer comes after consent() has played the
        // consent screen; answer then collects it by callback id.
        val asked = web.post("askPermissions")
        web.consent()
        show("askPermissions", web.answer(asked)!!)
        val history = web.post("askHistory")
        web.consent()
        show("askHistory", web.answer(history)!!)
        // The options carry ISO date strings; without -Dfrom or -Dto the defaults span all three
        // seeded days.
        val range = JSObject().put("from", System.getProperty("from", days.first().toString()))
            .put("to", System.getProperty("to", days.last().toString()))
        show("readRange", web.call("readRange", range))
        show("openInstallPage", web.call("openInstallPage"))
        show("openSettings", web.call("openSettings"))
    }

    /**
     * A success prints its data indented by two spaces, or resolved when there is no data object;
     * a rejection prints its error code.
     */
    private fun show(method: String, answer: JSONObject) = println(
        "$method: " + if (answer.getBoolean("success")) answer.optJSONObject("data")?.toString(2) ?: "resolved"
        else "rejected " + answer.getJSONObject("error").getString("code"),
    )
}
