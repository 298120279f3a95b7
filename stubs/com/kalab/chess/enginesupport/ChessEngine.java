// Stand-in for ChessEngine of the chess engine support library (com.kalab.chess.enginesupport, not served here):
// an engine offered by an installed app, as ChessEngineResolver lists it.
package com.kalab.chess.enginesupport;

public class ChessEngine {
    private final String name;
    private final String enginePath;

    ChessEngine(String name, String enginePath) {
        this.name = name;
        this.enginePath = enginePath;
    }

    public String getName() {
        return name;
    }

    public String getEnginePath() {
        return enginePath;
    }
}
