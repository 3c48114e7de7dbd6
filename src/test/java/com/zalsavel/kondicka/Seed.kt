/*
 * Records and permissions that the tests and the example put into the Health Connect stand-in,
 * at local times of the system zone, each written by the named data origin.
 */
package com.zalsavel.kondicka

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
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import stubs.ShadowHealthConnectClient

/**
 * Each helper writes into ShadowHealthConnectClient.service, so the records and permissions go to
 * the same service the plugin reads from.
 */
object Seed {
    /**
     * Kept out of DATA, so tests can grant data access with or without history.
     */
    const val HISTORY = "android.permission.health.READ_HEALTH_DATA_HISTORY"
    /**
     * The read permissions of the eight record types; toSet keeps the list's order, so
     * DATA.first() is the steps permission.
     */
    val DATA = listOf(StepsRecord::class, DistanceRecord::class, ActiveCaloriesBurnedRecord::class,
        TotalCaloriesBurnedRecord::class, ExerciseSessionRecord::class, SleepSessionRecord::class,
        HeartRateRecord::class, WeightRecord::class).map { HealthPermission.getReadPermission(it) }.toSet()

    fun grant(permissions: Set<String>) = ShadowHealthConnectClient.service.permissionController.grantPermissions(permissions)

    /**
     * runBlocking is needed because insertRecords is suspend; the service stores each record under
     * the origin named in its metadata.
     */
    fun insert(vararg records: Record) {
        runBlocking { ShadowHealthConnectClient.service.insertRecords(records.toList()) }
    }

    /** The instant of a local time, "HH:mm", on the day. */
    fun at(day: LocalDate, time: String): Instant = day.atTime(LocalTime.parse(time)).atZone(ZoneId.systemDefault()).toInstant()

    /**
     * The offset is taken at each instant, so a record on either side of a DST change gets the
     * offset of its own time.
     */
    private fun offset(instant: Instant) = ZoneId.systemDefault().rules.getOffset(instant)
    /**
     * The origin set here is what insertRecords uses to store the record under that package, and
     * what per-origin lookups later match.
     */
    private fun by(origin: String) = Metadata(Metadata.RECORDING_METHOD_MANUAL_ENTRY, dataOrigin = DataOrigin(origin))

    fun steps(origin: String, start: Instant, end: Instant, count: Long) =
        StepsRecord(start, offset(start), end, offset(end), count, by(origin))

    fun distance(origin: String, start: Instant, end: Instant, meters: Double) =
        DistanceRecord(start, offset(start), end, offset(end), Length.meters(meters), by(origin))

    fun active(origin: String, start: Instant, end: Instant, kcal: Double) =
        ActiveCaloriesBurnedRecord(start, offset(start), end, offset(end), Energy.kilocalories(kcal), by(origin))

    fun total(origin: String, start: Instant, end: Instant, kcal: Double) =
        TotalCaloriesBurnedRecord(start, offset(start), end, offset(end), Energy.kilocalories(kcal), by(origin))

    /**
     * Samples are placed one second apart from the start, in the order given, so three values fall
     * at start, start+1 s and start+2 s, all inside a window of minutes.
     */
    fun heart(origin: String, start: Instant, end: Instant, vararg bpm: Long) = HeartRateRecord(start, offset(start), end, offset(end),
        bpm.mapIndexed { i, value -> HeartRateRecord.Sample(start.plusSeconds(i.toLong()), value) }, by(origin))

    fun sleep(origin: String, start: Instant, end: Instant) =
        SleepSessionRecord(start, offset(start), end, offset(end), by(origin))

    fun weight(origin: String, time: Instant, kg: Double) = WeightRecord(time, offset(time), Mass.kilograms(kg), by(origin))

    /**
     * Sessions carry no route.
     */
    fun exercise(origin: String, start: Instant, end: Instant, type: Int) =
        ExerciseSessionRecord(start, offset(start), end, offset(end), by(origin), type, exerciseRoute = null)
}
