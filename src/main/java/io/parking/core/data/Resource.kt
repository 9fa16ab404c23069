/*
 * Resource wraps a server answer as status, data, message and error; reObserve re-registers an
 * observer without adding a duplicate.
 */
package io.parking.core.data

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import io.parking.core.data.api.ApiError

enum class Status { SUCCESS, ERROR, LOADING }

/** A server answer as the screens see it: the error's type is the message. */
data class Resource<out T>(val status: Status, val data: T?, val message: String?, val error: ApiError?) {
    companion object {
        fun <T> success(data: T) = Resource(Status.SUCCESS, data, null, null)
        fun <T> loading() = Resource<T>(Status.LOADING, null, null, null)
        /**
         * The message is the ApiError type when the throwable is an ApiError, and otherwise the
         * exception's message.
         */
        fun <T> error(e: Throwable) = Resource<T>(Status.ERROR, null, (e as? ApiError)?.type ?: e.message, e as? ApiError)
    }
}

fun <T> LiveData<T>.reObserve(owner: LifecycleOwner, observer: Observer<T>) {
    // Removing first means a second call attaches the observer once, under the new owner.
    removeObserver(observer)
    observe(owner, observer)
}
