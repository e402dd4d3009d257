/*
 * Builds the SDK's shared infrastructure: a Moshi instance with the project's adapters, a Room
 * database for WelredorDb, and a persistent store for SdkConfiguration. The internal create
 * functions are thin wrappers over private builders. The config store uses the caller's Moshi both
 * for its preference storage and for the provider, so passing the instance from createMoshi gives
 * both the custom adapters.
 */
package sdk.core

import android.content.Context
import androidx.room.Room
import app.errors.WelredorStorageProvider
import app.errors.PreferenceCache as PersistentStorage
import app.json.adapters.EitherAdapterFactory
import app.json.adapters.ObjectAdapterFactory
import app.json.adapters.OptionalAdapterFactory
import app.json.adapters.PairAdapterFactory
import app.reporting.ErrorReporter
import com.welredor.android.common.moshi.CRDTStateAdapter
import com.welredor.android.common.moshi.DateAdapter
import com.welredor.android.common.moshi.PlatformAdapter
import com.welredor.android.common.moshi.QueryStateAdapter
import com.welredor.android.common.moshi.QueryStatesAdapter
import com.welredor.android.common.room.WelredorDb
import com.welredor.android.config.api.model.SdkConfiguration
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

internal fun createConfigStore(
    context: Context,
    moshi: Moshi,
    errorReporter: ErrorReporter,
) = buildConfigStore(context,moshi,errorReporter)

internal fun createDatabase(
    context: Context,
    name: String,
) = buildDatabase(context, name)

internal fun createMoshi(): Moshi = buildMoshi()

private fun buildConfigStore(
    context: Context,
    moshi: Moshi,
    errorReporter: ErrorReporter,
) = WelredorStorageProvider(
    storage =
    PersistentStorage(
        organisationId = "configs",
        context = context,
        moshi = moshi,
    ),
    moshi = moshi,
    errorReporter = errorReporter,
).createStore<SdkConfiguration>(SdkConfiguration::class.java)

private fun buildDatabase(
    context: Context,
    name: String,
): WelredorDb {
    // The database file is name plus ".db"; for example, name "events" opens "events.db".
    return Room.databaseBuilder(
        context,
        WelredorDb::class.java,
        "$name.db",
    ).fallbackToDestructiveMigrationFrom(1)
        .addMigrations(
            // @formatter:off
            WelredorDb.migration1(),
            WelredorDb.migration2(),
            WelredorDb.migration3(),
            WelredorDb.migration4(),
            // @formatter:on
        )
        .fallbackToDestructiveMigrationOnDowngrade().build()
}

/**
 * Moshi consults adapters in the order they are added, so these factories and adapters take
 * precedence. KotlinJsonAdapterFactory goes last via addLast, so reflection-based adapters are
 * used only for types none of the others handles.
 */
private fun buildMoshi(): Moshi = with(Moshi.Builder()) {
    add(OptionalAdapterFactory)
    add(EitherAdapterFactory)
    add(PairAdapterFactory)
    add(ObjectAdapterFactory)
    add(DateAdapter)
    add(PlatformAdapter)
    add(CRDTStateAdapter)
    add(QueryStateAdapter)
    add(QueryStatesAdapter)
    addLast(KotlinJsonAdapterFactory())
    build()
}
