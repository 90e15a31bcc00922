package com.example.royalspur.model

import com.google.gson.annotations.SerializedName

/**
 * Service response from backend
 */
data class ServiceItem(
    @SerializedName("id")
    val id: Int,
    
    @SerializedName("service_id")
    val serviceId: Int,
    
    @SerializedName("service_name")
    val name: String,
    
    @SerializedName("price")
    val price: Double,
    
    @SerializedName("workers")
    val workers: List<String> = emptyList(),
    
    @SerializedName("status")
    val status: String? = null
)
