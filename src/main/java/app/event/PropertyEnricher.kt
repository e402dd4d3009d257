/*
 * Replaces placeholder values in event properties with geo/ISP and Watson data, then adds the
 * client info under "client". enrich builds one lazily fetched, cached Maybe per provider, and
 * enrichProperties walks the property map, recursing into nested property maps and lists. It swaps
 * each placeholder for a field taken from the matching source. Because every placeholder shares
 * the same cached Maybe, a provider is queried at most once per enrich call, and only if some
 * placeholder needs it. A source that fails, times out or is disabled completes empty, so its
 * placeholder keys are left out instead of failing the event.
 */
package app.event

import app.config.ConfigProvider
import app.logging.Logger
import app.network.NetworkErrorHandler
import com.welredor.android.EventProperties
import com.welredor.android.config.api.model.SdkConfiguration
import com.welredor.android.event.api.model.ClientInfo
import com.welredor.android.event.api.model.GeoIspInformation
import com.welredor.android.event.api.model.WatsonInformation
import arrow.core.None
import arrow.core.Some
import arrow.core.toOption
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

  /**
   * Works the same whether or not properties exist; the client info is always attached at the end.
   */
  override fun enrich(
    properties: EventProperties?,
    context: ClientInfo
  ): Single<MutableMap<String, Any?>> {
    val enrichedEvent =
      if (properties != null) {
        val geoSource =
          cachedSource(
            "GeoIsp",
            { geoInformationProvider.getGeoIspInformation() },
            GeoIspTimeoutSelector
          )
        // Without a value from context.url there is nothing to look up, so Watson placeholders
        // resolve to nothing and their keys are left out.
        val watsonSource =
          if (context.url == null) {
            Maybe.empty<WatsonInformation>()
          } else {
            cachedSource(
              "Watson",
              { watsonInformationProvider.fetchWatsonInformation(context.url) },
              WatsonTimeoutSelector
            )
          }

        enrichProperties(properties, geoSource, watsonSource)
      } else {
        // Null properties still produce a map, which ends up holding only the client entry.
        Single.just(mutableMapOf<String, Any?>())
      }

    // Runs the provider calls off the caller's thread. "client" is put after enrichment, so it
    // replaces any "client" key that came from properties.
    return enrichedEvent
      .subscribeOn(Schedulers.io())
      .map { it.apply { put("client", context) } }
  }

  private fun enrichProperties(
    properties: EventProperties,
    geo: Maybe<GeoIspInformation>,
    watson: Maybe<WatsonInformation>
  ): Single<MutableMap<String, Any?>> {
    // Placeholders are matched by equality against the EventProperties constants. Nested
    // EventProperties are enriched recursively with the same two cached sources. Lists keep their
    // element order through concatMapSingle, and elements that are not EventProperties pass
    // through unchanged. Because flatMapMaybe merges results as they complete, key insertion order
    // in the output map can differ from the input order.
    return Observable.fromIterable(properties.toMutableMap().entries)
      .flatMapMaybe { (key, value) ->
        when (value) {
          EventProperties.isp() -> mapSourceWithKey(key, geo, GeoIspIsp)
          EventProperties.country() -> mapSourceWithKey(key, geo, GeoIspCountry)
          EventProperties.city() -> mapSourceWithKey(key, geo, GeoIspCity)
          EventProperties.language() -> mapSourceWithKey(key, watson, WatsonLanguage)
          EventProperties.keywords() -> mapSourceWithKey(key, watson, WatsonKeywords)
          EventProperties.entities() -> mapSourceWithKey(key, watson, WatsonEntities)
          EventProperties.categories() -> mapSourceWithKey(key, watson, WatsonCategories)
          EventProperties.emotion() -> mapSourceWithKey(key, watson, WatsonEmotionDocument)
          EventProperties.sentiment() -> mapSourceWithKey(key, watson, WatsonSentimentValue)
          EventProperties.categoryLabels() -> mapSourceWithKey(key, watson, WatsonCategoryLabels)
          EventProperties.keywordTexts() -> mapSourceWithKey(key, watson, WatsonKeywordTexts)
          is EventProperties ->
            enrichProperties(value, geo, watson).map { properties ->
              key to properties
            }.toMaybe()
          is List<*> ->
            Observable.fromIterable(value)
              .concatMapSingle {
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

  /**
   * Selectors that pick each source's timeout in seconds from the SDK configuration; cachedSource
   * applies them when it is subscribed.
   */
  private object GeoIspTimeoutSelector : (SdkConfiguration) -> Int {
    override fun invoke(it: SdkConfiguration) = it.geoIspTimeoutSeconds
  }

  private object WatsonTimeoutSelector : (SdkConfiguration) -> Int {
    override fun invoke(it: SdkConfiguration) = it.watsonTimeoutSeconds
  }

  /**
   * Extractors that map a fetched provider result to the value stored under a placeholder's key;
   * mapSourceWithKey drops the key if one returns null.
   */
  private object GeoIspIsp : (GeoIspInformation) -> Any? {
    override fun invoke(
      it: GeoIspInformation
    ): Any? = it.isp
  }

  private object GeoIspCountry : (GeoIspInformation) -> Any? {
    override fun invoke(
      it: GeoIspInformation
    ): Any? = it.country
  }

  private object GeoIspCity : (GeoIspInformation) -> Any? {
    override fun invoke(
      it: GeoIspInformation
    ): Any? = it.city
  }

  private object WatsonLanguage : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.language
  }

  private object WatsonKeywords : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.keywords
  }

  private object WatsonEntities : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.entities
  }

  private object WatsonCategories : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.categories
  }

  /**
   * The null-safe chain yields null when emotion or its document is absent, so the key is omitted.
   */
  private object WatsonEmotionDocument : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.emotion?.document?.emotion
  }

  private object WatsonSentimentValue : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.sentiment?.document
  }

  /**
   * Categories whose label is null are skipped, so the list can be shorter than categories or empty.
   */
  private object WatsonCategoryLabels : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.categories?.mapNotNull { it.label }
  }

  /**
   * Keywords with a null text are skipped, so the list may be shorter than keywords or empty.
   */
  private object WatsonKeywordTexts : (WatsonInformation) -> Any? {
    override fun invoke(
      it: WatsonInformation
    ): Any? = it.keywords?.mapNotNull { it.text }
  }

  /**
   * If the source completes empty, or the extractor returns null, the Maybe is empty and
   * flatMapMaybe emits nothing for this key.
   */
  private fun <T> mapSourceWithKey(
    key: String,
    source: Maybe<T>,
    transform: (T) -> Any?
  ): Maybe<Pair<String, Any?>> {
    return source.flatMap {
      // Placeholders whose extracted value is null are dropped from the output map
      // entirely rather than written as null.
      when (val value = transform(it).toOption()) {
        is None -> Maybe.empty()
        is Some -> Maybe.just(key to value.value)
      }
    }
  }

  // A negative configured timeout disables the source; failures complete empty and the result is cached.
  private fun <T : Any> cachedSource(
    name: String,
    source: () -> Single<T>,
    timeout: (SdkConfiguration) -> Int
  ): Maybe<T> {
    // Deferring reads the configuration at first subscription, not when the source is built. With
    // cache() this happens once per enrich call.
    return Maybe.defer<T> {
      val sourceTimeout: Single<Int> =
        configProvider.configuration.firstOrError().map { timeout(it) }

      // For example, a watsonTimeoutSeconds of 4 lets the Watson call run for up to 4 seconds. A
      // value of -1 skips the call entirely.
      sourceTimeout.flatMapMaybe { secondsToDelay ->
        if (secondsToDelay < 0) {
          Maybe.empty<T>()
        } else {
          // Single.defer delays the provider call until subscription. The timeout wraps the
          // error-handled call, and a TimeoutException is turned into completion by
          // onErrorComplete below.
          Single.defer { source() }
            .compose(networkErrorHandler.singleErrorHandler(false) { "Unable to enrich from source $name" })
            .timeout(secondsToDelay.toLong(), TimeUnit.SECONDS)
            .toMaybe()
        }
      }
    }
      .onErrorComplete()
      .cache()
  }
}
