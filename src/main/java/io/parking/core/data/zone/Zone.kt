/*
 * A parking zone with its display number, name, timezone id, feature flags and open state;
 * occupancy may be absent.
 */
package io.parking.core.data.zone

data class Zone(val id: Long, val number: String, val name: String, val timeZone: String,
                val settings: Settings, val isOpen: Boolean, val occupancy: Occupancy?) {
    data class Settings(val extensionsEnabled: Boolean, val isCommercial: Boolean, val smsEnabled: Boolean)
    data class Occupancy(val open: Boolean)
}
