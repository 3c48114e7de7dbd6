/*
 * Connects a Capacitor bridge to Health Connect. It reports SDK status and which read permissions
 * are granted, and builds consent intents for eight data types and for history access. readRange
 * checks an inclusive date range of at most 31 days and creates one JSObject per day. It fills
 * those objects from per-day aggregates, raw sleep and weight records, and exercise sessions with
 * per-session energy and distance totals. Every query goes through one Reader, so a failing query
 * only leaves its fields out and sets "failed" on the result. Without the history permission,
 * reads are clipped to roughly the last DEFAULT_DAYS days.
 */
package com.zalsavel.kondicka

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import java.time.DateTimeException
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.Period
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlin.math.roundToLong
import kotlin.reflect.KClass

// Health Connect bridge: permission state, consent intents and per-day summaries for a date range.
object HealthConnectImpl {
    /**
     * Caps Reader.all at 20 pages of 1000, so at most 20,000 records of one type are read; later
     * pages are not requested.
     */
    private const val MAX_PAGES = 20
    /**
     * Compared with the day count between start and end, so start plus 30 days passes (31 days
     * inclusive) and start plus 31 days is rejected.
     */
    private const val MAX_RANGE_DAYS = 31L
    /**
     * Sessions are counted newest first, so once this many have been counted, older sessions are
     * listed without kcal or distance.
     */
    private const val MAX_SESSION_TOTALS = 100
    /**
     * Without history access the readable window starts at now minus this many days plus five
     * minutes.
     */
    private const val DEFAULT_DAYS = 30L
    /**
     * Requested on its own through historyIntent and kept out of DATA_PERMISSIONS, so "complete"
     * in access never depends on it.
     */
    private const val HISTORY = "android.permission.health.READ_HEALTH_DATA_HISTORY"

    /**
     * SDK_AVAILABLE and SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED map directly to a string. Any
     * other status gives "unsupported" on API level 34 and above and "not-installed" below it.
     */
    fun status(context: Context): String {
        return when (HealthConnectClient.getSdkStatus(context)) {
            HealthConnectClient.SDK_AVAILABLE -> "available"
            HealthConnectClient.SDK_UNAVAILABLE_PROVIDER_UPDATE_REQUIRED -> "needs-update"
            else -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) "unsupported" else "not-installed"
        }
    }

    /**
     * Read-permission strings per record type, built on first use and compared against the granted
     * set with plain string membership.
     */
    private val STEPS by lazy { HealthPermission.getReadPermission(StepsRecord::class) }
    private val DISTANCE by lazy { HealthPermission.getReadPermission(DistanceRecord::class) }
    private val ACTIVE by lazy { HealthPermission.getReadPermission(ActiveCaloriesBurnedRecord::class) }
    private val TOTAL by lazy { HealthPermission.getReadPermission(TotalCaloriesBurnedRecord::class) }
    private val EXERCISE by lazy { HealthPermission.getReadPermission(ExerciseSessionRecord::class) }
    private val SLEEP by lazy { HealthPermission.getReadPermission(SleepSessionRecord::class) }
    private val HEART by lazy { HealthPermission.getReadPermission(HeartRateRecord::class) }
    private val WEIGHT by lazy { HealthPermission.getReadPermission(WeightRecord::class) }

    /**
     * The eight permissions that permissionIntent requests together; access measures partial and
     * full consent against this set.
     */
    private val DATA_PERMISSIONS by lazy { setOf(STEPS, DISTANCE, ACTIVE, TOTAL, EXERCISE, SLEEP, HEART, WEIGHT) }

    private fun client(context: Context) = HealthConnectClient.getOrCreate(context)

    /**
     * Any exception from the feature check counts as unavailable, so access and historyIntent get
     * false instead of an error.
     */
    private fun historyAvailable(c: HealthConnectClient): Boolean = try {
        c.features.getFeatureStatus(HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY) ==
            HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    } catch (_: Exception) {
        false
    }

    /**
     * "granted" is true if at least one of the eight is held and "complete" only if all are; with
     * only steps granted, that gives true and false. "historyGranted" also needs the feature to be
     * available.
     */
    suspend fun access(context: Context): JSObject {
        val c = client(context)
        val granted = c.permissionController.getGrantedPermissions()
        val available = historyAvailable(c)
        return JSObject()
            .put("granted", granted.any { it in DATA_PERMISSIONS })
            .put("complete", granted.containsAll(DATA_PERMISSIONS))
            .put("historyAvailable", available)
            .put("historyGranted", available && HISTORY in granted)
    }

    /**
     * Builds the consent Intent from the Health Connect permission contract; launching it and
     * reading the result are left to the caller.
     */
    private fun intent(context: Context, permissions: Set<String>): Intent =
        PermissionController.createRequestPermissionResultContract().createIntent(context, permissions)

    fun permissionIntent(context: Context): Intent = intent(context, DATA_PERMISSIONS)

    /**
     * Returns null when the history feature is unavailable, so callers must handle having no
     * intent to launch.
     */
    fun historyIntent(context: Context): Intent? =
        if (historyAvailable(client(context))) intent(context, setOf(HISTORY)) else null

    /**
     * Thrown for a missing or malformed date, a reversed range or a range longer than
     * MAX_RANGE_DAYS.
     */
    class BadDate : Exception()

    // Failed reads are recorded as a flag instead of being thrown; cancellation still propagates.
    private class Reader(val c: HealthConnectClient) {
        /**
         * Shared by every call on one Reader; readRange reports it once as "failed" on the final
         * result.
         */
        var failed = false

        /**
         * Returns null both on failure and when the block itself yields null; callers treat null
         * as "skip this field".
         */
        suspend fun <T> attempt(block: suspend () -> T): T? = try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failed = true
            null
        }

        // Reads all pages of one record type, at most MAX_PAGES pages of 1000 records.
        suspend fun <T : Record> all(type: KClass<T>, filter: TimeRangeFilter): List<T>? {
            // The whole paging loop runs inside one attempt, so a failure on any page discards the
            // pages already read and returns null.
            return attempt {
            val records = mutableListOf<T>()
            var token: String? = null
            var pages = 0
            do {
                val response = c.readRecords(ReadRecordsRequest(type, filter, pageSize = 1000, pageToken = token))
                records += response.records
                // The loop ends on a null or empty token. pages is pre-incremented after each
                // read, so the loop stops after exactly MAX_PAGES reads.
                token = response.pageToken
            } while (!token.isNullOrEmpty() && ++pages < MAX_PAGES)
            records
            }
        }
    }

    /**
     * Takes ISO yyyy-MM-dd input. Both null and a parse error, which is a DateTimeException,
     * become BadDate.
     */
    private fun parse(s: String?): LocalDate = try {
        LocalDate.parse(s ?: throw BadDate())
    } catch (_: DateTimeException) {
        throw BadDate()
    }

    suspend fun readRange(context: Context, from: String?, to: String?): JSObject {
        val start = parse(from)
        val end = parse(to)
        if (end.isBefore(start)) throw BadDate()
        if (ChronoUnit.DAYS.between(start, end) >= MAX_RANGE_DAYS) throw BadDate()

        val c = client(context)
        val reader = Reader(c)
        val currentPermissions = c.permissionController.getGrantedPermissions()
        val zone = ZoneId.systemDefault()
        // Bez oprávnění k historii lze číst jen posledních DEFAULT_DAYS dní.
        val limit = if (HISTORY in currentPermissions) null else LocalDateTime.now().minusDays(DEFAULT_DAYS).plusMinutes(5)
        // The later of range-start midnight and the history limit; with the history permission it
        // is always range-start midnight.
        val effectiveStart = limit?.takeIf { start.atStartOfDay().isBefore(it) } ?: start.atStartOfDay()

        val days = LinkedHashMap<LocalDate, JSObject>()
        var d = start
        // Every day in the range gets an entry, even with no data, in chronological order. Later
        // fills look up by date and ignore dates outside this map.
        while (!d.isAfter(end)) { days[d] = JSObject().put("date", d.toString()); d = d.plusDays(1) }

        val endExclusive = end.plusDays(1).atStartOfDay()
        // When the whole range lies before the history limit, the days are returned with only
        // their dates and failed=false, and no query runs.
        if (!effectiveStart.isBefore(endExclusive)) return result(days, false)

        // Denní agregace začínají o půlnoci, aby se žádný den nezapočítal jen zčásti.
        val dailyStart = if (effectiveStart.toLocalTime() == LocalTime.MIDNIGHT) effectiveStart else
            effectiveStart.toLocalDate().plusDays(1).atStartOfDay()

        // Each metric is queried only when its permission is held. A missing permission leaves the
        // field absent without setting failed.
        if (STEPS in currentPermissions) {
        daily(dailyStart, endExclusive, reader, days, setOf(StepsRecord.COUNT_TOTAL)) { o, r ->
                r[StepsRecord.COUNT_TOTAL]?.let { o.put("steps", it) }
            }
        }

        if (DISTANCE in currentPermissions) {
            // Rounded to two decimals: 5.678 km becomes 567.8, then 568, then 5.68.
            daily(dailyStart, endExclusive, reader, days, setOf(DistanceRecord.DISTANCE_TOTAL)) { o, r ->
                r[DistanceRecord.DISTANCE_TOTAL]?.let { o.put("distanceKm", (it.inKilometers * 100).roundToLong() / 100.0) }
            }
        }
        if (ACTIVE in currentPermissions) {
            // Energy values are rounded to whole kilocalories.
            daily(dailyStart, endExclusive, reader, days, setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)) { o, r ->
                r[ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL]?.let { o.put("activeKcal", it.inKilocalories.roundToLong()) }
            }
        }
        if (TOTAL in currentPermissions) {
            daily(dailyStart, endExclusive, reader, days, setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL)) { o, r ->
                r[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.let { o.put("totalKcal", it.inKilocalories.roundToLong()) }
            }
        }
        if (HEART in currentPermissions) {
            // Average, minimum and maximum arrive in one grouped request, and each is stored only
            // if present in the bucket.
            daily(dailyStart, endExclusive, reader, days,
                setOf(HeartRateRecord.BPM_AVG, HeartRateRecord.BPM_MIN, HeartRateRecord.BPM_MAX)) { o, r ->
                r[HeartRateRecord.BPM_AVG]?.let { o.put("hrAvg", it) }
                r[HeartRateRecord.BPM_MIN]?.let { o.put("hrMin", it) }
                r[HeartRateRecord.BPM_MAX]?.let { o.put("hrMax", it) }
            }
        }

        // Local times become instants in the system zone. This filter starts at the clipped start
        // and is shared by the weight and exercise reads.
        val timeFilter = TimeRangeFilter.between(instantOf(zone, effectiveStart), instantOf(zone, endExclusive))

        if (SLEEP in currentPermissions) {
            // Noc na začátku rozsahu často začíná předchozí den, proto dotaz začíná o 12 hodin dříve.
            val sleepQueryStart = start.atStartOfDay().minusHours(12)
            // The 12-hour lookback is clamped to the history limit, so the query never starts
            // before the readable window.
            val sleepFilter = TimeRangeFilter.between(
                instantOf(zone, clamp(limit, sleepQueryStart)),
                instantOf(zone, endExclusive),
            )
            // Wake dates outside the range find no entry in days and are dropped, for example a
            // night that ended the day before start.
            reader.all(SleepSessionRecord::class, sleepFilter)?.let { sessions ->
                // Minuty spánku se sčítají podle data probuzení; překryvy relací se nepočítají dvakrát.
                val sessionsByWakeDate = LinkedHashMap<LocalDate, MutableList<SleepSessionRecord>>()
                for (s in sessions) sessionsByWakeDate.getOrPut(dateOf(zone, s.endTime)) { mutableListOf() }.add(s)
                for ((date, daySessions) in sessionsByWakeDate) {
                    // Instant.MIN lets the first session of each day count in full.
                    var lastEnd = Instant.MIN
                    var minutes = 0L
                    for (s in daySessions.sortedBy { it.startTime }) {
                        // Sessions from 22:00 to 06:00 and from 05:00 to 07:00 give 480 plus 60 =
                        // 540 minutes. A session that ends inside an earlier one adds nothing.
                        val from = maxOf(s.startTime, lastEnd)
                        if (s.endTime.isAfter(from)) {
                            // toMinutes truncates each session's seconds separately.
                            minutes += Duration.between(from, s.endTime).toMinutes()
                            lastEnd = s.endTime
                        }
                    }
                    // A day whose merged minutes come to zero gets no "sleepMin" key.
                    if (minutes > 0) days[date]?.put("sleepMin", minutes)
                }
            }
        }


        if (WEIGHT in currentPermissions) {
            // Sorted by time ascending so later puts overwrite earlier ones; each day keeps its
            // latest weight, rounded to 0.1 kg.
            reader.all(WeightRecord::class, timeFilter)?.let { weights ->
                for (w in weights.sortedBy { it.time }) days[dateOf(zone, w.time)]?.put("weightKg", (w.weight.inKilograms * 10).roundToLong() / 10.0)
            }
        }

        // Without the exercise permission, or when its read fails, no day gets an "exercises" key.
        if (EXERCISE !in currentPermissions) return result(days, reader.failed)
        val exercises = reader.all(ExerciseSessionRecord::class, timeFilter) ?: return result(days, reader.failed)
        // Prefilled with an empty array per day, so days without sessions still receive
        // "exercises": [].
        val exercisesByDate = LinkedHashMap<LocalDate, JSArray>()
        for (k in days.keys) exercisesByDate[k] = JSArray()
        // Souhrny energie a vzdálenosti se dotazují nejvýš pro MAX_SESSION_TOTALS relací.
        var sessionTotalsAttempted = 0
        // Newest first, so each day's array lists sessions newest first and the limited totals go
        // to the most recent sessions.
        for (e in exercises.sortedByDescending { it.startTime }) {
            // Sessions whose start date has no day entry are skipped, for example one starting
            // before range-start midnight.
            val arr = exercisesByDate[dateOf(zone, e.startTime)] ?: continue
            // Duration is clamped at zero, so a session with its end before its start reports 0
            // minutes.
            val item = JSObject().put("id", e.metadata.id)
                .put("type", exerciseType(e.exerciseType))
                .put("minutes", Duration.between(e.startTime, e.endTime).toMinutes().coerceAtLeast(0))
                .put("start", e.startTime.toEpochMilli())
                .put("end", e.endTime.toEpochMilli())
            // Aktivní energie má přednost; celková energie ze zdroje relace je jen náhrada.
            val canAggregate = sessionTotalsAttempted++ < MAX_SESSION_TOTALS &&
                e.endTime.isAfter(e.startTime)
            // The counter increments before the duration check, so zero-length sessions also use
            // up one of the MAX_SESSION_TOTALS slots.
            if (canAggregate) {
                // Uses the session's own instants, so no zone conversion applies.
                val sessionFilter = TimeRangeFilter.between(e.startTime, e.endTime)
                if (ACTIVE in currentPermissions) {
                    reader.attempt {
                        // Active calories are aggregated across all data origins, not only the
                        // session's source.
                        c.aggregate(AggregateRequest(setOf(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL), sessionFilter))
                    }?.get(ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL)?.let {
                        item.put("kcal", it.inKilocalories.roundToLong())
                    }
                }
                // The total-energy fallback runs only when active calories gave nothing, and it is
                // limited to the session's data origin.
                if (!item.has("kcal") && TOTAL in currentPermissions) {
                    val response = reader.attempt {
                        c.aggregate(AggregateRequest(
                            setOf(TotalCaloriesBurnedRecord.ENERGY_TOTAL),
                            sessionFilter,
                            setOf(e.metadata.dataOrigin),
                        ))
                    }
                    // Výsledek bez datových zdrojů neobsahuje žádná data.
                    if (response?.dataOrigins?.isNotEmpty() == true) {
                        response[TotalCaloriesBurnedRecord.ENERGY_TOTAL]?.let {
                            item.put("kcal", it.inKilocalories.roundToLong())
                        }
                    }
                }
                // Distance is limited to the session's data origin and rounded to two decimals, as
                // in the daily totals.
                if (DISTANCE in currentPermissions) {
                    reader.attempt {
                        c.aggregate(AggregateRequest(
                            setOf(DistanceRecord.DISTANCE_TOTAL),
                            sessionFilter,
                            setOf(e.metadata.dataOrigin),
                        ))
                    }?.get(DistanceRecord.DISTANCE_TOTAL)?.let {
                        item.put("distanceKm", (it.inKilometers * 100).roundToLong() / 100.0)
                    }
                }
            }
            arr.put(item)
        }
        // Days before the history limit get no "exercises" key at all. With no limit,
        // LocalDateTime.MIN lets every day through. The !! holds because exercisesByDate was keyed
        // from days.
        for ((date, arr) in exercisesByDate) if (!date.atStartOfDay().isBefore(limit ?: LocalDateTime.MIN)) days[date]!!.put("exercises", arr)
        return result(days, reader.failed)
    }

    /**
     * Returns the later of limit and candidate; a null limit passes the candidate through
     * unchanged.
     */
    private fun clamp(limit: LocalDateTime?, candidate: LocalDateTime): LocalDateTime =
        if (limit != null && candidate.isBefore(limit)) limit else candidate

    /**
     * The filter uses local date-times, so bucket start times are local and toLocalDate matches
     * the day keys directly.
     */
    private suspend fun daily(start: LocalDateTime, end: LocalDateTime, reader: Reader, days: Map<LocalDate, JSObject>,
                              metrics: Set<AggregateMetric<*>>, fill: (JSObject, AggregationResult) -> Unit) {
        // Returns without querying when the clipped start has moved to endExclusive, for example
        // when the only day in the range lies partly before the limit.
        if (metrics.isEmpty() || !start.isBefore(end)) return
        // Jeden dotaz na celý rozsah, rozdělený po dnech.
        val response = reader.attempt {
            reader.c.aggregateGroupByPeriod(
                AggregateGroupByPeriodRequest(metrics, TimeRangeFilter.between(start, end), Period.ofDays(1)),
            )
        } ?: return
        for (bucket in response) {
            // Den bez datových zdrojů nemá žádná data.
            if (bucket.result.dataOrigins.isEmpty()) continue
            // Buckets for dates missing from days are ignored.
            days[bucket.startTime.toLocalDate()]?.let { fill(it, bucket.result) }
        }
    }

    /**
     * Both conversions use the zone that readRange captured once, so every date in one result
     * follows the same zone.
     */
    private fun dateOf(zone: ZoneId, instant: Instant): LocalDate = instant.atZone(zone).toLocalDate()
    private fun instantOf(zone: ZoneId, value: LocalDateTime): Instant = value.atZone(zone).toInstant()

    /**
     * The days are emitted in map insertion order, which is chronological.
     */
    private fun result(days: Map<LocalDate, JSObject>, failed: Boolean): JSObject =
        JSObject().put("days", JSArray().apply { days.values.forEach { put(it) } }).put("failed", failed)

    // Převádí kódy typů cvičení z Health Connect na názvy aktivit aplikace.
    private fun exerciseType(t: Int) = when (t) {
        // Any code not listed becomes "other"; some app names cover two codes.
        ExerciseSessionRecord.EXERCISE_TYPE_BADMINTON -> "badminton"
        ExerciseSessionRecord.EXERCISE_TYPE_BASKETBALL -> "basketball"
        ExerciseSessionRecord.EXERCISE_TYPE_DANCING -> "dancing"
        ExerciseSessionRecord.EXERCISE_TYPE_ROCK_CLIMBING -> "climbing"
        ExerciseSessionRecord.EXERCISE_TYPE_SOCCER -> "football"
        ExerciseSessionRecord.EXERCISE_TYPE_TENNIS -> "tennis"
        ExerciseSessionRecord.EXERCISE_TYPE_YOGA -> "yoga"
        ExerciseSessionRecord.EXERCISE_TYPE_WALKING -> "walking"
        ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, ExerciseSessionRecord.EXERCISE_TYPE_RUNNING_TREADMILL -> "running"
        ExerciseSessionRecord.EXERCISE_TYPE_BIKING, ExerciseSessionRecord.EXERCISE_TYPE_BIKING_STATIONARY -> "cycling"
        ExerciseSessionRecord.EXERCISE_TYPE_SKATING, ExerciseSessionRecord.EXERCISE_TYPE_ICE_SKATING -> "skating"
        ExerciseSessionRecord.EXERCISE_TYPE_SKIING -> "skiing"
        ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_OPEN_WATER, ExerciseSessionRecord.EXERCISE_TYPE_SWIMMING_POOL -> "swimming"
        ExerciseSessionRecord.EXERCISE_TYPE_VOLLEYBALL -> "volleyball"
        ExerciseSessionRecord.EXERCISE_TYPE_HIKING -> "hiking"
        ExerciseSessionRecord.EXERCISE_TYPE_ICE_HOCKEY -> "hockey"
        ExerciseSessionRecord.EXERCISE_TYPE_STRENGTH_TRAINING, ExerciseSessionRecord.EXERCISE_TYPE_WEIGHTLIFTING -> "strength"
        else -> "other"
    }
}
