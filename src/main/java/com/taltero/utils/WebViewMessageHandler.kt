/*
 * Handles a message that holds a JSON object with "ip" and "pathname". It chooses a dongle API
 * call by the pathname with its slashes removed. The completion gets a Boolean for connect
 * requests and a JSON string for the other requests. It runs asynchronously on the Retrofit
 * callback.
 */
package com.taltero.utils

import android.util.Log
import com.taltero.api.bsed.ConnectionStatus
import com.taltero.api.bsed.dongleApi
import com.google.gson.Gson
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

fun handleFetchDongleMessage(data: String, completion: (Any) -> Unit) {
    // This takes the text from the first "{" to the last "}": "x({\"a\":1})" becomes "{\"a\":1}".
    // A message without braces throws here, outside the try, and so does invalid JSON on the next
    // line.
    val jData = data.substring(data.indexOf("{"), data.lastIndexOf("}") + 1)
    val json = JSONObject(jData)

    try {
        val ip = json.getString("ip")
        val pathname = json.getString("pathname")

        val requestInfo = RequestInfo(ip, pathname)
        print(requestInfo)
        // Every slash is removed, so "/ap.json" and "ap.json/" both match. An unmatched pathname
        // never calls completion.
        when (requestInfo.pathname.replace("/", "")) {
            "connect.json" ->
                json.getJSONObject("headers").apply {
                    // If either header is missing, a JSONException is thrown and caught below, and
                    // completion is not called.
                    val ssid = getString("X-Custom-ssid")
                    val pwd = getString("X-Custom-pwd")
                    // If the call is null, nothing is enqueued and completion never fires.
                    dongleApi(requestInfo.ip).connectToWifi(ssid, pwd)?.enqueue(object : Callback<Void> {
                        override fun onFailure(call: Call<Void>, t: Throwable) {
                            Log.d("connect.json error", t.toString())
                            completion(false)
                        }

                        override fun onResponse(call: Call<Void>, response: Response<Void>) {
                            // Any HTTP response reports true, even an error status. Only a
                            // transport failure reports false.
                            completion(true)
                        }
                    })
                }
            "ap.json" ->
                dongleApi(requestInfo.ip)
                        .getAccessPoints()
                        .enqueue(object : Callback<Any?> {
                            override fun onFailure(call: Call<Any?>, t: Throwable) {
                                Log.d("ap.json error", t.toString())
                                completion("[]")
                            }

                            override fun onResponse(call: Call<Any?>, response: Response<Any?>) {
                                // A null body serialises to "null".
                                completion(Gson().toJson(response.body()))
                            }
                        })
            "status.json" ->
                dongleApi(requestInfo.ip)
                        .getConnectionInfo()
                        .enqueue(object : Callback<ConnectionStatus> {
                            override fun onFailure(call: Call<ConnectionStatus>, t: Throwable) {
                                Log.d("status.json error", t.toString())
                                completion("{}")
                            }

                            override fun onResponse(call: Call<ConnectionStatus>, response: Response<ConnectionStatus>) {
                                completion(Gson().toJson(response.body()))
                            }
                        })
        }
    } catch (e: Exception) {
        System.out.print(e)
    }
}

private data class RequestInfo(val ip: String, val pathname: String)
