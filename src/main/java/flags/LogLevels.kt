/*
 * Holds the integer constants ONE, TWO and the private THREE, each passed unchanged through
 * identity.
 */
package flags

class LogLevels {

    companion object {
        val ONE: Int = identity(1)

        val TWO: Int = identity(2)

        private val THREE: Int = identity(3)

        fun identity(value: Int): Int {
            return value
        }
    }
}
