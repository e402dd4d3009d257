package com.welredor.android.engine.model

/** The workspace's lookalike models, handed to the query engine. */
data class LookalikeData(val lookalikes: List<LookalikeModel>) {
    /** A lookalike model's scores, grouped as the query engine's environment takes them. */
    data class LookalikeModel(val model: String, val scores: Map<String, Map<String, Double>>)

    /** The models as the query engine's environment takes them (model to its scores). */
    fun models() = lookalikes.associate { it.model to it.scores }
}
