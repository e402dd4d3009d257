package app.event

import app.config.ConfigProvider
import app.logging.Logger
import app.network.NetworkErrorHandler
import com.welredor.android.EventProperties
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.event.api.model.ClientInfo
import com.welredor.android.event.api.model.GeoIspInformation
import com.welredor.android.event.api.model.WatsonInformation
import e3.c
import e3.d_2
import e3.h_2
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

internal class PropertyEnricher(
  private val geoInformationProvider: GeoInformationProvider,
  private val watsonInformationProvider: WatsonInformationProvider,
  private val configProvider: ConfigProvider,
  private val networkErrorHandler: NetworkErrorHandler,
  private val logger: Logger
) : EventEnricher {

  override fun enrich(
    properties: EventProperties?,
    context: ClientInfo
  ): Single<MutableMap<String, Any?>> {
    val enrichedEvent =
      if (properties != null) {
        // Sources are built per call, so each enrich call fetches at most once per source, however
        // many placeholders refer to it.
        val geoSource =
          cachedSource(
            "GeoIsp",
            { geoInformationProvider.getInformation() },
            GeoIspTimeoutSelector
          )
        // Without a value from context.e() there is nothing to look up, so Watson placeholders
        // resolve to nothing and their keys are left out.
        val watsonSource =
          if (context.e() == null) {
            Maybe.empty<WatsonInformation>()
          } else {
            cachedSource(
              "Watson",
              { watsonInformationProvider.getInformation(context.e()) },
              WatsonTimeoutSelector
            )
          }

        enrichProperties(properties, geoSource, watsonSource)
      } else {
        // With no properties the event carries only the client entry.
        Single.just(mutableMapOf<String, Any?>())
      }

    // The client entry is added last, so it overwrites any "client" key from the caller's
    // properties.
    return enrichedEvent
      .subscribeOn(Schedulers.io())
      .map { it.apply { put("client", context) } }
  }

  private fun enrichProperties(
    properties: EventProperties,
    geo: Maybe<GeoIspInformation>,
    watson: Maybe<WatsonInformation>
  ): Single<MutableMap<String, Any?>> {
    // flatMapMaybe does not keep input order, which does not matter because the results are
    // collected into a map by key.
    return Observable.fromIterable(properties.toMutableMap().entries)
      .flatMapMaybe { (key, value) ->
        when (value) {
          EventProperties.r() -> mapSourceWithKey(key, geo, GeoIspValueC)
          EventProperties.p() -> mapSourceWithKey(key, geo, GeoIspValueA)
          EventProperties.q() -> mapSourceWithKey(key, geo, GeoIspValueB)
          EventProperties.h() -> mapSourceWithKey(key, watson, WatsonValueA)
          EventProperties.k() -> mapSourceWithKey(key, watson, WatsonValueC)
          EventProperties.m() -> mapSourceWithKey(key, watson, WatsonValueD)
          EventProperties.n() -> mapSourceWithKey(key, watson, WatsonValueF)
          EventProperties.i() -> mapSourceWithKey(key, watson, WatsonEmotionDocument)
          EventProperties.j() -> mapSourceWithKey(key, watson, WatsonSentimentValue)
          EventProperties.o() -> mapSourceWithKey(key, watson, WatsonLcValuesExtractor)
          EventProperties.l() -> mapSourceWithKey(key, watson, WatsonTrValuesExtractor)
          is EventProperties ->
            enrichProperties(value, geo, watson).map { properties ->
              key to properties
            }.toMaybe()
          is List<*> ->
            Observable.fromIterable(value)
              .flatMapSingle {
                (if (it is EventProperties) enrichProperties(
                  it,
                  geo,
                  watson
                ) else Single.just(it))
              }
              .toList()
              .map { key to it }
              .toMaybe()
          else -> Maybe.just(key to value)
        }
      }
      .collectInto(mutableMapOf<String, Any?>()) { map, (k, v) -> map[k] = v }
  }

  private object GeoIspTimeoutSelector : (SdkConfiguration) -> Int {
    override fun invoke(it: SdkConfiguration) = it.p()
  }

  private object WatsonTimeoutSelector : (SdkConfiguration) -> Int {
    override fun invoke(it: SdkConfiguration) = it.G()
  }

  private object GeoIspValueC : (GeoIspInformation) -> Any? {
    override fun invoke(
      it: GeoIspInformation
    ): Any? = it.c()
  }

  private object GeoIspValueA : (GeoIspInformation) -> Any? {
    override fun invoke(
      it: GeoIspInformation
    ): Any? = it.a()
  }

  private object GeoIspValueB : (GeoIspInformation) -> Any? {
    override fun invoke(
      it: GeoIspInformation
    ): Any? = it.b()
  }

  private object WatsonValueA : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.a()
  }

  private object WatsonValueC : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.c()
  }

  private object WatsonValueD : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.d()
  }

  private object WatsonValueF : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.f()
  }

  /**
   * Each step is null-safe, so a missing part of the document yields null, which is then handled
   * by mapSourceWithKey.
   */
  private object WatsonEmotionDocument : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.b()?.a()?.a()
  }

  private object WatsonSentimentValue : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.e()?.a()
  }

  /**
   * Entries whose a() is null are skipped, so the list can be shorter than f() or empty.
   */
  private object WatsonLcValuesExtractor : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.f()?.mapNotNull { it.a() }
  }

  private object WatsonTrValuesExtractor : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.c()?.mapNotNull { it.b() }
  }

  private fun <T> mapSourceWithKey(
    key: String,
    source: Maybe<T>,
    transform: (T) -> Any?
  ): Maybe<Pair<String, Any?>> {
    return source.flatMap {
      // Placeholders whose extracted value is empty under c are dropped from the output map
      // entirely rather than written as null.
      when (val value = c(transform(it))) {
        is d_2 -> Maybe.empty()
        is h_2 -> Maybe.just(key to value.g())
      }
    }
  }

  // A negative configured timeout disables the source; failures complete empty and the result is cached.
  private fun <T : Any> cachedSource(
    name: String,
    source: () -> Single<T>,
    timeout: (SdkConfiguration) -> Int
  ): Maybe<T> {
    // Deferred so the configuration is read and the source is started only on first subscription;
    // cache() then shares that one result with every placeholder that uses this source.
    return Maybe.defer<T> {
      val sourceTimeout: Single<Int> =
        configProvider.configuration.firstOrError().map { timeout(it) }

      // A timeout of zero still calls the source but gives it no time to answer, so in practice it
      // yields nothing.
      sourceTimeout.flatMapMaybe { secondsToDelay ->
        if (secondsToDelay < 0) {
          Maybe.empty<T>()
        } else {
          Single.defer { source() }
            .compose(networkErrorHandler.withErrorHandling(errorMessageFunction = { "Unable to enrich from source $name" }))
            .timeout(secondsToDelay.toLong(), TimeUnit.SECONDS)
            .toMaybe()
        }
      }
    }
      .onErrorComplete()
      .cache()
  }
}
