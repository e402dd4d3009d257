/*
 * Mirrors the nested JSON of a page classification. Emotion and sentiment sit under a document
 * object, keywords and entities share one shape, and every field is nullable, so missing parts
 * read as null.
 */
package com.welredor.android.event.api.model

/** The classification of a page: its language, emotion, keywords, entities, sentiment and categories. */
data class WatsonInformation(
    val language: String?,
    val emotion: Emotion?,
    val keywords: List<Keyword>?,
    val entities: List<Keyword>?,
    val sentiment: Sentiment?,
    val categories: List<Category>?,
) {
    data class Emotion(val document: EmotionDocument?)

    /**
     * Maps each emotion name to its score.
     */
    data class EmotionDocument(val emotion: Map<String, Double>?)

    data class Keyword(val relevance: Double?, val text: String?)

    data class Sentiment(val document: SentimentDocument?)

    data class SentimentDocument(val label: String?, val score: Double?)

    data class Category(val label: String?, val score: Double?)
}
