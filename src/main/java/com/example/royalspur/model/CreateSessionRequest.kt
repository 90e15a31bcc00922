/*
 * Wraps a single worker id in a one-field immutable data value.
 */
package com.example.royalspur.model

data class CreateSessionRequest(
    val workerId: Int
)
