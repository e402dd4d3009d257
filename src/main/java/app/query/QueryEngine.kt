/*
 * Runs query definitions against incoming event contexts and keeps, for each query id, a CRDT
 * state plus a result built from it. process copies session, view, segment tags and lookalike
 * models from the input into the shared MutableEnvironment, then rebuilds every query whose stored
 * checksum differs from the configured one and replays the entries through those queries only.
 * processBatch folds entries one at a time through processQueries, so each entry sees the previous
 * entries' output. updateEnvironment and updateExternalState make a single pass with a nameless
 * context. processQueries selects ids by mode, records segment entry and exit numbers in the
 * environment, then runs each query, collecting failures as error strings.
 */
package app.query

import app.query.MapUtils.mergeMaps
import app.runtime.QueryContext
import app.runtime.ValueConverter
import app.json.commands.CrdtState
import app.json.commands.ValueMerger

class QueryEngine<P>(
  private val queries: Map<String, QueryDefinition<P>>,
  private val checksums: Map<String, String>,
  private val dependencies: Map<String, List<String>>,
  private val numberConverter: ValueConverter<P>,
  private val valueMerger: ValueMerger,
) {

  /**
   * Context with no name and no values, used when no event drives the pass; extractSegmentNumber
   * returns null for it, so no segment is recorded.
   */
  private class EmptyEntry<P> : QueryContext<P> {
    override val name: String = ""
    override fun lookup(path: List<String>?): P? = null
    override fun lookupAll(path: List<String>?): P? = null
  }

  private val emptyEntry = EmptyEntry<P>()

  /**
   * Combines nested flag maps per outer key: a key present on one side only keeps that side's
   * inner map, and a key on both sides is combined with mergeMaps; for example {"1p":{"3":true}}
   * and {"3p":{"x":false}} give both keys.
   */
  private class MapMerger : MapCombiner<Map<String, Map<String, Boolean>>> {
    override val defaults: Map<String, Map<String, Boolean>> = mapOf()
    override fun merge(
      a: Map<String, Map<String, Boolean>>,
      b: Map<String, Map<String, Boolean>>
    ): Map<String, Map<String, Boolean>> =
      (a + b).mapValues { (k, map) ->
        a[k]?.let { mergeMaps(it, map) } ?: map
      }
  }

  private val stateMerger = MapMerger()

  enum class ProcessingMode {
    Event,
    Bootstrap,
    UpdateExternalState,
    UpdateEnvironment,
  }

  data class Result(val queries: UserQueries, val errors: List<String>) {
    companion object {
      fun create(queries: UserQueries, errors: List<String> = emptyList()): Result = Result(queries, errors)
    }
  }

  /**
   * Keeps only the ids whose flag is true, so {"1p":{"3":true,"4":false}} becomes {"1p":["3"]}.
   */
  private fun mapToIdLists(map: Map<String, Map<String, Boolean>>): Map<String, List<String>> =
    map.mapValues { (_, flags) -> flags.filter { (_, active) -> active }.map { (k, _) -> k } }

  // Segment entry/exit events record their segment number among the first-party segments.
  private fun recordSegmentNumber(context: QueryContext<P>, env: MutableEnvironment) {
    // Entry stores true and exit stores false; for example SegmentExit with 4.0 sets 1p["4"] to
    // false, so "4" drops out of the tags. The maps are copied first, and the previous
    // env.segments map is not written to.
    extractSegmentNumber(context)?.let { n ->
      val current = env.segments
      val segments = current.toMutableMap().apply {
        val firstParty = get("1p") ?: emptyMap()
        put(
          "1p", firstParty.toMutableMap().apply {
            this[n.toString()] = (context.name == "SegmentEntry")
          }
        )
      }
      env.segments = segments
      env.segmentTags = mapToIdLists(segments)
    }
  }

  // region Engine

  fun process(
    states: UserQueries,
    ext: ExternalState,
    env: MutableEnvironment,
    input: PartialEnvironment,
    entries: List<QueryContext<P>>
  ): Result {
    env.sessionId = input.sessionId
    env.viewId = input.viewId
    // Only the tags are rebuilt here; env.segments keeps its earlier value.
    env.segmentTags = mapToIdLists(input.segments ?: emptyMap())
    env.lookalikeModels = input.lookalikeModels ?: emptyMap()
    // The callback is a no-op, so activations made during this pass are not reported.
    env.segmentActivationCallback = { _, _, _ -> }

    // A configured id counts as outdated if its stored state is missing or carries another
    // checksum, and it must also have a definition. It restarts with an empty CRDT, a result built
    // from that empty state, and no activations.
    val outdated = checksums.mapNotNull { (k, checksum) ->
      if (states[k]?.checksum != checksum) {
        queries[k]?.let { k to QueryState(checksum, CrdtState.empty(), it.buildResult(CrdtState.empty(), env), mapOf()) }
      } else null
    }.toMap()

    // With no entries, only the fresh states are merged in. With outdated queries, the entries are
    // replayed in Bootstrap mode over the outdated map alone, so up-to-date queries do not count
    // the same events twice. Otherwise the entries are ignored.
    return if (entries.isEmpty()) {
      Result.create(mergeMaps(states, outdated))
    } else if (outdated.isNotEmpty()) {
      val batch = processBatch(outdated, ext, env, entries, ProcessingMode.Bootstrap)
      Result.create(mergeMaps(states, batch.queries), batch.errors)
    } else {
      Result.create(states)
    }
  }

  fun processBatch(
    states: UserQueries,
    ext: ExternalState,
    env: MutableEnvironment,
    entries: List<QueryContext<P>>,
    mode: ProcessingMode = ProcessingMode.Event
  ): Result {
    val errors = mutableListOf<String>()
    val out = mutableMapOf<String, QueryState>()
    // Each entry runs over the input merged with the results so far, so state builds up across the
    // batch; out holds only the queries that were touched.
    entries.forEach { entry ->
      val result = processQueries(mergeMaps(states, out), ext, env, entry, mode)
      out.putAll(result.queries)
      errors.addAll(result.errors)
    }
    return Result.create(out, errors)
  }

  fun updateEnvironment(
    states: UserQueries,
    ext: ExternalState,
    env: MutableEnvironment,
    input: PartialEnvironment,
    callback: (String, String, String) -> Unit
  ): Result {
    // Only fields present in the input overwrite the environment. Segments are merged into the
    // existing ones, and the tags are recomputed only when segments were given.
    val segments = input.segments?.let { stateMerger.merge(env.segments, it) } ?: env.segments
    input.viewId?.let { env.viewId = it }
    input.sessionId?.let { env.sessionId = it }
    input.lookalikeModels?.let { env.lookalikeModels = it }
    env.segments = segments
    env.segmentTags = if (input.segments == null) env.segmentTags else mapToIdLists(segments)
    env.segmentActivationCallback = callback
    // Runs the queries that depend on the three update pseudo-entry names.
    return processQueries(states, ext, env, emptyEntry, ProcessingMode.UpdateEnvironment)
  }

  fun updateExternalState(
    states: UserQueries,
    ext: ExternalState,
    env: MutableEnvironment
  ): Result =
    processQueries(states, ext, env, emptyEntry, ProcessingMode.UpdateExternalState)

  private fun processQueries(
    states: UserQueries,
    ext: ExternalState,
    env: MutableEnvironment,
    context: QueryContext<P>,
    mode: ProcessingMode
  ): Result {
    val errors = mutableListOf<String>()
    val out = mutableMapOf<String, QueryState>()
    val ids = processQueryIds(mode, states, ext, context)
    // The segment is recorded before any query runs, so queries in this pass see the updated
    // segments.
    recordSegmentNumber(context, env)
    ids.forEach { id ->
      val query = states[id] ?: QueryState(
        checksum = checksums[id] ?: error("No checksum found for id: $id"),
        state = CrdtState.empty(),
        result = QueryResult(false),
        activations = mapOf()
      )
      try {
        out[id] = runQuery(context, env, ext, id, query)
      } catch (e: Throwable) {
        errors.add("Failed to interpret query $id, Got $e")
        out[id] = query
      }
    }
    return Result.create(mergeMaps(states, out), errors)
  }

  private fun runQuery(
    context: QueryContext<P>,
    env: MutableEnvironment,
    ext: ExternalState,
    id: String,
    state: QueryState
  ): QueryState {
    val definition = queries[id] ?: error("No query found with id: $id")
    // A null evaluation contributes nothing; otherwise it is added to the stored state.
    val merged = (definition.evaluate(context, env) ?: CrdtState.empty()).let {
      valueMerger.mergeAdditive(state.state, it)
    }
    // The external state is only merged in for evaluation; the stored state keeps the query's own part.
    val out = merged.let { internal ->
      ext[id]?.let {
        valueMerger.mergeAdditive(internal, it)
      } ?: internal
    }
    // Activations pass through unchanged; UserState tracks them separately.
    return QueryState(
      state.checksum,
      merged,
      definition.buildResult(out, env),
      state.activations
    )
  }

  private fun processQueryIds(
    mode: ProcessingMode,
    states: UserQueries,
    ext: ExternalState,
    entry: QueryContext<P>
  ): List<String> =
    when (mode) {
      // Ids that depend on the entry's name; an unknown name yields no queries.
      ProcessingMode.Event -> dependencies[entry.name] ?: listOf()
      // Restricted to ids in the given states, which during process are the outdated queries only.
      ProcessingMode.Bootstrap -> (dependencies[entry.name] ?: listOf()).filter { id ->
        states.containsKey(id)
      }

      ProcessingMode.UpdateEnvironment -> mutableListOf<String>().apply {
        addAll(dependencies["!UpdateLookalikeModels"] ?: listOf())
        addAll(dependencies["!UpdateSecondPartyData"] ?: listOf())
        addAll(dependencies["!UpdateThirdPartyData"] ?: listOf())
      }.toList()

      // Only external keys that have a configured checksum are run.
      ProcessingMode.UpdateExternalState -> ext.keys.filter { k ->
        checksums.containsKey(k)
      }
    }

  // endregion Engine

  // region Helpers

  private fun extractSegmentNumber(context: QueryContext<P>): Int? =
    if (context.name == "SegmentEntry" || context.name == "SegmentExit") {
      // The value is converted to a double and truncated, so 3.9 becomes 3; a value that cannot be
      // converted gives null.
      context.lookup(listOf("segment_number"))?.let { n -> numberConverter.asDouble(n)?.toInt() }
    } else null

  // endregion Helpers
}
