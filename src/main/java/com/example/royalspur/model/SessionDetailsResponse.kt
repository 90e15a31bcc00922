/*
 * Holds one session's details as Gson parses them; each @SerializedName maps a snake_case JSON
 * key, such as total_amount, to its property.
 */
package com.example.royalspur.model

import com.google.gson.annotations.SerializedName

data class SessionDetailsResponse(
    @SerializedName("id") val id: Int,
    @SerializedName("status") val status: String,
    @SerializedName("total_amount") val totalAmount: Double,
    @SerializedName("services") val services: List<ServiceItem>,
    @SerializedName("workers") val workers: List<WorkerItem>
)
