/*
 * Raw persisted budget fields; exists tells whether any record was found.
 */
package app.airplay

data class StoredStreamBudget(
    val usedSeconds: Int,
    val rewardSeconds: Int,
    val budgetDay: String,
    val allowanceSeconds: Int,
    val economyVersion: Int,
    val exists: Boolean,
)
