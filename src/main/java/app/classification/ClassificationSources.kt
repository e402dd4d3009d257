package app.classification

import com.welredor.android.classificationmodels.api.model.ClmSegmentationResponse
import kotlinx.coroutines.flow.Flow

/** The GAM and Xandr activations of the user's classification-model segments. */
internal interface ActivationsSource {
    val classificationModelActivations: Flow<ClassificationModelActivations>
}

/** The user's classification-model cohorts. */
internal interface ClassificationDataSource {
    val classificationModelCohorts: Flow<List<String>>
}

/**
 * Maps the response's gam and xandrSsp fields, in that order, into the activations.
 */
internal fun ClmSegmentationResponse.toActivations() = ClassificationModelActivations(gam, xandrSsp)
