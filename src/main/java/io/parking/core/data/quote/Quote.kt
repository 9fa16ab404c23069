/*
 * Quote is the server's priced offer, and QuoteRequest is what is sent to get one.
 */
package io.parking.core.data.quote

import org.threeten.bp.OffsetDateTime

data class Quote(val id: Long, val total: Float, val currency: String, val expiresAt: OffsetDateTime,
                 val paymentMethods: List<String>)

/**
 * True only when the list is exactly ["wallet"]; an extra method or a duplicate makes it false.
 */
fun Quote.isWalletOnly() = paymentMethods == listOf("wallet")

/** A quote for a new session in a zone, or for [duration] more minutes of an existing session. */
data class QuoteRequest(val zoneId: Long, val sessionId: Long?, val spaceNumber: String?, val licensePlate: String?,
                        val duration: Long)
