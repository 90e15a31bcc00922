/*
 * Carries a name, username and password as one immutable value.
 */
package com.example.royalspur.model

data class RegisterRequest(
    val name: String,
    val username: String,
    val password: String
)
