package com.example.royalspur.model

// ==================== AUTHENTICATION MODELS ====================

data class AuthResponse(
    val workerId: Int,
    val name: String,
    val role: String
)
