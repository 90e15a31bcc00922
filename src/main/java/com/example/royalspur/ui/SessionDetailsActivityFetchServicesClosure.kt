package com.example.royalspur.ui

import android.util.Log
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SessionDetailsActivityFetchServicesClosure(
    private val forceRefresh: Boolean,
    private val activity: SessionDetailsActivity
) : Callback<List<com.example.royalspur.model.Service>> {
    override fun onResponse(
        call: Call<List<com.example.royalspur.model.Service>>,
        response: Response<List<com.example.royalspur.model.Service>>
    ) {
        if (!response.isSuccessful) return

        val newServices = response.body() ?: emptyList()
        if (!forceRefresh && newServices == activity.services) return

        activity.services = newServices

        activity.runOnUiThread {
            // renderServicesGrid keeps the search filter
            activity.renderServicesGrid()
        }
    }

    override fun onFailure(call: Call<List<com.example.royalspur.model.Service>>, t: Throwable) {
        Log.e("API", "Error: ${t.message}")
    }
}
