package com.beldano.android.chessboard;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.webkit.WebView;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The notation page (raw notation_html) and the calls to its JavaScript functions. Each call is
 * also applied to the content kept here, so the content can be saved and loaded into a fresh page.
 * While scripts are paused (until the page has loaded) the calls wait in a queue, in order.
 */
public class NotationView extends WebView {
    private static final String STATE_KEY = "key_notation_state";
    private static final Pattern MOVE_ID = Pattern.compile("id=\"m(\\d+)\"");

    private final ArrayList<String> mPendingScripts = new ArrayList<>();
    private boolean mScriptsPaused = false;
    private boolean mInteractionEnabled = true;

    private String mAnnotation = "";
    private String mMoves = "";
    private String mResult = "";
    private String mTermination = "";
    private String mStart = null;
    private int mCurrentMove = 0;

    public NotationView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPauseScripts(boolean pause) {
        mScriptsPaused = pause;
        if (!pause) {
            for (String script : mPendingScripts)
                evaluateJavascript(script, null);
            mPendingScripts.clear();
        }
    }

    private void runScript(String script) {
        if (mScriptsPaused)
            mPendingScripts.add(script);
        else
            evaluateJavascript(script, null);
    }

    private static String quote(String text) {
        return JSONObject.quote(text == null ? "" : text);
    }

    public void init(String annotation, String moves, String result, String termination) {
        mAnnotation = annotation;
        mMoves = moves;
        mResult = result;
        mTermination = termination;
        runScript("init(" + quote(annotation) + "," + quote(moves) + "," + quote(result) + "," + quote(termination) + ")");
    }

    public void gameSetGameAnnotation(String html) {
        mAnnotation = html;
        runScript("gameSetGameAnnotation(" + quote(html) + ")");
    }

    public void gameSetMoves(String html) {
        mMoves = html;
        runScript("gameSetMoves(" + quote(html) + ")");
    }

    public void gameSetGameResult(String html) {
        mResult = html;
        runScript("gameSetGameResult(" + quote(html) + ")");
    }

    public void gameSetTermination(String html) {
        mTermination = html;
        runScript("gameSetTermination(" + quote(html) + ")");
    }

    public void gameGoToMove(int id) {
        mCurrentMove = id;
        runScript("gameGoToMove(" + id + ")");
    }

    /**
     * The page appends the move, in a span with id "w" + its move id, after the moves shown.
     */
    public void gameMakeMove(String htmlLastMove) {
        Matcher m = MOVE_ID.matcher(htmlLastMove);
        mMoves += "<span id=\"w" + (m.find() ? m.group(1) : "") + "\"> " + htmlLastMove + "</span>";
        runScript("gameMakeMove(" + quote(htmlLastMove) + ")");
    }

    /**
     * The page removes the move added by gameMakeMove with its number, or else the move's own span.
     */
    public void gameDeleteMove(int id) {
        String moves = mMoves.replaceFirst("<span id=\"w" + id + "\">[^<]*<span id=\"m" + id + "\"[^>]*>[^<]*</span></span>", "");
        if (moves.equals(mMoves))
            moves = mMoves.replaceFirst("<span id=\"m" + id + "\"[^>]*>[^<]*</span>", "");
        mMoves = moves;
        runScript("gameDeleteMove(" + id + ")");
    }

    public void gameReplaceStart(String html) {
        mStart = html;
        runScript("gameReplaceStart(" + quote(html) + ")");
    }

    public void setInteractionEnabled(boolean enabled) {
        mInteractionEnabled = enabled;
        runScript("setInteractionEnabled(" + enabled + ")");
    }

    /**
     * Without the content only the current move and the start are kept: enough when the owner
     * sets the content again after loading the state.
     */
    public void saveNotationState(Bundle outState, boolean withContent) {
        Bundle state = new Bundle();
        state.putInt("current", mCurrentMove);
        state.putString("start", mStart);
        if (withContent) {
            state.putString("annotation", mAnnotation);
            state.putString("moves", mMoves);
            state.putString("result", mResult);
            state.putString("termination", mTermination);
        }
        outState.putBundle(STATE_KEY, state);
    }

    public void loadNotationState(Bundle savedState) {
        if (savedState == null || !savedState.containsKey(STATE_KEY))
            return;
        Bundle state = savedState.getBundle(STATE_KEY);
        init(state.getString("annotation", ""), state.getString("moves", ""),
                state.getString("result", ""), state.getString("termination", ""));
        if (state.getString("start") != null)
            gameReplaceStart(state.getString("start"));
        setInteractionEnabled(mInteractionEnabled);
        gameGoToMove(state.getInt("current"));
    }
}
