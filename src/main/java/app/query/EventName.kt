package app.query

/** The name of the events that a query counts. */
@JvmInline
value class EventName(val value: String)
