/*
 * Stores, deletes and reloads IDiskData records, reporting write success as Boolean.
 */
package com.zalvezo.gametrack.utils.gamehistory

import java.util.HashSet

interface IDiskDb<T: IDiskData> {
    fun addToDisk(data: T): Boolean
    fun deleteFromDisk(data: T): Boolean
    fun loadAllFromDisk(): HashSet<T>
}
