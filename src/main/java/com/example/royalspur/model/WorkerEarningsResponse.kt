/*
 * Groups three Double totals with a history list of WorkerEarning entries.
 */
package com.example.royalspur.model

data class WorkerEarningsResponse(
    val totalEarned: Double,
    val adjustments: Double,
    val finalBalance: Double,
    val history: List<WorkerEarning>
)
