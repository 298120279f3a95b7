package com.zalvezo.android.chessvision.utils.logging

object IpHolder {

    val GAME_PORT = 2381
    val ERROR_PORT = 2378
}
