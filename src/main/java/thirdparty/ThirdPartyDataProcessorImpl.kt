/*
 * Fetches third-party data for the stored aliases: DAO aliases are combined with the SDK
 * configuration and kept only where the configuration allows their tag. The result becomes a
 * tag-to-alias map that is passed to the provider. Every result goes to a relay read through
 * thirdPartyDataObservable, and only results from the API are tracked. Nothing is fetched until
 * process() is subscribed.
 */
package thirdparty

import db.AliasDao
import model.AliasEntity
import app.config.ConfigProvider
import app.logging.Logger
import com.welredor.android.config.api.model.SdkConfiguration
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.rxkotlin.Observables
import io.reactivex.subjects.BehaviorSubject

internal class ThirdPartyDataProcessorImpl(
    private val configProvider: ConfigProvider,
    private val provider: ThirdPartyDataProvider,
    private val thirdPartyDataTracker: ThirdPartyDataTracker,
    private val dao: AliasDao,
    private val logger: Logger
) : ThirdPartyDataProcessor {
    /**
     * A BehaviorSubject replays the latest data, so observers that subscribe after a fetch still
     * receive the current value.
     */
    private val thirdPartyDataRelay: BehaviorSubject<ThirdPartyData> = BehaviorSubject.create()

    override fun process(): Completable {
        // The allowed list is compared before mapping, so DAO or configuration changes that leave
        // it equal trigger no new fetch.
        return Observables.combineLatest(
            dao.aliases().toObservable(),
            configProvider.sdkConfiguration()
        )
            .map(AliasConfigFilter())
            .distinctUntilChanged()
            .map(AliasMapBuilder())
            .switchMap {
                // switchMap drops the fetch for an older map once a newer one arrives.
                provider.fetch(it)
            }
            .doOnNext { (thirdPartyData, source) ->
                thirdPartyDataRelay.onNext(thirdPartyData)

                if (source == ThirdPartyDataProvider.Source.API) {
                    thirdPartyDataTracker.track(thirdPartyData)
                }
            }
            .ignoreElements()
    }

    override fun thirdPartyDataObservable(): Observable<ThirdPartyData> {
        return thirdPartyDataRelay.hide()
    }
}

private object AliasConfigFilter {
    operator fun invoke(): (Pair<List<AliasEntity>, SdkConfiguration>) -> List<AliasEntity> {
        return { (aliasInfoList, configuration) ->
            aliasInfoList.filter { configuration.allowedAliases().contains(it.key) }
        }
    }
}

private object AliasMapBuilder {
    operator fun invoke(): (List<AliasEntity>) -> Map<String, String> {
        // With duplicate tags, toMap keeps the last entry: [(a, x), (a, y)] becomes {a=y}.
        return { list -> list.map { it.key to it.value }.toMap() }
    }
}

private fun ConfigProvider.sdkConfiguration() = configuration

private fun SdkConfiguration.allowedAliases() = allowedAliases

private val AliasEntity.key get() = tag

private val AliasEntity.value get() = alias
