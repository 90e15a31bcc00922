/*
 * Pairs a session id and amount with a creation time kept as plain text.
 */
package com.example.royalspur.model

data class WorkerEarning(
    val sessionId: Int,
    val amount: Double,
    val createdAt: String
)
