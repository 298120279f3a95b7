package com.zalvezo.android.chessvision.utils.logging

object IpHolder {

    val GAME_PORT = 2381
    val ERROR_PORT = 2378

    // The system property chessvision.server.host points every server at that host; else the address given
    fun host(address: String): String = System.getProperty("chessvision.server.host") ?: address
}
