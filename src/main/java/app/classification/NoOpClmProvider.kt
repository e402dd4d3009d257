package app.classification

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

internal class NoOpClmProvider : ClassificationDataSource, ActivationsSource {
    override fun classificationModelActivations(): Flow<ClassificationModelActivations> =
        flow {
            emit(
                ClassificationModelActivations(
                    emptyList(),
                    emptyList(),
                ),
            )
        }

    override fun classificationModelCohorts(): Flow<List<String>> =
        flow {
            emit(
                emptyList(),
            )
        }
}
