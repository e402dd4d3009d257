/*
 * Builds a `SizeResult` from Int width and height, widening both values to Long.
 */
package admob

class SizeResultFactory {



    companion object {
        fun createSizeResult(kind: String, width: Int, height: Int): SizeResult {
            return SizeResult(kind, width.toLong(), height.toLong())
        }
    }

}
