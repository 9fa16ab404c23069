/*
 * RxJava helpers: a click stream that takes over the view's click listener while subscribed, and a
 * shorthand for adding to a CompositeDisposable.
 */
package tc

import android.view.View
import io.reactivex.Observable
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit

/** Clicks on this view, the first of each 500 ms window only. */
fun View.throttleClicks(): Observable<Unit> = Observable.create<Unit> { emitter ->
    setOnClickListener { emitter.onNext(Unit) }
    // Disposing clears the listener, which also removes any listener set on the view since.
    emitter.setCancellable { setOnClickListener(null) }
}.throttleFirst(500, TimeUnit.MILLISECONDS)

fun CompositeDisposable.addTo(disposable: Disposable) {
    add(disposable)
}
