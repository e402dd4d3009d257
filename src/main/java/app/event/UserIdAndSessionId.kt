/*
 * Pairs a user id with the session id published for it.
 */
package app.event

data class UserIdAndSessionId(val userId: String, val sessionId: String)
