/*
 * Implements IDiskDb on SharedPreferences: subclasses pick the file name and parse values, while
 * each record is written under its toKey with its toValue.
 */
package com.zalvezo.gametrack.utils.gamehistory

import android.content.Context
import java.util.HashSet

abstract class PreferencesDb<T : IDiskData> (protected val context: Context) : IDiskDb<T> {
    abstract fun getPreferencesKey(): String
    abstract fun convert(key: String, value: String): T

    override fun addToDisk(data: T): Boolean {
        val editor = context
            .getSharedPreferences(getPreferencesKey(), Context.MODE_PRIVATE)
            .edit()
        editor.putString(data.toKey(), data.toValue())
        // commit writes synchronously and returns whether the write succeeded.
        return editor.commit()
    }

    override fun deleteFromDisk(data: T): Boolean {
        val editor = context
            .getSharedPreferences(getPreferencesKey(), Context.MODE_PRIVATE)
            .edit()
        editor.remove(data.toKey())
        return editor.commit()
    }

    override fun loadAllFromDisk(): HashSet<T> {
        val allRecords = context
            .getSharedPreferences(getPreferencesKey(), Context.MODE_PRIVATE)
            .all

        val list = allRecords.map {
            // Every entry in the file must be a String, or the cast throws.
            convert(it.key, it.value as String)
        }
        return HashSet(list)
    }
}
