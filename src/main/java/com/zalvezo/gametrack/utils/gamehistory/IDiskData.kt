/*
 * Gives each stored record a string key and a string value.
 */
package com.zalvezo.gametrack.utils.gamehistory

interface IDiskData {
    fun toKey(): String
    fun toValue(): String
}
