/*
 * Keeps four kinds of user data (int segments, reaction maps, string cohorts and activation maps)
 * in nullable slots, each paired with a MutableValue fetcher. Each save method writes both the
 * slot and its fetcher. Each get-or-fetch method fills an empty slot from its fetcher, then
 * returns the slot or an empty default. The update and current names forward to these methods, and
 * the user id is read through the session provider.
 */
package sdk.core

import app.errors.MutableValue
import functional.Maybe
import functional.orNull
import sdk.core.SdkComponents as DependencyContainer

interface StateStore {
    /**
     * The slot is written first, then the fetcher, so both hold the same list and a later read is
     * answered from the slot.
     */
    fun saveSegments(segments: List<Int>) {
        setSegments(segments)
        segmentsFetcher.set(segments)
    }

    /**
     * The id is only reached through the session's userIdSource, so it depends on sessionProvider
     * holding a session.
     */
    fun getUserId(): String? =
        sessionProvider.map { it.userIdSource }.map { it.userId() }.orNull()

    /**
     * Only null counts as unloaded: a stored empty list is returned as is and the fetcher is not
     * read again.
     */
    fun getSegmentsOrFetch(): List<Int> {
        if (getSegments() == null) {
            setSegments(segmentsFetcher.get())
        }
        // If the slot is still null after the fetch, the caller gets an empty list rather than
        // null.
        return getSegments() ?: emptyList()
    }

    fun saveReactions(reactions: Map<String, List<Int>>) {
        setReactions(reactions)
        reactionsFetcher.set(reactions)
    }

    fun getReactionsOrFetch(): Map<String, List<Int>> {
        if (getReactions() == null) {
            setReactions(reactionsFetcher.get())
        }
        return getReactions() ?: emptyMap()
    }

    fun saveCohorts(cohorts: List<String>) {
        setCohorts(cohorts)
        cohortsFetcher.set(cohorts)
    }

    fun getCohortsOrFetch(): List<String> {
        if (getCohorts() == null) {
            setCohorts(cohortsFetcher.get())
        }
        return getCohorts() ?: emptyList()
    }

    fun saveActivations(activations: Map<String, List<String>>) {
        setActivations(activations)
        activationsFetcher.set(activations)
    }

    fun getActivationsOrFetch(): Map<String, List<String>> {
        if (getActivations() == null) {
            setActivations(activationsFetcher.get())
        }
        return getActivations() ?: emptyMap()
    }

    /**
     * A slot supplied by the implementer, where null means nothing has been loaded yet.
     */
    fun getSegments(): List<Int>?

    fun setSegments(value: List<Int>?)

    fun getReactions(): Map<String, List<Int>>?

    fun setReactions(value: Map<String, List<Int>>?)

    fun getCohorts(): List<String>?

    fun setCohorts(value: List<String>?)

    fun getActivations(): Map<String, List<String>>?

    fun setActivations(value: Map<String, List<String>>?)

    val sessionProvider: Maybe<DependencyContainer>

    val segmentsFetcher: MutableValue<List<Int>>

    val reactionsFetcher: MutableValue<Map<String, List<Int>>>

    val cohortsFetcher: MutableValue<List<String>>

    val activationsFetcher: MutableValue<Map<String, List<String>>>

    // The same state under the SDK's names: what is held, where it is kept, and the updates and reads.
    val components: arrow.core.Option<DependencyContainer>

    val segmentsRepository: MutableValue<List<Int>>

    val reactionsRepository: MutableValue<Map<String, List<Int>>>

    val cohortsRepository: MutableValue<List<String>>

    val activationsRepository: MutableValue<Map<String, List<String>>>

    /**
     * These forward to the save and get-or-fetch methods, so overriding those also changes these.
     */
    fun updateSegments(segments: List<Int>) = saveSegments(segments)

    fun updateReactions(reactions: Map<String, List<Int>>) = saveReactions(reactions)

    fun updateCohorts(cohorts: List<String>) = saveCohorts(cohorts)

    fun updateActivations(activations: Map<String, List<String>>) = saveActivations(activations)

    fun currentSegments() = getSegmentsOrFetch()

    fun currentReactions() = getReactionsOrFetch()

    fun currentCohorts() = getCohortsOrFetch()

    fun currentActivations() = getActivationsOrFetch()

    fun currentUserId() = getUserId()
}
