package app.errors

import android.content.Context
import android.content.SharedPreferences
import com.squareup.moshi.Moshi
import app.reporting.ErrorReporter
import functional.Absent
import functional.Present
import functional.toMaybe

class PreferenceCache(
    organisationId: String,
    context: Context,
    moshi: Moshi,
) : StringStore {
    /**
     * The file name is per organisation, so each organisation keeps separate values. This property
     * must stay declared above the init block, because runMigrations reads it during construction.
     */
    private val sharedPreferences by lazy { context.getSharedPreferences("welredor-$organisationId", Context.MODE_PRIVATE) }

    /**
     * Migrations run synchronously in the constructor, before any get or put on this instance.
     */
    init { runMigrations(moshi) }

    /**
     * Unquotes the values of the as-is keys, drops the stored script and writes the user id
     * read through the metric chance key to the user id key, falling back to the unquoted
     * old value.
     */
    private fun migrateUserData(moshi: Moshi) {
        // All writes go through this one editor and land together at the final apply(). Reads made
        // before then, here and through the provider below, still see the old stored values.
        val editor = sharedPreferences.edit()
        val asIsConfigKeys = listOf(
            StorageKey.SessionIdKey,
            StorageKey.LastActivityTimestampKey,
            StorageKey.ConfigurationKey,
            StorageKey.DeviceIdKey,
        )

        // For each `as-is` key, rewrite its value without surrounding quotes
        asIsConfigKeys.forEach { config ->
            editor.copyUnquotedValue(config.key)
        }

        // The stored script is not migrated
        editor.remove(StorageKey.ScriptKey.key)

        // Failures while reading the user id during migration are dropped, not reported.
        val errorReporter = object : ErrorReporter {
            override fun report(message: String, throwable: Throwable?) {}
        }

        // The provider reads through this store, so it sees the committed values, not the unquoted
        // ones queued on the editor.
        val userIdPair =
            StorageKey.UserIdToMetricChanceKey.createValue(factory = WelredorStorageProvider(this, moshi, errorReporter)).get()

        when (val userId = userIdPair.toMaybe().map { it.first }) {
            is Absent -> editor.copyUnquotedValue(StorageKey.UserIdKey.key)
            is Present -> editor.putString(StorageKey.UserIdKey.key, userId.value)
        }

        // Finally write that we're on the current version
        editor.markVersionCurrent().apply()
    }

    /**
     * Strips one pair of surrounding quotes: "\"abc\"" gives "abc", and a lone "\"" gives "". Null
     * and unquoted values pass through unchanged.
     */
    private fun String?.unquote(): String? =
        if (this?.startsWith('"') == true && this.endsWith('"')) {
            drop(1).dropLast(1)
        } else {
            this
        }

    /**
     * A missing key reads as null, and putting null removes the key.
     */
    private fun SharedPreferences.Editor.copyUnquotedValue(key: String) =
        putString(key, sharedPreferences.getString(key, null).unquote())

    /**
     * Branch order matters: 0 is caught before the range up to 24, and 27 before the range 25..49.
     */
    private fun runMigrations(moshi: Moshi) {
        // A missing version reads as 0
        when (getVersion()) {
            // First launch: clear storage, keeping the user id
            0 -> resetUserId()
            // Versions up to 24 drop the stored configuration
            in Int.MIN_VALUE..24 -> removeConfigurationKey()
            // Version 27 needs its stored values migrated
            27 -> migrateUserData(moshi)
            // Other older versions only need the version updated
            in 25..49 -> sharedPreferences.edit().markVersionCurrent().apply()
            // Already on the current version, nothing to do
            50 -> return
            // Unknown newer version: clear storage, keeping the user id
            else -> resetUserId()
        }
    }

    // Removes the stored configuration and marks the version current
    private fun removeConfigurationKey() {
        sharedPreferences.edit()
            .remove(StorageKey.ConfigurationKey.key)
            .markVersionCurrent()
            .apply()
    }

    // Clears all stored data but keeps the user id
    private fun resetUserId() {
        // Read before clear() wipes it. A null user id leaves the key absent afterwards.
        val userId = getString(StorageKey.UserIdKey.key)
        clear()
        sharedPreferences.edit()
            .putString(StorageKey.UserIdKey.key, userId)
            .markVersionCurrent()
            .apply()
    }

    /**
     * This number must match the "already current" branch in runMigrations, or every launch would
     * migrate or reset again.
     */
    private fun SharedPreferences.Editor.markVersionCurrent() =
        putInt(StorageKey.VersionKey.key, 50)

    override fun getString(key: String): String? = sharedPreferences.getString(key, null)

    override fun putString(
        key: String,
        value: String?,
    ) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    override fun clear() {
        sharedPreferences.edit().clear().apply()
    }

    fun getVersion(): Int = sharedPreferences.getInt(StorageKey.VersionKey.key, 0)
}
