/*
 * request runs a Single on the io scheduler and turns its result or error into a Resource. A 401
 * also emits UNAUTHORIZED, and the result is posted to the main thread through a Handler. resource
 * wraps that in LiveData that starts as LOADING.
 */
package io.parking.core.data.api

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject

/** An error answer of the server: its HTTP code and its error type. */
class ApiError(val code: Int, val type: String) : Exception(type)

/** Runs the app's server calls and publishes UNAUTHORIZED whenever the server answers 401. */
class AuthorizationEventProvider {
    enum class Event { UNAUTHORIZED }

    /**
     * A PublishSubject gives subscribers only the events emitted after they subscribe.
     */
    private val events = PublishSubject.create<Event>()
    private val main = Handler(Looper.getMainLooper())

    /**
     * BUFFER keeps every event for a slow subscriber instead of dropping any.
     */
    fun toFlowable(): Flowable<Event> = events.toFlowable(BackpressureStrategy.BUFFER)

    /** Runs [call] on the io scheduler and hands its result to [onResult] on the main thread. */
    fun <T> request(call: Single<T>, onResult: (Resource<T>) -> Unit): Disposable =
        call.subscribeOn(Schedulers.io())
            .map { Resource.success(it) }
            .onErrorReturn { e ->
                if ((e as? ApiError)?.code == 401) events.onNext(Event.UNAUTHORIZED)
                // Errors become a Resource, so the subscriber never receives onError.
                Resource.error(e)
            }
            .subscribe { result -> main.post { onResult(result) } }

    fun <T> resource(call: Single<T>): LiveData<Resource<T>> =
        MutableLiveData(Resource.loading<T>()).also { live -> request(call) { live.value = it } }
}
