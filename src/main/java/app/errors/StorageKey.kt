/*
 * Names each persisted entry with a fixed string key and, for most keys, builds a MutableValue
 * bound to that key. Each createValue asks a WelredorStorageProvider for a store and wraps it in a
 * PersistedValue under the key's name. The store is either a plain string store or a typed store
 * described by a reflected Type, which is built with Moshi's Types helpers. The private
 * constructor of the sealed class limits the keys to the objects declared here.
 */
package app.errors

import app.query.QueryStates
import com.welredor.android.engine.model.LookalikeData
import com.welredor.android.engine.model.QueryState
import com.welredor.android.state.PersistedState
import com.squareup.moshi.Types
import java.lang.reflect.Type

sealed class StorageKey private constructor(val key: String) {

    /**
     * Wraps the provider's string store in a PersistedValue named by this key, for keys whose
     * value is kept as plain text.
     */
    protected fun stringValue(factory: WelredorStorageProvider): MutableValue<String> {
        return PersistedValue(key, factory.createStringStore())
    }

    /**
     * T and the Type are given separately, so each caller keeps them in agreement; the compiler
     * does not check that they match.
     */
    protected fun <T> typedValue(factory: WelredorStorageProvider, type: Type): MutableValue<T> {
        return PersistedValue(key, factory.createStore<T>(type))
    }

    /**
     * VersionKey, ScriptKey and ConfigurationKey define no createValue, so this class gives them
     * only their key strings.
     */
    object VersionKey : StorageKey("version")

    /**
     * UserIdKey, SessionIdKey, LastActivityTimestampKey, DeviceIdKey and StateSyncScriptKey all go
     * through stringValue, so their values are read and written as text.
     */
    object UserIdKey : StorageKey("userId") {
        fun createValue(factory: WelredorStorageProvider) = stringValue(factory)
    }

    object ScriptKey : StorageKey("script")

    object SessionIdKey : StorageKey("sessionId") {
        fun createValue(factory: WelredorStorageProvider) = stringValue(factory)
    }

    object LastActivityTimestampKey : StorageKey("lastActivityTimestamp") {
        fun createValue(factory: WelredorStorageProvider) = stringValue(factory)
    }

    object ConfigurationKey : StorageKey("configuration")

    object CachedSegmentsKey : StorageKey("cachedSegments") {
        /**
         * Int::class.javaObjectType gives java.lang.Integer, because a generic type argument
         * cannot be the primitive int; the described type is List<Integer>.
         */
        fun createValue(factory: WelredorStorageProvider) = typedValue<List<Int>>(
            factory,
            Types.newParameterizedType(
                MutableList::class.java,
                Int::class.javaObjectType
            )
        )
    }

    /**
     * Nests one parameterized type inside another to describe Map<String, List<Integer>>, the same
     * list shape as CachedSegmentsKey but grouped under string keys.
     */
    object CachedReactionsKey : StorageKey("cachedReactions") {
        fun createValue(factory: WelredorStorageProvider) = typedValue<Map<String, List<Int>>>(
            factory,
            Types.newParameterizedType(
                MutableMap::class.java,
                String::class.java,
                Types.newParameterizedType(
                    MutableList::class.java,
                    Int::class.javaObjectType
                )
            )
        )
    }

    object CachedCohortsKey : StorageKey("cachedCohorts") {
        fun createValue(factory: WelredorStorageProvider) = typedValue<List<String>>(
            factory,
            Types.newParameterizedType(
                MutableList::class.java,
                String::class.java
            )
        )
    }

    object CachedActivationsKey : StorageKey("cachedActivations") {
        fun createValue(factory: WelredorStorageProvider) = typedValue<Map<String, List<String>>>(
            factory,
            Types.newParameterizedType(
                MutableMap::class.java,
                String::class.java,
                Types.newParameterizedType(
                    MutableList::class.java,
                    String::class.java
                )
            )
        )
    }

    /**
     * A plain class is enough as the Type when the stored value takes no type arguments.
     */
    object LookalikeDataKey : StorageKey("lookalikeData") {
        fun createValue(factory: WelredorStorageProvider) = typedValue<LookalikeData>(
            factory,
            LookalikeData::class.java
        )
    }

    object ThirdPartyDataKey : StorageKey("thirdPartyData") {
        /**
         * Describes a Pair whose first part maps string to string and whose second part maps
         * string to a list of strings, so the Type nests three levels deep.
         */
        fun createValue(factory: WelredorStorageProvider) = typedValue<Pair<Map<String, String>, Map<String, List<String>>>>(
            factory,
            Types.newParameterizedType(
                Pair::class.java,
                Types.newParameterizedType(
                    MutableMap::class.java,
                    String::class.java,
                    String::class.java
                ),
                Types.newParameterizedType(
                    MutableMap::class.java,
                    String::class.java,
                    Types.newParameterizedType(
                        MutableList::class.java,
                        String::class.java
                    )
                )
            )
        )
    }

    /**
     * The Integer object type is needed here for the same reason as in CachedSegmentsKey, because
     * it is a type argument of Pair.
     */
    object UserIdToMetricChanceKey : StorageKey("userIdToMetricChance") {
        fun createValue(factory: WelredorStorageProvider) = typedValue<Pair<String, Int>>(
            factory,
            Types.newParameterizedType(
                Pair::class.java,
                String::class.java,
                Int::class.javaObjectType
            )
        )
    }

    /**
     * Uses Map::class.java where the other keys use MutableMap; both are java.util.Map on the JVM,
     * so the described type has the same form.
     */
    object QueryStatesKey : StorageKey("queryStates") {
        fun createValue(factory: WelredorStorageProvider) =
            typedValue<Pair<String, Map<String, QueryState.EventSyncQueryState>>>(
                factory,
                Types.newParameterizedType(
                    Pair::class.java,
                    String::class.java,
                    Types.newParameterizedType(
                        Map::class.java,
                        String::class.java,
                        QueryState.EventSyncQueryState::class.java
                    )
                )
            )
    }

    /**
     * Pairs a string with a whole QueryStates value, where QueryStatesKey pairs it with a map of
     * per-event states.
     */
    object InternalQueryStatesKey : StorageKey("internalQueryStates") {
        fun createValue(factory: WelredorStorageProvider) = typedValue<Pair<String, QueryStates>>(
            factory,
            Types.newParameterizedType(
                Pair::class.java,
                String::class.java,
                QueryStates::class.java
            )
        )
    }

    object ExternalQueryStatesKey : StorageKey("externalQueryStates") {
        fun createValue(factory: WelredorStorageProvider) = typedValue<Pair<String, String>>(
            factory,
            Types.newParameterizedType(
                Pair::class.java,
                String::class.java,
                String::class.java
            )
        )
    }

    /**
     * Uses the same Pair<String, String> Type as ExternalQueryStatesKey, but a different key name,
     * so the two entries are stored separately.
     */
    object MigratedLegacyQueryStatesKey : StorageKey("migratedLegacyQueryStates") {
        fun createValue(factory: WelredorStorageProvider) = typedValue<Pair<String, String>>(
            factory,
            Types.newParameterizedType(
                Pair::class.java,
                String::class.java,
                String::class.java
            )
        )
    }

    /**
     * PersistedState is given as a raw class, like LookalikeData, because its Type needs no type
     * arguments.
     */
    object LastSentStateKey : StorageKey("lastSentState") {
        fun createValue(factory: WelredorStorageProvider) =
            typedValue<PersistedState>(factory, PersistedState::class.java)
    }

    object DeviceIdKey : StorageKey("deviceId") {
        fun createValue(factory: WelredorStorageProvider) = stringValue(factory)
    }

    object StateSyncScriptKey : StorageKey("stateSyncScript") {
        fun createValue(factory: WelredorStorageProvider) = stringValue(factory)
    }
}
