/*
 * Carries a username and password; role defaults to "WORKER" when omitted.
 */
package com.example.royalspur.model

data class LoginRequest(
    val username: String,
    val password: String,
    val role: String = "WORKER"
)
