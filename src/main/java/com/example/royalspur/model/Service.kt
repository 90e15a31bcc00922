/*
 * Groups a price and company_percent with the list of ServiceTask entries.
 */
package com.example.royalspur.model

data class Service(
    val id: Int,
    val name: String,
    val price: Double,
    val company_percent: Double,
    val tasks: List<ServiceTask>
)
