// Stand-in for the native Strelka engine com.beldano.strelka.StrelkaAPI (a JNI library that can't be had):
// it hands each search to a UCI engine process, the program named by the system property
// chessvision.strelka.engine (by default Debian's /usr/games/stockfish), and keeps the lines of its answer.
package com.beldano.strelka;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StrelkaAPI {
    private static final Pattern INFO = Pattern.compile("^info .*? score (cp|mate) (-?\\d+)(?:.*? pv (.*))?");
    private static final Pattern MULTIPV = Pattern.compile(" multipv (\\d+)");

    private static Process process;
    private static BufferedReader reader;
    private static PrintWriter writer;
    private static String fen = "";
    private static final List<Boolean> mates = new ArrayList<>();
    private static final List<Integer> scores = new ArrayList<>();
    private static final List<String[]> moves = new ArrayList<>();

    public static void initEngine() throws IOException {
        process = new ProcessBuilder(System.getProperty("chessvision.strelka.engine", "/usr/games/stockfish")).start();
        reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        writer = new PrintWriter(process.getOutputStream(), true);
        writer.println("uci");
        while (readUntil("uciok") != null) {
            // the engine's name and options are not needed
        }
    }

    public static void deInitEngine() {
        writer.println("quit");
        process.destroy();
    }

    public static void setupPosition(String position) {
        fen = position;
    }

    /**
     * Searches the position to the depth or for the time in milliseconds, whichever ends first; the
     * third argument is not used.
     */
    public static void runAnalysis(int depth, int time, String unused, int lines) throws IOException {
        mates.clear();
        scores.clear();
        moves.clear();
        for (int i = 0; i < lines; i++) {
            mates.add(false);
            scores.add(0);
            moves.add(new String[0]);
        }
        writer.println("setoption name MultiPV value " + lines);
        writer.println("position fen " + fen);
        writer.println("go depth " + depth + " movetime " + time);
        String line;
        while ((line = readUntil("bestmove")) != null) {
            Matcher info = INFO.matcher(line);
            if (info.find()) {
                Matcher multiPV = MULTIPV.matcher(line);
                int i = multiPV.find() ? Integer.parseInt(multiPV.group(1)) - 1 : 0;
                if (i < lines) {
                    mates.set(i, info.group(1).equals("mate"));
                    scores.set(i, Integer.parseInt(info.group(2)));
                    moves.set(i, info.group(3) == null ? new String[0] : info.group(3).trim().split("\\s+"));
                }
            }
        }
    }

    /**
     * Moves to mate in the line, negative when the side to move is mated; 0 for no mate.
     */
    public static int getMate(int line) {
        return mates.get(line) ? scores.get(line) : 0;
    }

    public static int getCP(int line) {
        return mates.get(line) ? 0 : scores.get(line);
    }

    public static int getMovesCount(int line) {
        return moves.get(line).length;
    }

    public static String getMove(int line, int index) {
        return line < moves.size() && index < moves.get(line).length ? moves.get(line)[index] : null;
    }

    /**
     * Returns the next line of the engine, or null once the line starting with the prefix was read.
     */
    private static String readUntil(String prefix) throws IOException {
        String line = reader.readLine();
        if (line == null) {
            throw new IOException("The engine has closed");
        }
        return line.startsWith(prefix) ? null : line;
    }
}
