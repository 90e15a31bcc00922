/*
 * Wraps a single worker id in an immutable value with generated equality.
 */
package com.example.royalspur.model

data class SessionWorker(
    val workerId: Int
)
