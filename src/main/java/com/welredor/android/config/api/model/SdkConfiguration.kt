/*
 * Holds the workspace's remote settings as one immutable value. Each property reads from the
 * snake_case JSON key named in its @Json annotation. Properties named in seconds hold seconds,
 * while embedInterval, watchInterval and metricFlushDelay carry no unit in this code. The version
 * lists and maps default to empty, and classificationModels defaults to a disabled model with no
 * debounce.
 */
package com.welredor.android.config.api.model

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * The workspace's remote configuration. Every field has a default, so a configuration that leaves
 * fields out still reads.
 */
data class SdkConfiguration(
    @Json(name = "storage_key") val storageKey: String = "welredor",
    @Json(name = "limit_events_enabled") val limitEventsEnabled: Boolean = false,
    @Json(name = "events_limit") val eventsLimit: Int = 1000,
    @Json(name = "events_batch_size") val eventsBatchSize: Int = 100,
    @Json(name = "events_file_max_count") val eventsFileMaxCount: Int = 50,
    @Json(name = "events_cache_size_limit") val eventsCacheSizeLimit: Int = 1000,
    @Json(name = "publish_interval_seconds") val publishIntervalSeconds: Long = 10,
    @Json(name = "session_timeout_in_seconds") val sessionTimeoutInSeconds: Int = 1800,
    @Json(name = "embed_interval") val embedInterval: Long = 60,
    @Json(name = "watch_interval") val watchInterval: Int = 5,
    @Json(name = "allowed_aliases") val allowedAliases: List<String> = emptyList(),
    @Json(name = "geo_isp_timeout_seconds") val geoIspTimeoutSeconds: Int = 5,
    @Json(name = "watson_timeout_seconds") val watsonTimeoutSeconds: Int = 5,
    @Json(name = "script_update_interval_seconds") val scriptUpdateIntervalSeconds: Long = 3600,
    @Json(name = "metric_batch_size_limit") val metricBatchSizeLimit: Int = 100,
    @Json(name = "metric_flush_delay") val metricFlushDelay: Long = 30,
    @Json(name = "metric_chance") val metricChance: Int = 0,
    @Json(name = "metric_cache_size_limit") val metricCacheSizeLimit: Int = 1000,
    @Json(name = "error_quota_period_in_seconds") val errorQuotaPeriodInSeconds: Long = 3600,
    @Json(name = "error_quota_limit") val errorQuotaLimit: Int = 10,
    @Json(name = "trim_memory_levels") val trimMemoryLevels: List<Int> = emptyList(),
    @Json(name = "auto_start") val autoStart: Boolean = false,
    @Json(name = "disabled_os_versions") val disabledOsVersions: Map<String, List<String>> = emptyMap(),
    @Json(name = "disabled_sdk_versions") val disabledSdkVersions: List<String> = emptyList(),
    @Json(name = "disabled_app_versions") val disabledAppVersions: Map<String, List<String>> = emptyMap(),
    @Json(name = "classification_models") val classificationModels: ClassificationModels = ClassificationModels(),
) {
    // ClassificationModels has no @Json names, so its JSON keys are the property names isEnabled
    // and debounceMs themselves. @JsonClass has Moshi generate its adapter at build time.
    @JsonClass(generateAdapter = true)
    data class ClassificationModels(
        val isEnabled: Boolean = false,
        val debounceMs: Long = 0,
    )
}
