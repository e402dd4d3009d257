package com.welredor.android

import org.threeten.bp.format.DateTimeFormatter

/**
 * An event's properties: values, lists and nested properties. A value can be a placeholder, which
 * the SDK replaces before it stores the event: with the device's geo and ISP information, or with
 * the classification of the page (PropertyEnricher).
 */
class EventProperties(private val properties: Map<String, Any?>) : Map<String, Any?> by properties {
    /** What a placeholder stands for. */
    enum class Placeholder { Country, City, Isp, Language, Emotion, Keywords, KeywordTexts, Entities, Sentiment, Categories, CategoryLabels }

    /**
     * Prints only the wrapped map, e.g. {a=1}, not the class name.
     */
    override fun toString() = properties.toString()

    companion object {
        // Java-facing factories for the placeholders; each returns its enum constant.
        @JvmStatic fun country() = Placeholder.Country

        @JvmStatic fun city() = Placeholder.City

        @JvmStatic fun isp() = Placeholder.Isp

        @JvmStatic fun language() = Placeholder.Language

        @JvmStatic fun emotion() = Placeholder.Emotion

        @JvmStatic fun keywords() = Placeholder.Keywords

        @JvmStatic fun keywordTexts() = Placeholder.KeywordTexts

        @JvmStatic fun entities() = Placeholder.Entities

        @JvmStatic fun sentiment() = Placeholder.Sentiment

        @JvmStatic fun categories() = Placeholder.Categories

        @JvmStatic fun categoryLabels() = Placeholder.CategoryLabels

        /** Properties of these pairs; a value may be a placeholder or nested properties. */
        @JvmStatic fun of(vararg pairs: Pair<String, Any?>) = EventProperties(mapOf(*pairs))

        /** The format of the "local_time" property: the local date and time with its offset. */
        @JvmStatic fun localTimeFormatter(): DateTimeFormatter = DateTimeFormatter.ISO_OFFSET_DATE_TIME

        /** [first] with [second]'s values over it; either may be null. */
        @JvmStatic fun merge(first: Map<String, Any?>?, second: Map<String, Any?>?) = EventProperties(first.orEmpty() + second.orEmpty())
    }

    /**
     * The builder starts from a copy, so its changes never touch this instance.
     */
    fun toBuilder() = Builder(properties)

    class Builder(properties: Map<String, Any?> = emptyMap()) {
        // Copied so that this builder never writes into the map it was given.
        private val properties = properties.toMutableMap()

        fun with(key: String, value: Any?) = apply { properties[key] = value }

        // Each build takes a snapshot; later with() calls leave earlier results unchanged.
        fun build() = EventProperties(properties.toMap())
    }
}
