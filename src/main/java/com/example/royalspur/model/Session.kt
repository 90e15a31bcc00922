/*
 * Immutable record of an id, a status string and total_amount.
 */
package com.example.royalspur.model

data class Session(
    val id: Int,
    val status: String,
    val total_amount: Double
)
