/*
 * Keeps one shared in-memory set of games, loaded from the disk store on first use, and writes
 * every add or delete to both the set and the store under one lock.
 */
package com.zalvezo.gametrack.utils.gamehistory

import java.util.HashSet

class GamesHistory private constructor (private val gamesDb: IDiskDb<GameData>) {
    private var currentSet: HashSet<GameData>? = null
    private val lock = Object()

    /**
     * Returns a copy taken under the lock, so later adds and deletes leave it unchanged.
     */
    fun getGamesSet(): Set<GameData> = synchronized(lock) {
        syncWithDisk()
        HashSet(currentSet!!)
    }

    fun addGame(gameData: GameData) {
        synchronized(lock) {
            syncWithDisk()
            currentSet!!.add(gameData)
            gamesDb.addToDisk(gameData)
        }
    }

    fun deleteGame(gameData: GameData) {
        synchronized(lock) {
            syncWithDisk()
            currentSet!!.remove(gameData)
            gamesDb.deleteFromDisk(gameData)
        }
    }

    private fun syncWithDisk() {
        // The set is read from disk only once; after that it is kept current only by addGame and
        // deleteGame.
        if (currentSet == null)
            currentSet = gamesDb.loadAllFromDisk()
    }

    companion object {
        private var gamesHistory: GamesHistory? = null

        @Synchronized
        fun getInstance(gamesDb: IDiskDb<GameData>): GamesHistory {
            // Only the first call's gamesDb is used; later calls return that instance whatever
            // they pass.
            if (gamesHistory == null)
                gamesHistory = GamesHistory(gamesDb)
            return gamesHistory!!
        }
    }
}
