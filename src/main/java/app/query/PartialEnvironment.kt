/*
 * Carries an optional subset of environment values; all fields default to null, so
 * PartialEnvironment() means no change.
 */
package app.query

data class PartialEnvironment(
    val sessionId: String? = null,
    val viewId: String? = null,
    val segments: Map<String, Map<String, Boolean>>? = null,
    val lookalikeModels: Map<String, Map<String, Map<String, Double>>>? = null,
)
