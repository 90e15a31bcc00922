/*
 * Immutable value pairing a worker id with a task id; equality compares both.
 */
package com.example.royalspur.model

data class JoinServiceRequest(
    val workerId: Int,
    val taskId: Int
)
