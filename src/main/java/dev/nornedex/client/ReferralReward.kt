/*
 * Holds one granted referral bonus, its hours and revoked flag.
 */
package dev.nornedex.client

data class ReferralReward(val grantedAt: String, val bonusHours: Long, val revoked: Boolean)
