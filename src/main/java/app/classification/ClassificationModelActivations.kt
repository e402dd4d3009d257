/*
 * Carries two activation string lists, gam and xandr, as one value.
 */
package app.classification

internal data class ClassificationModelActivations(
    val gamActivations: List<String>,
    val xandrActivations: List<String>,
)
