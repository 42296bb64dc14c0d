package com.taltero.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.ConnectivityManager.NetworkCallback
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.NetworkRequest.Builder
import android.net.wifi.WifiConfiguration
import android.net.wifi.WifiManager
import android.net.wifi.WifiNetworkSpecifier
import android.os.Build
import android.util.Log

/**
 * Registers a Wi-Fi callback on construction, until release. wifiSwitchCallback gets true when
 * newly available Wi-Fi matches the last requested SSID or is reported as "<unknown ssid>".
 */
class WifiOperations(
    applicationContext: Context,
    wifiSwitchCallback: (Boolean) -> Unit,
) {
    private var networkSSID = ""
    private var networkIP = ""
    private val networkRequestWiFi: NetworkRequest
    private val wifiManager: WifiManager
    private val connect: ConnectivityManager
    private val networkCallbackWiFi: NetworkCallback

    init {
        networkRequestWiFi = Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()

        // Both system services are taken from the application context.
        wifiManager = applicationContext.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        connect = applicationContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        networkCallbackWiFi = object : NetworkCallback() {

            // WiFi Lost:-
            override fun onLost(network: Network) {
                Log.d("WiFi", "WiFi disconnected")

            }

            // New WiFi Available:-
            override fun onAvailable(network: Network) {
                Log.d("WiFi", "WiFi connected")
                val currentSSID = wifiManager.connectionInfo.ssid
                Log.d("currentSSID", currentSSID)
                Log.d("networkSSID", networkSSID)

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // From here on, this process's network traffic goes over this Wi-Fi network.
                    connect.bindProcessToNetwork(network)
                }
                // WifiInfo reports the SSID in double quotes, so the requested name is quoted
                // before comparing.
                wifiSwitchCallback(currentSSID == String.format("\"%s\"", networkSSID) || currentSSID == "<unknown ssid>")
            }
        }
        connect.registerNetworkCallback(networkRequestWiFi, networkCallbackWiFi)
    }

    /** Unregisters the Wi-Fi callback; the owner calls it when it is done with this instance. */
    fun release() {
        connect.unregisterNetworkCallback(networkCallbackWiFi)
    }

    fun switchWifi(ssid: String, ip: String, password: String?) {
        // Connect to a WiFi network
        networkIP = ip
        // onAvailable compares the connected network against this value.
        networkSSID = ssid

        // Below Android 10 the network is saved and enabled through WifiManager; from 10 on it is
        // requested with a network specifier.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val conf = WifiConfiguration()
            // The legacy WifiConfiguration API expects the SSID and keys wrapped in double quotes.
            conf.SSID = String.format("\"%s\"", networkSSID)
            if (password != null && password.isNotEmpty()) {
                conf.wepTxKeyIndex = 0
                conf.wepKeys[0] = String.format("\"%s\"", password)
                conf.preSharedKey = String.format("\"%s\"", password)
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40)
            }
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE)
            wifiManager.addNetwork(conf)

            // The id from addNetwork is not used. The saved entry is found again by quoted SSID,
            // and enableNetwork with true disables all other networks.
            val list = wifiManager.configuredNetworks
            for (configuredNetwork in list) {
                if (configuredNetwork.SSID != null && configuredNetwork.SSID == String.format("\"%s\"", networkSSID)) {
                    wifiManager.disconnect()
                    wifiManager.enableNetwork(configuredNetwork.networkId, true)
                    wifiManager.reconnect()
                    break
                }
            }
        } else {
            val specifier = WifiNetworkSpecifier.Builder()
                    .setSsid(ssid)

            if (password != null && password.isNotEmpty()) {
                specifier.setWpa2Passphrase(password)
            }

            val networkRequest = NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .setNetworkSpecifier(specifier.build())
                    .build()


            // A callback can be registered only once, so the registration from init (or from the
            // last request) is dropped first. The request then reports through the same callback,
            // so onAvailable does the binding and the switch notification.
            connect.unregisterNetworkCallback(networkCallbackWiFi)
            connect.requestNetwork(networkRequest, networkCallbackWiFi)
        }
    }
}
