package com.example.royalspur.model

// ==================== SESSION MODELS ====================

data class CreateSessionRequest(
    val workerId: Int
)
