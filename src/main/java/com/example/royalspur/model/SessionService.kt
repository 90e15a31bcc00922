/*
 * Record pairing a service id and a worker id with a Double price, compared by value.
 */
package com.example.royalspur.model

data class SessionService(
    val serviceId: Int,
    val workerId: Int,
    val price: Double
)
