/*
 * Failed server response carrying an optional error code and a message.
 */
package debug

data class ErrorResponse(val code: Int?, val message: String) : ServerResponse {

    override val status: String = "Failed"

    override fun toString(): String = "Error(code=$code, message=$message)"

}
