/*
 * Each call returns an RxJava Single or Completable that does nothing until subscribed;
 * AuthorizationEventProvider is what subscribes to them here.
 */
package io.parking.core.data.api

import io.parking.core.data.rate.Rate
import io.parking.core.data.session.Session
import io.parking.core.data.session.SessionState
import io.parking.core.data.zone.Zone
import io.reactivex.Completable
import io.reactivex.Single

/** The parking server's account, session and zone calls. */
interface ParkingService {
    fun sessionState(): Single<SessionState>
    fun sessions(): Single<List<Session>>
    fun session(id: Long): Single<Session>
    fun zone(id: Long): Single<Zone>
    /** The rate of the session's zone for an extension: it starts at the session's end. */
    fun rate(sessionId: Long): Single<Rate>
    /**
     * Completes with no value when the change succeeds.
     */
    fun setSmsReminders(sessionId: Long, enabled: Boolean): Completable
}
