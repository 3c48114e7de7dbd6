/*
 * Checks HealthConnectPlugin end to end through WebLayer, which posts each call to the Capacitor
 * bridge of a running MainActivity and reads the JSON answer that reaches the WebView, either
 * success with data or an error code. The Health Connect side is
 * ShadowHealthConnectClient.service, reset before every test and then seeded through Seed or given
 * another SDK status or history-feature status. Some tests replace
 * ShadowHealthConnectClient.client with an object that delegates to service but throws or blocks
 * in one call. Tests that overwrite Build.VERSION.SDK_INT get the real level back after each test.
 */
package com.zalsavel.kondicka

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import com.getcapacitor.JSObject
import com.zalsavel.kondicka.Seed.DATA
import com.zalsavel.kondicka.Seed.HISTORY
import com.zalsavel.kondicka.Seed.active
import com.zalsavel.kondicka.Seed.at
import com.zalsavel.kondicka.Seed.distance
import com.zalsavel.kondicka.Seed.exercise
import com.zalsavel.kondicka.Seed.grant
import com.zalsavel.kondicka.Seed.heart
import com.zalsavel.kondicka.Seed.insert
import com.zalsavel.kondicka.Seed.sleep
import com.zalsavel.kondicka.Seed.steps
import com.zalsavel.kondicka.Seed.total
import com.zalsavel.kondicka.Seed.weight
import java.time.LocalDate
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.ShadowHealthConnectClient

@RunWith(RobolectricTestRunner::class)
class HealthConnectPluginTest {
    /**
     * Lazy, so the activity starts only at a test's first plugin call, after the test has set the
     * SDK status, the level, permissions or records it needs.
     */
    private val web by lazy { WebLayer() }
    private val service get() = ShadowHealthConnectClient.service
    /**
     * Taken once per test instance, so every date a test derives from it refers to the same day.
     */
    private val today = LocalDate.now()
    /**
     * The real level, kept so restoreSdk can put it back after a test has changed it with setSdk.
     */
    private val sdk = Build.VERSION.SDK_INT

    @Before
    fun resetService() = ShadowHealthConnectClient.reset()

    @After
    fun restoreSdk() = setSdk(sdk)

    /**
     * Overwrites the static field by reflection, so any code that reads SDK_INT afterwards sees
     * the given level.
     */
    private fun setSdk(level: Int) = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", level)
    private fun data(answer: JSONObject) = answer.getJSONObject("data")
    private fun code(answer: JSONObject) = answer.getJSONObject("error").getString("code")
    private fun status() = data(web.call("getStatus")).getString("status")
    /**
     * from and to go into the options as given, so a test can pass a LocalDate, a malformed string
     * or null to reach each date case.
     */
    private fun read(from: Any?, to: Any?) = web.call("readRange", JSObject().put("from", from).put("to", to))
    /**
     * single fails when the date is missing from data.days or appears twice, so each lookup also
     * checks that the day is listed exactly once.
     */
    private fun day(answer: JSONObject, date: LocalDate): JSONObject {
        val days = data(answer).getJSONArray("days")
        return (0 until days.length()).map { days.getJSONObject(it) }.single { it.getString("date") == date.toString() }
    }

    /**
     * Registers a handler for the action, and for the scheme when one is given, with the default
     * category that implicit intents need; the component name includes the action's hash and the
     * scheme so each pair gets its own activity.
     */
    private fun opens(action: String, scheme: String? = null) {
        val component = ComponentName("handler.app", "Handler${action.hashCode()}$scheme")
        val packages = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, IntentFilter(action).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            scheme?.let { addDataScheme(it) }
        })
    }

    /**
     * Takes the intent off Robolectric's queue, so a later call sees only activities started after
     * it.
     */
    private fun started(): Intent? = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun getStatus() {
        assertEquals("available", status())
    }

    @Test
    fun statusMapsEachSideOfApi34() {
        // With the provider needing an update, needs-update is expected whatever the level.
        service.sdkStatus = { HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED }
        assertEquals("needs-update", status())
        // For SDK_UNAVAILABLE the answer depends on the level: unsupported at API 34,
        // not-installed at 33.
        service.sdkStatus = { HealthConnectClient.SDK_UNAVAILABLE }
        setSdk(34)
        assertEquals("unsupported", status())
        setSdk(33)
        assertEquals("not-installed", status())
        // A status check that throws is expected to read as unsupported.
        service.sdkStatus = { throw IllegalStateException() }
        assertEquals("unsupported", status())
        // At level 25 getAccess is expected to reject outright with HC_UNSUPPORTED rather than
        // answer with a status.
        setSdk(25)
        assertEquals("HC_UNSUPPORTED", code(web.call("getAccess")))
    }

    @Test
    fun getAccess() {
        // One of the eight data permissions is enough for granted to be true but not for complete;
        // history is available by default in the service, yet not granted.
        grant(setOf(DATA.first()))
        val access = data(web.call("getAccess"))
        assertTrue(access.getBoolean("granted"))
        assertFalse(access.getBoolean("complete"))
        assertTrue(access.getBoolean("historyAvailable"))
        assertFalse(access.getBoolean("historyGranted"))
    }

    @Test
    fun notReadyRejectsNotAvailable() {
        service.sdkStatus = { HealthConnectClient.SDK_UNAVAILABLE }
        assertEquals("HC_NOT_AVAILABLE", code(web.call("getAccess")))
    }

    @Test
    fun askPermissions() {
        // consent gives back what the plugin asked for: exactly the eight data permissions and not
        // HISTORY, which is why historyGranted stays false.
        val id = web.post("askPermissions")
        assertEquals(DATA, web.consent().toSet())
        val access = data(web.answer(id)!!)
        assertTrue(access.getBoolean("complete"))
        assertFalse(access.getBoolean("historyGranted"))
    }

    @Test
    fun askHistory() {
        val id = web.post("askHistory")
        assertEquals(listOf(HISTORY), web.consent().toList())
        assertTrue(data(web.answer(id)!!).getBoolean("historyGranted"))

        // call waits for the answer without playing consent, so once the service reports history
        // unavailable, askHistory must answer without launching the consent screen.
        service.historyStatus = HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
        assertFalse(data(web.call("askHistory")).getBoolean("historyAvailable"))
    }

    @Test
    fun readRange() {
        grant(DATA + HISTORY)
        val d = today.minusDays(3)
        insert(
            steps("watch.app", at(d, "08:00"), at(d, "09:00"), 1000),
            steps("phone.app", at(d, "10:00"), at(d, "11:00"), 500),
            distance("watch.app", at(d, "18:00"), at(d, "18:30"), 1234.0),
            active("phone.app", at(d, "18:00"), at(d, "18:30"), 100.4),
            total("watch.app", at(d, "00:00"), at(d, "23:00"), 2000.6),
            heart("watch.app", at(d, "18:00"), at(d, "18:30"), 60, 90, 76),
            sleep("watch.app", at(d, "23:00"), at(d.plusDays(1), "07:00")),
            weight("phone.app", at(d, "07:00"), 72.34),
            exercise("watch.app", at(d, "18:00"), at(d, "18:30"), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING),
        )
        // The range covers d and the next day, because the sleep that starts at 23:00 on d ends on
        // the next day.
        val answer = read(d, d.plusDays(1))
        val first = day(answer, d)
        // 1000 steps from watch.app and 500 from phone.app are summed across origins.
        assertEquals(1500, first.getLong("steps"))
        // 1234 m is expected as 1.23 km, rounded to two decimals.
        assertEquals(1.23, first.getDouble("distanceKm"), 0.0)
        // Calories round to whole kilocalories: 100.4 gives 100 and 2000.6 gives 2001.
        assertEquals(100, first.getLong("activeKcal"))
        assertEquals(2001, first.getLong("totalKcal"))
        // The samples 60, 90 and 76 average 75.33, reported as 75, with 60 as the minimum and 90
        // as the maximum.
        assertEquals(listOf(75L, 60L, 90L), listOf("hrAvg", "hrMin", "hrMax").map { first.getLong(it) })
        assertEquals(72.3, first.getDouble("weightKg"), 0.0)
        // The 18:00 to 18:30 run is expected as 30 minutes, with kcal 100 matching the 100.4
        // active calories that phone.app wrote in that window and 1.23 km from the 1234 m distance
        // record.
        val run = first.getJSONArray("exercises").getJSONObject(0)
        assertEquals(listOf("running", 30L, 100L, 1.23),
            listOf(run.getString("type"), run.getLong("minutes"), run.getLong("kcal"), run.getDouble("distanceKm")))
        // The next day has only the sleep: 23:00 to 07:00 is 480 minutes, counted on the day it
        // ends; types without data leave their key out, while exercises stays an empty array.
        val second = day(answer, d.plusDays(1))
        assertEquals(480, second.getLong("sleepMin"))
        assertFalse(second.has("steps"))
        assertEquals(0, second.getJSONArray("exercises").length())
        // failed stays false when every query succeeded.
        assertFalse(data(answer).getBoolean("failed"))
    }

    @Test
    fun badDatesRejectAnd31DaysPass() {
        // Four rejections: a missing from, a date that does not exist, to before from, and a span
        // of 32 days counting both ends.
        for ((from, to) in listOf(null to today, "2026-02-30" to today, today to today.minusDays(1), today.minusDays(31) to today)) {
            assertEquals("HC_BAD_DATE", code(read(from, to)))
        }
        // 30 days back through today is 31 days counting both ends, which is expected to pass with
        // one entry per day.
        assertEquals(31, data(read(today.minusDays(30), today)).getJSONArray("days").length())
    }

    @Test
    fun withoutHistoryReadsStartThirtyDaysBack() {
        // Without HISTORY the old record is expected to be left out while today's is read.
        grant(DATA)
        val old = today.minusDays(30)
        insert(steps("watch.app", at(old, "12:00"), at(old, "13:00"), 700), steps("watch.app", at(today, "00:10"), at(today, "00:20"), 40))
        val clipped = read(old, today)
        // The day 30 back keeps its entry but carries only its date, since the 700 steps at 12:00
        // there are not read.
        assertEquals(listOf("date"), day(clipped, old).keys().asSequence().toList())
        assertEquals(40, day(clipped, today).getLong("steps"))
        grant(DATA + HISTORY)
        // Once HISTORY is granted as well, the same range brings back the 700 steps.
        assertEquals(700, day(read(old, today), old).getLong("steps"))
    }

    @Test
    fun sleepOverlapsMergeOnWakeDate() {
        grant(DATA)
        val d = today.minusDays(2)
        // The two sessions overlap from 05:00 to 06:00; merged they run 22:00 to 07:00, which is
        // 540 minutes rather than 480 plus 120, all credited to d, the day they end.
        insert(sleep("watch.app", at(d.minusDays(1), "22:00"), at(d, "06:00")), sleep("phone.app", at(d, "05:00"), at(d, "07:00")))
        val answer = read(d.minusDays(1), d)
        assertEquals(540, day(answer, d).getLong("sleepMin"))
        assertFalse(day(answer, d.minusDays(1)).has("sleepMin"))
    }

    @Test
    fun weightIsTheDaysLatestRounded() {
        grant(DATA)
        val d = today.minusDays(1)
        // The 20:00 reading is the later one even though it is inserted first and comes from
        // another origin, so 71.26 rounded to 71.3 is expected.
        insert(weight("phone.app", at(d, "20:00"), 71.26), weight("watch.app", at(d, "08:00"), 72.34))
        assertEquals(71.3, day(read(d, d), d).getDouble("weightKg"), 0.0)
    }

    @Test
    fun exerciseKcalFallsBackToTheSessionOriginsTotal() {
        grant(DATA)
        val d = today.minusDays(1)
        insert(
            exercise("watch.app", at(d, "10:00"), at(d, "11:00"), ExerciseSessionRecord.EXERCISE_TYPE_WALKING),
            total("watch.app", at(d, "10:00"), at(d, "11:00"), 250.4),
            total("phone.app", at(d, "10:00"), at(d, "11:00"), 999.0),
            exercise("phone.app", at(d, "16:00"), at(d, "17:00"), ExerciseSessionRecord.EXERCISE_TYPE_BIKING),
        )
        // The walk has no active calories, so its kcal is expected from the total calories of its
        // own origin in its window: watch.app's 250.4 gives 250, and phone.app's 999 is ignored;
        // the biking session gets no kcal, because phone.app wrote no total in its window.
        val sessions = day(read(d, d), d).getJSONArray("exercises")
        // Index 0 is the biking session, reported as cycling.
        assertEquals("cycling", sessions.getJSONObject(0).getString("type"))
        assertFalse(sessions.getJSONObject(0).has("kcal"))
        assertEquals(250, sessions.getJSONObject(1).getLong("kcal"))
    }

    @Test
    fun missingPermissionLeavesTypeOutAndFailedQuerySetsFailed() {
        val d = today.minusDays(1)
        insert(steps("watch.app", at(d, "09:00"), at(d, "10:00"), 300), weight("phone.app", at(d, "08:00"), 70.0),
            sleep("watch.app", at(d, "01:00"), at(d, "05:00")),
            exercise("watch.app", at(d, "09:00"), at(d, "10:00"), ExerciseSessionRecord.EXERCISE_TYPE_WALKING))
        // With only the steps permission, every other type is left out of the day, and this is not
        // counted as a failure.
        grant(setOf(DATA.first()))
        val unpermitted = read(d, d)
        assertEquals(listOf("date", "steps"), day(unpermitted, d).keys().asSequence().toList())
        assertFalse(data(unpermitted).getBoolean("failed"))

        grant(DATA)
        // This client throws only for sleep reads, so sleepMin drops out while weight is still
        // read, and failed turns true.
        ShadowHealthConnectClient.client = object : HealthConnectClient by service {
            override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>) =
                if (request.recordType == SleepSessionRecord::class) throw IllegalStateException() else service.readRecords(request)
        }
        val failed = read(d, d)
        assertFalse(day(failed, d).has("sleepMin"))
        assertEquals(70.0, day(failed, d).getDouble("weightKg"), 0.0)
        assertTrue(data(failed).getBoolean("failed"))
    }

    @Test
    fun securityExceptionRejectsNoPermission() {
        // Here the check of granted permissions itself throws SecurityException, and the whole
        // read is expected to reject with HC_NO_PERMISSION.
        ShadowHealthConnectClient.client = object : HealthConnectClient by service {
            override val permissionController = object : PermissionController by service.permissionController {
                override suspend fun getGrantedPermissions(): Set<String> = throw SecurityException()
            }
        }
        assertEquals("HC_NO_PERMISSION", code(read(today, today)))
    }

    @Test
    fun handleOnDestroyLeavesPendingReadUnresolved() {
        grant(DATA)
        // reading fires once the plugin is inside aggregateGroupByPeriod, destroyed lets that call
        // go on after the bridge is torn down, and ended confirms it has finished.
        val reading = CompletableDeferred<Unit>()
        val destroyed = CompletableDeferred<Unit>()
        val ended = CompletableDeferred<Unit>()
        ShadowHealthConnectClient.client = object : HealthConnectClient by service {
            override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest) = try {
                reading.complete(Unit)
                destroyed.await()
                service.aggregateGroupByPeriod(request)
            } finally {
                ended.complete(Unit)
            }
        }
        val id = web.post("readRange", JSObject().put("from", today.toString()).put("to", today.toString()))
        // The bridge is destroyed only after the read has started, so the read is still pending
        // when that happens.
        runBlocking { withTimeout(10_000) { reading.await() } }
        // What BridgeActivity.onDestroy does for its plugins, with the WebView still there to listen.
        web.activity.bridge.onDestroy()
        destroyed.complete(Unit)
        runBlocking { withTimeout(10_000) { ended.await() } }
        // Waits 2 s and expects no answer for the read to reach the WebView.
        assertNull(web.answer(id, 2000))
    }

    @Test
    fun openInstallPage() {
        // checkActivities(true) makes startActivity fail when no activity matches, so each target
        // must be registered through opens.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        opens(Intent.ACTION_VIEW, "market")
        opens(Intent.ACTION_VIEW, "https")
        assertTrue(web.call("openInstallPage").getBoolean("success"))
        // With both handlers registered, the market link is expected to be chosen.
        assertEquals("market", started()!!.data!!.scheme)
    }

    @Test
    fun openInstallPageFallsBackToTheWebLink() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals("HC_NO_UI", code(web.call("openInstallPage")))
        opens(Intent.ACTION_VIEW, "https")
        web.call("openInstallPage")
        // With no market handler, the https store page is opened instead.
        assertEquals("https://play.google.com/store/apps/details?id=com.google.android.apps.healthdata", started()!!.dataString)
    }

    @Test
    fun openSettings() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertEquals("HC_NO_UI", code(web.call("openSettings")))
        val actions = listOf("androidx.health.ACTION_HEALTH_CONNECT_SETTINGS", "android.health.connect.action.HEALTH_HOME_SETTINGS",
            "android.health.connect.action.MANAGE_HEALTH_PERMISSIONS")
        // Handlers are added from the last action to the first, and each new one is expected to
        // win over those already registered, so the order of the list is the order of preference.
        for (action in actions.reversed()) {
            opens(action)
            assertTrue(web.call("openSettings").getBoolean("success"))
            assertEquals(action, started()!!.action)
        }
    }
}
