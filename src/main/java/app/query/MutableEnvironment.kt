/*
 * Defines a mutable environment holding nested segment maps, lookalike model scores, segment tags,
 * optional session and view ids and an activation callback. The factory returns a private
 * implementation that starts with empty maps, null ids and a callback that does nothing.
 */
package app.query

interface MutableEnvironment {
    var segments: Map<String, Map<String, Boolean>>

    var segmentActivationCallback: (String, String, String) -> Unit

    var sessionId: String?

    var lookalikeModels: Map<String, Map<String, Map<String, Double>>>

    var segmentTags: Map<String, List<String>>

    var viewId: String?

    val timestamp: Long

    companion object MutableEnvironmentFactory {
        fun create(timestamp: () -> Long): MutableEnvironment =
            MutableEnvironmentImpl(timestamp)
    }
}

private class MutableEnvironmentImpl(private val timestampProvider: () -> Long) : MutableEnvironment {
    override var segments: Map<String, Map<String, Boolean>> = mapOf()

    override var segmentActivationCallback: (String, String, String) -> Unit = { _, _, _ -> }

    override var sessionId: String? = null

    override var lookalikeModels: Map<String, Map<String, Map<String, Double>>> = mapOf()

    override var segmentTags: Map<String, List<String>> = mapOf()

    override var viewId: String? = null

    /**
     * Calls the provider on every read and caches nothing, so two reads can return different
     * values.
     */
    override val timestamp: Long
        get() = timestampProvider()
}
