package app.reactive

import app.cache.ValueHolder
import io.reactivex.Single

/** The held value while there is one, else [load]'s value, which is then held. */
fun <T : Any> ValueHolder<T>.getOrLoad(load: () -> Single<T>): Single<T> =
    Single.defer { get()?.let { Single.just(it) } ?: load().doOnSuccess(::set) }
