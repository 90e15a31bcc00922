/*
 * Groups a worker's numeric id, name and role string into one immutable value.
 */
package com.example.royalspur.model

data class AuthResponse(
    val workerId: Int,
    val name: String,
    val role: String
)
