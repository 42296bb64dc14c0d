package com.taltero.api

import com.taltero.BuildConfig
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface Api {

    /** The server's answer is the auth response as it comes: JSON with jti and userId. */
    @FormUrlEncoded
    @POST("login")
    fun auth(@Field("email") email: String, @Field("password") password: String): Call<String>
}

/** The system property taltero.authUrl, where set, takes the place of BuildConfig.BASE_AUTH_URL. */
fun provideApi(): Api = Retrofit.Builder()
    .baseUrl(System.getProperty("taltero.authUrl") ?: BuildConfig.BASE_AUTH_URL)
    .addConverterFactory(ScalarsConverterFactory.create())
    .build()
    .create(Api::class.java)
