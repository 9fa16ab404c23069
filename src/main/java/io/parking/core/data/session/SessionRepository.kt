/*
 * Reads sessions through the injected service, with each call wrapped by the authorization-aware
 * api helper. get returns a LiveData resource for one session, and the other method picks out the
 * session that ends soonest.
 */
package io.parking.core.data.session

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.api.AuthorizationEventProvider
import io.parking.core.data.api.ParkingService
import util.Clock

class SessionRepository(private val service: ParkingService, private val api: AuthorizationEventProvider) {
    fun get(id: Long): LiveData<Resource<Session>> = api.resource(service.session(id))

    /** The session ending first within [withinMinutes] from now: among the active ones when [active]. */
    fun getSessionExpiringFirst(active: Boolean, withinMinutes: Long): LiveData<Session> {
        // The LiveData gets a value only when some session matches; with no data or no match it
        // never gets one, so observers never fire.
        val result = MutableLiveData<Session>()
        api.request(service.sessions()) { resource ->
            val now = Clock.now()
            // Example with withinMinutes 30 and active true: a session that ended 10 minutes ago
            // is dropped, one ending in 20 minutes is kept, and one ending in 45 minutes is
            // dropped; of those kept, the earliest end wins.
            resource.data
                ?.filter { (!active || it.endTime.isAfter(now)) && it.endTime.isBefore(now.plusMinutes(withinMinutes)) }
                ?.minByOrNull { it.endTime }
                ?.let { result.value = it }
        }
        return result
    }
}
