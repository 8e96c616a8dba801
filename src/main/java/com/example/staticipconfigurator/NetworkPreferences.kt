/*
 * Stores the five network settings as strings in a private preferences file. Load reads back what
 * save last wrote, and any key that was never written comes back as an empty string.
 */
package com.example.staticipconfigurator

import android.content.Context

/* guarda os cinco valores de rede nas SharedPreferences do app */
class NetworkPreferences(context: Context) {

    data class NetworkConfig(val ip: String, val gw: String, val mask: String, val dns1: String, val dns2: String)

    private val prefs = context.getSharedPreferences("network_config", Context.MODE_PRIVATE)

    private fun get(key: String): String = prefs.getString(key, "") ?: ""

    fun load() = NetworkConfig(get("ip"), get("gw"), get("mask"), get("dns1"), get("dns2"))

    fun save(ip: String, gw: String, mask: String, dns1: String, dns2: String) {
        // All five values go through one editor, and apply writes them asynchronously.
        prefs.edit()
            .putString("ip", ip)
            .putString("gw", gw)
            .putString("mask", mask)
            .putString("dns1", dns1)
            .putString("dns2", dns2)
            .apply()
    }
}
