package com.example.royalspur.model

/**
 * Add Service to Session Request
 */
data class AddServiceRequest(
    val serviceId: Int,
    val workerId: Int
)
