/*
 * Implements both classification sources with cold flows that each emit one empty value per
 * collector and then complete.
 */
package app.classification

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class NoOpClmProvider : ClassificationDataSource, ActivationsSource {
    override val classificationModelActivations: Flow<ClassificationModelActivations> =
        flow {
            emit(
                ClassificationModelActivations(
                    emptyList(),
                    emptyList(),
                ),
            )
        }

    /**
     * No cohorts are ever reported; each collector gets one empty list.
     */
    override val classificationModelCohorts: Flow<List<String>> =
        flow {
            emit(
                emptyList(),
            )
        }
}
