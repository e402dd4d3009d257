package functional

/**
 * The project's optional value: [Present] holds a value, [Absent] holds none. The Moshi set reads
 * and writes it through OptionalAdapterFactory.
 */
sealed class Maybe<out T> {
    fun <R> map(transform: (T) -> R): Maybe<R> = when (this) {
        is Present -> Present(transform(value))
        is Absent -> Absent
    }

    fun <R> flatMap(transform: (T) -> Maybe<R>): Maybe<R> = when (this) {
        is Present -> transform(value)
        is Absent -> Absent
    }

    /**
     * A kept value returns this instance rather than a copy.
     */
    fun filter(predicate: (T) -> Boolean): Maybe<T> = when (this) {
        is Present -> if (predicate(value)) this else Absent
        is Absent -> Absent
    }

    val isPresent: Boolean get() = this is Present

    companion object {
        /**
         * absent and empty are the same: both give the single Absent object.
         */
        fun <T> absent(): Maybe<T> = Absent

        fun <T> empty(): Maybe<T> = Absent
    }
}

/**
 * Can hold null when T is nullable; maybeOf never builds such a Present.
 */
data class Present<out T>(val value: T) : Maybe<T>()

object Absent : Maybe<Nothing>() {
    /**
     * Without this an object prints its class name and hash.
     */
    override fun toString() = "Absent"
}

/** Present when [value] is not null. */
fun <T> maybeOf(value: T?): Maybe<T> = if (value == null) Absent else Present(value)

fun <T> T?.toMaybe(): Maybe<T> = maybeOf(this)

fun <T> Maybe<T>.getOrElse(default: () -> T): T = when (this) {
    is Present -> value
    is Absent -> default()
}

infix fun <T> Maybe<T>.orElse(default: () -> T): T = getOrElse(default)

fun <T> Maybe<T>.orNull(): T? = when (this) {
    is Present -> value
    is Absent -> null
}
