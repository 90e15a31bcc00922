/*
 * Declares the Retrofit endpoints for registration and login, work sessions, services, tasks and
 * worker earnings, each returning an unexecuted Call that the caller must execute or enqueue.
 * Braced placeholders in each path are filled from the matching @Path ids, @Body objects are
 * serialized by the converter set on the Retrofit instance (Gson in RetrofitClient), and relative
 * paths resolve against that instance's base URL.
 */
package com.example.royalspur.api

import com.example.royalspur.model.AddServiceRequest
import com.example.royalspur.model.AuthResponse
import com.example.royalspur.model.CreateSessionRequest
import com.example.royalspur.model.JoinServiceRequest
import com.example.royalspur.model.LoginRequest
import com.example.royalspur.model.RegisterRequest
import com.example.royalspur.model.Service
import com.example.royalspur.model.ServiceTask
import com.example.royalspur.model.Session
import com.example.royalspur.model.SessionDetailsResponse
import com.example.royalspur.model.WorkerEarningsResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {

    // AUTH
    @POST("auth/register")
    fun register(@Body request: RegisterRequest): Call<AuthResponse>

    @POST("auth/login")
    fun login(@Body request: LoginRequest): Call<AuthResponse>

    // SESSIONS
    @POST("sessions")
    fun createSession(@Body request: CreateSessionRequest): Call<Session>

    /**
     * No body is sent here; both ids travel in the path, and the reply is typed Any, so no model
     * is bound to it.
     */
    @POST("sessions/{sessionId}/workers/{workerId}")
    fun joinSession(
        @Path("sessionId") sessionId: Int,
        @Path("workerId") workerId: Int
    ): Call<Any>

    @GET("sessions")
    fun getSessions(): Call<List<Session>>

    @GET("sessions/active")
    fun getActiveSessions(): Call<List<Session>>

    @GET("sessions/{sessionId}")
    fun getSessionDetails(
        @Path("sessionId") sessionId: Int
    ): Call<SessionDetailsResponse>

    /**
     * The worker id goes in the query string rather than the path, so sessionId 5 and workerId 9
     * request sessions/5/pay?workerId=9; the reply is read as a string-to-string map.
     */
    @POST("sessions/{sessionId}/pay")
    fun paySession(
        @Path("sessionId") sessionId: Int,
        @Query("workerId") workerId: Int
    ): Call<Map<String, String>>

    // SERVICES
    @GET("services")
    fun getServices(): Call<List<Service>>

    @POST("sessions/{sessionId}/services")
    fun addService(
        @Path("sessionId") sessionId: Int,
        @Body request: AddServiceRequest
    ): Call<Any>

    /**
     * Unlike addService, the service id is part of the path and the joining details travel in the
     * body.
     */
    @POST("sessions/{sessionId}/services/{serviceId}/join")
    fun joinService(
        @Path("sessionId") sessionId: Int,
        @Path("serviceId") serviceId: Int,
        @Body request: JoinServiceRequest
    ): Call<Any>

    // TASKS
    @GET("services/{serviceId}/tasks")
    fun getServiceTasks(
        @Path("serviceId") serviceId: Int
    ): Call<List<ServiceTask>>

    // EARNINGS
    @GET("workers/{workerId}/earnings")
    fun getWorkerEarnings(
        @Path("workerId") workerId: Int
    ): Call<WorkerEarningsResponse>
}
