/*
 * Stand-in for the Health Connect service, which cannot be had here: an in-memory
 * HealthConnectClient. Records, time filters and paging are handed on to connect-testing's
 * FakeHealthConnectClient; this class keeps each record's own data origin, refuses reads of types
 * whose read permission is not granted with SecurityException, as the service does, answers the
 * history feature and the SDK status as set, and computes aggregates from the stored records.
 */
package stubs

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.aggregate.AggregateMetric
import androidx.health.connect.client.aggregate.AggregationResult
import androidx.health.connect.client.aggregate.AggregationResultGroupedByPeriod
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.ActiveCaloriesBurnedRecord
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.IntervalRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.AggregateGroupByPeriodRequest
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.response.InsertRecordsResponse
import androidx.health.connect.client.response.ReadRecordsResponse
import androidx.health.connect.client.testing.AggregationResult
import androidx.health.connect.client.testing.FakeHealthConnectClient
import androidx.health.connect.client.testing.FakePermissionController
import androidx.health.connect.client.time.TimeRangeFilter
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import kotlin.math.roundToLong
import kotlin.reflect.KClass

class HealthConnectStandIn private constructor(
    private val store: FakeHealthConnectClient,
    override val permissionController: FakePermissionController,
) : HealthConnectClient by store {
    constructor() : this(FakePermissionController(grantAll = false))
    private constructor(permissions: FakePermissionController) :
        this(FakeHealthConnectClient(permissionController = permissions), permissions)

    /** What HealthConnectClient.getSdkStatus answers; it may also throw. */
    var sdkStatus: () -> Int = { HealthConnectClient.SDK_AVAILABLE }
    var historyStatus = HealthConnectFeatures.FEATURE_STATUS_AVAILABLE

    override val features = object : HealthConnectFeatures {
        override fun getFeatureStatus(feature: Int) =
            if (feature == HealthConnectFeatures.FEATURE_READ_HEALTH_DATA_HISTORY) historyStatus
            else HealthConnectFeatures.FEATURE_STATUS_UNAVAILABLE
    }

    /** Each record keeps the data origin in its metadata, as if that app had written it. */
    override suspend fun insertRecords(records: List<Record>): InsertRecordsResponse {
        val ids = mutableListOf<String>()
        for ((origin, group) in records.groupBy { it.metadata.dataOrigin.packageName }) {
            store.setPackageName(origin)
            ids += store.insertRecords(group).recordIdsList
        }
        return InsertRecordsResponse(ids)
    }

    override suspend fun <T : Record> readRecords(request: ReadRecordsRequest<T>): ReadRecordsResponse<T> {
        checkPermission(request.recordType)
        return store.readRecords(request)
    }

    override suspend fun aggregate(request: AggregateRequest): AggregationResult =
        compute(request.metrics, request.timeRangeFilter, request.dataOriginFilter)

    /** One bucket per period from the local start to the local end, empty buckets included. */
    override suspend fun aggregateGroupByPeriod(request: AggregateGroupByPeriodRequest): List<AggregationResultGroupedByPeriod> {
        val buckets = mutableListOf<AggregationResultGroupedByPeriod>()
        val end = request.timeRangeFilter.localEndTime!!
        var start = request.timeRangeFilter.localStartTime!!
        while (start.isBefore(end)) {
            val next = minOf(start.plus(request.timeRangeSlicer), end)
            val result = compute(request.metrics, TimeRangeFilter.between(start, next), request.dataOriginFilter)
            buckets += AggregationResultGroupedByPeriod(result, start, next)
            start = next
        }
        return buckets
    }

    private suspend fun checkPermission(type: KClass<out Record>) {
        if (HealthPermission.getReadPermission(type) !in permissionController.getGrantedPermissions()) {
            throw SecurityException("Caller doesn't have permission to read ${type.simpleName}")
        }
    }

    /**
     * Every metric from the records that overlap the window, interval values prorated to the part
     * inside it, as the service does; the origins are those whose records gave a value.
     */
    @Suppress("UNCHECKED_CAST")
    private suspend fun compute(metrics: Set<AggregateMetric<*>>, filter: TimeRangeFilter, origins: Set<DataOrigin>): AggregationResult {
        val values = mutableMapOf<AggregateMetric<Any>, Any>()
        val contributed = mutableSetOf<DataOrigin>()
        for (metric in metrics) {
            val measure = MEASURES.getValue(metric) as Measure<IntervalRecord>
            checkPermission(measure.type)
            val parts = readAll(measure.type, origins).associateWith { record ->
                val offset = record.startZoneOffset ?: ZoneOffset.UTC
                measure.values(record, filter.startTime ?: filter.localStartTime!!.toInstant(offset),
                    filter.endTime ?: filter.localEndTime!!.toInstant(offset))
            }.filterValues { it.isNotEmpty() }
            if (parts.isEmpty()) continue
            values[metric as AggregateMetric<Any>] = measure.total(parts.values.flatten())
            contributed += parts.keys.map { it.metadata.dataOrigin }
        }
        return AggregationResult(contributed, values)
    }

    /** Every stored record of the type from the origins, all pages. */
    private suspend fun <T : Record> readAll(type: KClass<T>, origins: Set<DataOrigin>): List<T> {
        val records = mutableListOf<T>()
        var token: String? = null
        do {
            val response = store.readRecords(ReadRecordsRequest(type, TimeRangeFilter(), origins, pageToken = token))
            records += response.records
            token = response.pageToken
        } while (token != null)
        return records
    }

    /** The values that a record gives inside the window from one instant to another, and how they add up. */
    private class Measure<R : IntervalRecord>(
        val type: KClass<R>,
        val values: (R, Instant, Instant) -> List<Double>,
        val total: (List<Double>) -> Any,
    )

    private companion object {
        fun <R : IntervalRecord> prorated(value: (R) -> Double): (R, Instant, Instant) -> List<Double> = { record, from, to ->
            val inside = Duration.between(maxOf(record.startTime, from), minOf(record.endTime, to)).toMillis()
            if (inside <= 0) emptyList() else listOf(value(record) * inside / Duration.between(record.startTime, record.endTime).toMillis())
        }

        val heartRate: (HeartRateRecord, Instant, Instant) -> List<Double> = { record, from, to ->
            record.samples.filter { !it.time.isBefore(from) && it.time.isBefore(to) }.map { it.beatsPerMinute.toDouble() }
        }

        val MEASURES: Map<AggregateMetric<*>, Measure<*>> = mapOf(
            StepsRecord.COUNT_TOTAL to Measure(StepsRecord::class, prorated { it.count.toDouble() }) { it.sum().roundToLong() },
            DistanceRecord.DISTANCE_TOTAL to Measure(DistanceRecord::class, prorated { it.distance.inMeters }) { Length.meters(it.sum()) },
            ActiveCaloriesBurnedRecord.ACTIVE_CALORIES_TOTAL to
                Measure(ActiveCaloriesBurnedRecord::class, prorated { it.energy.inKilocalories }) { Energy.kilocalories(it.sum()) },
            TotalCaloriesBurnedRecord.ENERGY_TOTAL to
                Measure(TotalCaloriesBurnedRecord::class, prorated { it.energy.inKilocalories }) { Energy.kilocalories(it.sum()) },
            HeartRateRecord.BPM_AVG to Measure(HeartRateRecord::class, heartRate) { it.average().roundToLong() },
            HeartRateRecord.BPM_MIN to Measure(HeartRateRecord::class, heartRate) { it.min().roundToLong() },
            HeartRateRecord.BPM_MAX to Measure(HeartRateRecord::class, heartRate) { it.max().roundToLong() },
        )
    }
}
