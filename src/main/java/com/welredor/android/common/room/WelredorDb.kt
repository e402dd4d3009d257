/*
 * Declares the Room database over six entity tables and builds its schema migrations from one
 * shared map of CREATE statements. TABLES keys each statement by table name. The migration helpers
 * pick statements from it by name, and WelredorDb_Impl reads the same map to create, drop,
 * validate, clear and track tables, so each table's schema is written in one place. Each
 * migrationN() gives the step from version N+1 to N+2.
 */
package com.welredor.android.common.room

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import app.events.dao.EventStore
import app.metrics.MetricsRecorder
import app.model.Metric
import app.model.MetricContext
import app.usage.TpdUsageDao
import converters.DateConverter
import converters.MapConverter
import converters.StringListConverter
import db.AliasDao
import db.ErrorDao
import model.AliasEntity
import model.ErrorRecord
import model.EventEntity
import model.TpdUsage

/**
 * The SDK's database. Version 1 is dropped on upgrade; each migration from 2 on adds the table of
 * one feature: aliases, third-party data usage, errors, then metrics.
 */
@Database(
    entities = [EventEntity::class, AliasEntity::class, TpdUsage::class, ErrorRecord::class, MetricContext::class, Metric::class],
    version = 6,
)
/**
 * These converters apply to every entity and DAO of this database, covering the Date, property map
 * and string list columns.
 */
@TypeConverters(DateConverter::class, MapConverter::class, StringListConverter::class)
abstract class WelredorDb : RoomDatabase() {
    /**
     * Each DAO getter is implemented in WelredorDb_Impl, which builds the DAO on first call and
     * returns that same instance afterwards.
     */
    abstract fun eventDao(): EventStore

    abstract fun aliasDao(): AliasDao

    abstract fun tpdUsageDao(): TpdUsageDao

    abstract fun errorDao(): ErrorDao

    abstract fun metricDao(): MetricsRecorder

    companion object {
        /** Each table's CREATE statement, in the order the versions added them. */
        @JvmField
        val TABLES: Map<String, String> = linkedMapOf(
            "events" to "CREATE TABLE IF NOT EXISTS `events` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` TEXT, `name` TEXT NOT NULL, `time` INTEGER NOT NULL, `sessionId` TEXT, `visitId` TEXT, `segments` TEXT NOT NULL, `properties` TEXT NOT NULL, `welredorId` TEXT NOT NULL)",
            "aliases" to "CREATE TABLE IF NOT EXISTS `aliases` (`tag` TEXT NOT NULL, `alias` TEXT NOT NULL, `priority` INTEGER, `expiry` INTEGER, PRIMARY KEY(`tag`))",
            "tpd_usage" to "CREATE TABLE IF NOT EXISTS `tpd_usage` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `time` INTEGER, `userId` TEXT, `tpdSegments` TEXT NOT NULL)",
            "errors" to "CREATE TABLE IF NOT EXISTS `errors` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `platform` TEXT NOT NULL, `appSDKVersion` TEXT, `nativeSDKVersion` TEXT, `JSSDKVersion` TEXT, `errorDate` INTEGER NOT NULL, `userId` TEXT, `errorMessage` TEXT NOT NULL, `stackTrace` TEXT, `additionalDetails` TEXT, `deviceName` TEXT, `submitted` INTEGER NOT NULL, `packageName` TEXT, `appVersion` TEXT)",
            "metric_context" to "CREATE TABLE IF NOT EXISTS `metric_context` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `subtype` INTEGER NOT NULL, `name` TEXT NOT NULL)",
            "metric" to "CREATE TABLE IF NOT EXISTS `metric` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `value` REAL NOT NULL, `time` INTEGER NOT NULL, `contextId` INTEGER NOT NULL, `dimensions` TEXT NOT NULL)",
        )

        /**
         * The function number is one below the version the step starts from: migration1 upgrades
         * version 2 to 3 by creating aliases.
         */
        @JvmStatic
        fun migration1(): Migration = migration(2, "aliases")

        @JvmStatic
        fun migration2(): Migration = migration(3, "tpd_usage")

        @JvmStatic
        fun migration3(): Migration = migration(4, "errors")

        /**
         * Version 5 to 6 creates metric_context and then metric, in the order the names are
         * passed.
         */
        @JvmStatic
        fun migration4(): Migration = migration(5, "metric_context", "metric")

        /**
         * Each call builds a new Migration from `from` to `from + 1` that only creates tables.
         * Every statement uses IF NOT EXISTS, so running it where the table already exists leaves
         * that table as it is.
         */
        private fun migration(from: Int, vararg tables: String) = object : Migration(from, from + 1) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // getValue throws NoSuchElementException for a name that is not a key of TABLES,
                // so a misspelled table name fails the migration instead of skipping the table.
                tables.forEach { db.execSQL(TABLES.getValue(it)) }
            }
        }
    }
}
