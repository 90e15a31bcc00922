/*
 * Worker id and name record whose fields Gson maps to and from the JSON keys "id" and "name".
 */
package com.example.royalspur.model

import com.google.gson.annotations.SerializedName

data class WorkerItem(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val name: String
)
