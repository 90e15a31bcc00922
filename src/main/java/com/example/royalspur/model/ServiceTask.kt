/*
 * Immutable task record holding its own id, a serviceId and a percentage.
 */
package com.example.royalspur.model

data class ServiceTask(
    val id: Int,
    val serviceId: Int,
    val name: String,
    val percentage: Double
)
