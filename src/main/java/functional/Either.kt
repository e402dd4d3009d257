package functional

/** A value that is either a [Left] (by convention a failure) or a [Right] (a success). */
sealed class Either<out L, out R> {
    data class Left<out L>(val value: L) : Either<L, Nothing>()

    data class Right<out R>(val value: R) : Either<Nothing, R>()

    /**
     * These widen to Either, so a Left and a Right can share one variable without a cast or
     * explicit type.
     */
    companion object {
        fun <L> left(value: L): Either<L, Nothing> = Left(value)

        fun <R> right(value: R): Either<Nothing, R> = Right(value)
    }
}

/** False for errors that must not be caught: virtual machine errors, thread death, linkage errors and interrupts. */
fun nonFatal(throwable: Throwable): Boolean = when (throwable) {
    is VirtualMachineError, is ThreadDeath, is InterruptedException, is LinkageError -> false
    else -> true
}
