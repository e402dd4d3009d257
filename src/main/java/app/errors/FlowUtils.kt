package app.errors

import app.logging.Logger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onEach

/**
 * Logs [header] and then every element of each emitted list.
 */
public fun <T> Flow<List<T>>.log(logger: Logger, header: String): Flow<List<T>> =
    this.onEach { list ->
        logger.debug { "$header:" }
        // An empty list logs only the header line.
        list.forEach {
            logger.debug { "$it" }
        }
    }
