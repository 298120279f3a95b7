/*
 * Serialises one played game to a preference entry: the key is the date in milliseconds as text,
 * and the value is Gson JSON of all fields, which fromValue reads back.
 */
package com.zalvezo.gametrack.utils.gamehistory

import com.google.gson.Gson

class GameData(val date: Long, val pgn: String, val mode: Mode) : IDiskData {

    override fun toKey(): String {
        // Two games with the same date share a key, so storing one replaces the other.
        return date.toString()
    }
    override fun toValue(): String {
        return Gson().toJson(this)
    }

    companion object {
        fun fromValue(value: String): GameData {
            return Gson().fromJson(value, GameData::class.java)
        }
    }

    enum class Mode {
        Local,
        Engine
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is GameData) return false

        return !(date != other.date || pgn != other.pgn || mode != other.mode)
    }

    override fun hashCode(): Int {
        var result = date.hashCode()
        result = 31 * result + pgn.hashCode()
        result = 31 * result + mode.hashCode()
        return result
    }

    override fun toString(): String {
        return "GameData(date=$date, pgn=$pgn, mode=$mode)"
    }
}
