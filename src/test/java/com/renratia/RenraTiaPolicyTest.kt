/*
 * Checks how the licensing policy caches server answers, both in the live object and in a new
 * policy built over the same preferences. LICENSED is stored with a validity timestamp thirty days
 * ahead, and NOT_LICENSED revokes access at once. RETRY answers allow a fixed number of plays
 * before access ends.
 */
package com.renratia

import android.content.Context
import com.google.android.vending.licensing.AESObfuscator
import com.google.android.vending.licensing.Policy
import com.google.android.vending.licensing.PreferenceObfuscator
import com.google.android.vending.licensing.ResponseData
import com.renratia.licensing.RenraTiaPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RenraTiaPolicyTest : AppTest() {
    private val obfuscator by lazy { AESObfuscator(ByteArray(16) { it.toByte() }, app.packageName, "device") }
    private val answer = ResponseData(emptyMap())

    private fun policy() = RenraTiaPolicy(app, obfuscator)

    @Test
    fun licensedIsCachedThirtyDaysAndNotLicensedExpiresAtOnce() {
        val policy = policy()
        policy.processServerResponse(Policy.LICENSED, answer)
        assertTrue(policy.allowAccess())
        // A new policy reads the same stored state, so the answer outlives the object.
        assertTrue(policy().allowAccess())
        val stored = PreferenceObfuscator(app.getSharedPreferences("com.renratia.licensing.RenraTiaPolicy", Context.MODE_PRIVATE), obfuscator)
        val days = (stored.getString("validityTimestamp", "0").toLong() - System.currentTimeMillis()) / 86_400_000.0
        assertEquals(30.0, days, 0.01)

        policy.processServerResponse(Policy.NOT_LICENSED, ResponseData(mapOf("LU" to "https://localhost/buy")))
        assertFalse(policy.allowAccess())
        assertFalse(policy().allowAccess())
    }

    @Test
    fun retryAllowsExactlyThreeUnlicensedPlaysAfterTwoRetries() {
        val policy = policy()
        // A first RETRY alone denies access. After a second one, exactly three plays are allowed
        // and the fourth is refused.
        policy.processServerResponse(Policy.RETRY, answer)
        assertFalse(policy.allowAccess())
        policy.processServerResponse(Policy.RETRY, answer)
        repeat(3) { assertTrue(policy.allowAccess()) }
        assertFalse(policy.allowAccess())
        assertTrue(policy().hasReachedMaxUnlicensedPlays())

        // A LICENSED answer clears the unlicensed play count, as a new policy confirms.
        policy.processServerResponse(Policy.LICENSED, answer)
        assertFalse(policy().hasReachedMaxUnlicensedPlays())
    }
}
