package debug

/** How the server answered a request that a debug action records. */
interface ServerResponse {
    /**
     * Free text naming the outcome; AliasPublished always reports "Succeeded".
     */
    val status: String
}
