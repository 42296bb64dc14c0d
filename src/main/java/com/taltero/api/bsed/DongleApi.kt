package com.taltero.api.bsed

import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header

interface DongleApi {

    @GET("connect.json")
    fun connectToWifi(@Header("X-Custom-ssid") ssid: String, @Header("X-Custom-pwd") pwd: String): Call<Void>

    @GET("ap.json")
    fun getAccessPoints(): Call<Any?>

    @GET("status.json")
    fun getConnectionInfo(): Call<ConnectionStatus>
}

/** What status.json tells: the network the dongle was last asked to join, and whether it is on it. */
data class ConnectionStatus(val ssid: String?, val connected: Boolean)

/** The dongle at ip ("host" or "host:port"). */
fun dongleApi(ip: String): DongleApi = Retrofit.Builder()
    .baseUrl("http://$ip/")
    .addConverterFactory(GsonConverterFactory.create())
    .build()
    .create(DongleApi::class.java)
