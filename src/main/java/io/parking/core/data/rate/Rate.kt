/*
 * Describes a zone's price list: named shortcut durations with fixed fees, or a ladder of
 * increments each with its parking fee, plus currency, timezone and whether the zone is open.
 */
package io.parking.core.data.rate

import org.threeten.bp.OffsetDateTime

data class Rate(val currency: String?, val createdAt: OffsetDateTime, val timezone: String, val isOpen: Boolean?,
                val isShortcutsOnly: Boolean, val shortcuts: List<Shortcut>?, val increments: Increments?) {
    data class Shortcut(val description: String, val label: String, val name: String, val duration: Long, val fee: Float)
    data class Increments(val rates: List<Rate>) {
        data class Rate(val increment: Long, val fees: Fees)
        data class Fees(val parkingFee: Float)
    }
}
