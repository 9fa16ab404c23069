/*
 * Models a parking session as the server returns it: its zone, an optional space or vehicle, its
 * start and end, the total and currency, and an optional wallet. Alongside it sit the account
 * settings loaded with sessions, and the prompt texts and grace periods that session screens read.
 */
package io.parking.core.data.session

import io.parking.core.data.zone.Zone
import org.threeten.bp.OffsetDateTime

data class Session(val id: Long, val zone: Zone, val space: Space?, val vehicle: Vehicle?, val startTime: OffsetDateTime,
                   val endTime: OffsetDateTime, val total: Float, val currency: String, val wallet: Wallet?) {
    /**
     * ControllerActivity shows the space number and falls back to the vehicle's plate when there
     * is no space.
     */
    data class Space(val number: String)
    data class Vehicle(val licensePlateNumber: String)
    data class Wallet(val balance: Float)
}

/** The account's parking settings, loaded with the sessions. */
data class SessionState(val isSearchAllowed: Boolean, val searchText: String?, val canQuickPark: Boolean,
                        val quickParkZoneIds: List<Long>, val zoneOptions: List<ZoneOption>, val options: SessionOptions) {
    data class ZoneOption(val id: Long, val name: String)
}

/**
 * Every field has a default, so SessionOptions() is an empty set of options; SettingsRepository
 * starts with exactly that.
 */
data class SessionOptions(val createSessionPrompt: String? = null, val quickParkPrompt: String? = null,
                          val gracePeriods: List<GracePeriod> = emptyList()) {
    data class GracePeriod(val durationLimit: Long, val minutes: Long)
}
