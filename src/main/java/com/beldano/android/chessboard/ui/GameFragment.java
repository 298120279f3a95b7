package com.beldano.android.chessboard.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.beldano.android.chessboard.DrawablePiece;
import com.beldano.android.chessboard.clock.GameClock;
import com.beldano.android.chessboard.clock.GameClockCallback;
import com.beldano.android.chessboard.positionsetup.PositionSetupDialogFragment;
import com.beldano.android.chessboard.sound.BoardAudio;
import com.beldano.android.chessboard.structures.PointerUpCommand;
import com.beldano.android.chessboard.structures.PointerUpInfo;
import com.beldano.android.chessboardlibrary.R;
import com.beldano.android.ui.StaticHandler;
import com.beldano.android.ui.dialogs.AlertDialogFragment;
import com.beldano.android.ui.dialogs.CommonDialogFragment;
import com.beldano.android.utils.ClipboardUtils;
import com.beldano.android.utils.ColoredProgressUtilsKt;
import com.beldano.gamer.Game;
import com.beldano.gamer.Move;
import com.beldano.gamer.PlayerColor;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.util.Locale;

/**
 * Chess board fragment with game clocks, player names, avatars and lag indicators.
 * Avatars are set up by overriding setupWhiteAvatar and setupBlackAvatar.
 */
public class GameFragment extends ChessBoardFragment implements GameClockCallback {

    /**
     * Shared by all instances; onResume attaches this fragment and onPause detaches it, so
     * position setup results reach handleServiceMessage only while the fragment is resumed.
     */
    private static final StaticHandler mGuiHandler = new StaticHandler();

    private final GameClock mClock = new GameClock(this);

    private View mClockLayout = null;

    private TextView mWhiteClock = null;
    private TextView mWhitePlayer = null;
    private ImageView mWhiteAvatar = null; // see updateAvatars
    private CircularProgressIndicator mWhiteLag = null;

    private TextView mBlackClock = null;
    private TextView mBlackPlayer = null;
    private ImageView mBlackAvatar = null; // see updateAvatars
    private CircularProgressIndicator mBlackLag = null;

    private DrawablePiece mPreChosenPiece = null; // see onPointerUp

    private boolean mClockLayoutVisible = true; // true if clock layout is visible, but actually it doesn't mean
    // there are any clocks on it: mClockVisible and mLagVisible are responsible
    // for that
    private boolean mClockLayoutGone = true; // clock layout visibility in hidden mode when clock layout is invisible
    // to user: if true, then we set up GONE mode for the view, if false we
    // will be setting up INVISIBLE mode for the view
    // Note that if mClockLayoutVisible is true then mClockLayoutGone has
    // no sense and may be ignored
    private boolean mClockVisible = true; // true if the clocks are visible
    private boolean mLagVisible = true; // true if the lag indicators are visible
    private boolean mGameStopped = false; // if true, the game is stopped
    private boolean mAutoInvert = false; // if true, the board is turned around after a move
    private boolean mPreChoose = false; // if true, it is possible to choose a piece
    // for a move while the opponent is thinking
    private boolean mImportEnabled = false; // if true, we can add import commands into the context menu

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // Clocks start in inverted mode; see the time-out check in mClockHandler.
        setClocksInverted(true);
    }

    @Override
    protected void onLoadView(View view, Bundle savedInstanceState) {
        super.onLoadView(view, savedInstanceState);

        // The visibility setters act only when the value changes, so the flags are reset to true
        // for each new view; setLagVisible(false) below then really hides the indicators.
        mClockLayoutVisible = true;
        mClockVisible = true;
        mLagVisible = true;

        mClockLayout = view.findViewById(R.id.clock_both);

        View actualWhite = view.findViewById(R.id.clock_white);

        mWhiteClock = actualWhite.findViewById(R.id.clock_value);
        mWhitePlayer = actualWhite.findViewById(R.id.clock_player_name);
        mWhiteLag = actualWhite.findViewById(R.id.clock_player_lag);
        mWhiteAvatar = actualWhite.findViewById(R.id.clock_player_avatar);

        View actualBlack = view.findViewById(R.id.clock_black);

        mBlackClock = actualBlack.findViewById(R.id.clock_value);
        mBlackPlayer = actualBlack.findViewById(R.id.clock_player_name);
        mBlackLag = actualBlack.findViewById(R.id.clock_player_lag);
        mBlackAvatar = actualBlack.findViewById(R.id.clock_player_avatar);

        // A restored fragment gets back its clocks, lags and flags; a fresh one hides the lag
        // indicators and starts in examine mode.
        if (savedInstanceState != null) {
            doLoadGameState(savedInstanceState);
        } else {
            setLagVisible(false);
            setColor(PlayerColor.examine);
        }
    }

    /**
     * Saves the current game; called when the fragment is paused.
     */
    protected void saveGame() {
    }

    @Override
    public void onPause() {
        super.onPause();

        saveGame();

        // Detached so the static handler keeps no reference to a paused fragment.
        mGuiHandler.dropCallback(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        mGuiHandler.setCallback(this);
        // A position setup dialog recreated by the system has lost the handler it was given in
        // onCreateDialogEx.
        CommonDialogFragment setup = (CommonDialogFragment) getFragmentManagerEx().findFragmentByTag("position_setup");
        if (setup != null)
            setup.setDialogResult(mGuiHandler);
    }

    @Override
    public void onDestroyView() {
        // Stopped before the views go away, since clock updates end up setting text on the clock
        // views.
        mClock.stop();

        super.onDestroyView();
    }

    /**
     * Sets the position given as FEN on message 6, passes other messages on.
     */
    @Override
    public void handleServiceMessage(Message msg) {
        // Code 6 is the same one onCreateDialogEx passes to the position setup dialog; msg.obj
        // then holds its FEN.
        if (msg.what == 6) {
            setPosition((String)msg.obj);
        } else {
            super.handleServiceMessage(msg);
        }
    }

    /** @noinspection SpellCheckingInspection*/
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong("time_white", mClock.getTimeWhite());
        outState.putLong("time_black", mClock.getTimeBlack());
        // Lag values are taken from the indicators themselves, as nothing else holds them.
        outState.putInt("lag_white", mWhiteLag.getProgress());
        outState.putInt("lag_black", mBlackLag.getProgress());

        outState.putBoolean("clock_layout_visible", mClockLayoutVisible);
        outState.putBoolean("clock_layout_gone", mClockLayoutGone);
        outState.putBoolean("clock_visible", mClockVisible);
        outState.putBoolean("lag_visible", mLagVisible);

        outState.putBoolean("game_stopped", mGameStopped);
        outState.putBoolean("import_enabled", mImportEnabled);
    }

    /** @noinspection SpellCheckingInspection*/
    protected void doLoadGameState(Bundle savedInstanceState) {
        // Restore clock values
        mClock.setTimeWhite(savedInstanceState.getLong("time_white", 0));
        mClock.setTimeBlack(savedInstanceState.getLong("time_black", 0));
        // Restore lag values
        setWhiteLag(savedInstanceState.getInt("lag_white", mWhiteLag.getProgress()));
        setBlackLag(savedInstanceState.getInt("lag_black", mBlackLag.getProgress()));

        // Restore more state
        mGameStopped = savedInstanceState.getBoolean("game_stopped", mGameStopped);
        // Defaults to false when the key is absent.
        mImportEnabled = savedInstanceState.getBoolean("import_enabled");

        loadPlayers();

        // Restore clock, if required
        setClockLayoutVisible(savedInstanceState.getBoolean("clock_layout_visible", mClockLayoutVisible),
                savedInstanceState.getBoolean("clock_layout_gone", mClockLayoutVisible));
        setClockVisible(savedInstanceState.getBoolean("clock_visible", mClockVisible));
        setLagVisible(savedInstanceState.getBoolean("lag_visible", mLagVisible));

        // Start clock if it is the right time for that
        startClock();
    }

    @Override
    public void newGame(PlayerColor color) {
        super.newGame(color);

        mGameStopped = false;

        // Times go back to zero, then the running clock is stopped before the side to move is
        // started.
        dropClockValues();
        stopClock();
        startClock();
    }

    /**
     * Continues the game after a pause
     */
    protected void resurrectGame() {
        // The game restarts only if the position does not already end it.
        if (checkStopEvent() == StopEvent.NONE) {
            mGameStopped = false;
            startClock();
        }
    }

    /**
     * Stops the game
     */
    protected void stopGame() {
        mGameStopped = true;
        stopClock();
    }

    protected void loadGame(String pgn) {
        Bundle bundle = new Bundle();
        bundle.putString("game_pgn", pgn);

        // Replays the PGN through the board state restore under the "game_pgn" key, then jumps to
        // the last move.
        doLoadBoardState(bundle); // Replay the game.
        mColor = PlayerColor.examine;
        mGame.goToEnd();
        refreshNota();
        refreshBoard();
        // The loaded game is only examined, not played
        stopGame();
        loadPlayers();
        dropClockValues();
    }

    /**
     * Writes the players' names and ratings into the game header and shows them.
     *
     * @param playerOneName Black player name
     * @param playerOneRating Black player rating
     * @param playerTwoName White player name
     * @param playerTwoRating White player rating
     */
    protected void initPlayers(String playerOneName, String playerOneRating,
                                 String playerTwoName, String playerTwoRating) {
        // for bulletproof we write the names and ratings into header
        if (playerOneName != null) {
            mGame.addFieldToHeader("Black", playerOneName);
        }
        if (playerOneRating != null) {
            mGame.addFieldToHeader("BlackElo", playerOneRating);
        }
        if (playerTwoName != null) {
            mGame.addFieldToHeader("White", playerTwoName);
        }
        if (playerTwoRating != null) {
            mGame.addFieldToHeader("WhiteElo", playerTwoRating);
        }
        // And notify a user
        setPlayers(playerOneName, playerOneRating, playerTwoName, playerTwoRating);
    }

    protected void loadPlayers() {
        String playerOneName = mGame.getValueFromHeader("Black");
        String playerTwoName = mGame.getValueFromHeader("White");
        String playerOneRating = mGame.getValueFromHeader("BlackElo");
        String playerTwoRating = mGame.getValueFromHeader("WhiteElo");
        setPlayers(playerOneName, playerOneRating, playerTwoName, playerTwoRating);
    }

    protected void setPlayers(String playerOneName, String playerOneRating,
                                String playerTwoName, String playerTwoRating) {
        if (playerOneName != null) {
            // The rating is shown in brackets, e.g. "Name [1850]", unless it is null, empty, "?"
            // or "0".
            if ((playerOneRating == null) || playerOneRating.equals("") || playerOneRating.equals("?") ||
                playerOneRating.equals("0")) {
                mBlackPlayer.setText(playerOneName);
            } else {
                mBlackPlayer.setText(playerOneName + " [" + playerOneRating + "]");
            }
        }
        if (playerTwoName != null) {
            if ((playerTwoRating == null) || playerTwoRating.equals("") || playerTwoRating.equals("?") ||
                    playerTwoRating.equals("0")) {
                mWhitePlayer.setText(playerTwoName);
            } else {
                mWhitePlayer.setText(playerTwoName + " [" + playerTwoRating + "]");
            }
        }
        // Show the avatars and names only if any player is known
        if ((playerOneName == null) && (playerTwoName == null)) {
            mWhiteAvatar.setVisibility(View.GONE);
            mBlackAvatar.setVisibility(View.GONE);
            mBlackPlayer.setVisibility(View.GONE);
            mWhitePlayer.setVisibility(View.GONE);
        } else {
            mWhiteAvatar.setVisibility(View.VISIBLE);
            mBlackAvatar.setVisibility(View.VISIBLE);
            mBlackPlayer.setVisibility(View.VISIBLE);
            mWhitePlayer.setVisibility(View.VISIBLE);
        }
    }

    protected void switchPlayers() {
        String playerOneName = mGame.getValueFromHeader("Black");
        String playerTwoName = mGame.getValueFromHeader("White");
        String playerOneRating = mGame.getValueFromHeader("BlackElo");
        String playerTwoRating = mGame.getValueFromHeader("WhiteElo");
        // Swaps the colours: the black player's name and rating are written as white and the other
        // way round.
        initPlayers(playerTwoName, playerTwoRating, playerOneName, playerOneRating);
    }

    protected void startClock() {
        if (mClockVisible && !mGameStopped) {
            // Any side other than white starts the black clock.
            if (getGame().getPlayer() == PlayerColor.white) {
                mClock.startWhite();
            } else {
                mClock.startBlack();
            }
        }
    }

    protected void stopClock() {
        mClock.stop();
    }

    protected void updateAvatars() {
        setupWhiteAvatar(mWhiteAvatar);
        setupBlackAvatar(mBlackAvatar);
    }

    /**
     * Prepares black avatar to be shown on the layout.
     * @param imageView black avatar image view
     */
    protected void setupBlackAvatar(ImageView imageView) {
    }

    /**
     * Prepares white avatar to be shown on the layout.
     * @param imageView white avatar image view
     */
    protected void setupWhiteAvatar(ImageView imageView) {
    }

    /**
     * Sets the inverted mode of the game clock.
     */
    protected void setClocksInverted(boolean inverted) {
        mClock.setInverted(inverted);
    }

    /**
     * Sets the initial state of the clocks.
     */
    protected void dropClockValues() {
        mClock.setTimeWhite(0);
        mClock.setTimeBlack(0);
    }

    /**
     * Runs after a time is over
     */
    protected void onClockTimeEnds(boolean white) {
        // Do nothing here, but it can be useful to be overrided in a derived class
    }

    protected void setClockVisible(boolean visible) {
        // Views are touched only when the value changes.
        if (mClockVisible != visible) {
            if (!visible) {
                mBlackClock.setVisibility(View.GONE);
                mWhiteClock.setVisibility(View.GONE);
            } else {
                mBlackClock.setVisibility(View.VISIBLE);
                mWhiteClock.setVisibility(View.VISIBLE);
            }
            mClockVisible = visible;
        }
    }

    /**
     * Configures a clock layout to be visible or not.
     * @param visible true if the clocks must be visible
     * @param gone visibility mode (true for GONE, false for INVISIBLE)
     */
    protected void setClockLayoutVisible(boolean visible, boolean gone) {
        // Nothing happens unless visibility changes, so a call with the same visible value and a
        // different gone mode is ignored.
        if (mClockLayoutVisible != visible) {
            // store parameters
            mClockLayoutVisible = visible;
            mClockLayoutGone = gone;
            // store a view visibility
            mClockLayout.setVisibility(mClockLayoutVisible ? View.VISIBLE :
                    (mClockLayoutGone ? View.GONE : View.INVISIBLE));
        }
    }

    /**
     * Sets the black lag indicator state.
     * @param progress indicator value.
     */
    protected void setBlackLag(int progress) {
        ColoredProgressUtilsKt.setColoredProgress(mBlackLag, progress);
    }

    /**
     * Sets the white lag indicator state.
     * @param progress indicator value.
     */
    protected void setWhiteLag(int progress) {
        ColoredProgressUtilsKt.setColoredProgress(mWhiteLag, progress);
    }

    /**
     * Turns on the mode of pre-choosing pieces when the opponent is thinking.
     * @param preChoose a value which says whether pre-choosing mode is turned on.
     */
    protected void setPreChoose(boolean preChoose) {
        mPreChoose = preChoose;
    }

    /**
     * Returns a flag which says whether pre-choosing mode is turned on.
     * @return a flag value.
     */
    protected boolean isPreChoose() {
        return mPreChoose;
    }

    /**
     * Touches the pre-chosen piece on the board.
     */
    protected void setChosenPiece() {
        if (mPreChosenPiece != null) {
            mChessPanel.touchPiece(mPreChosenPiece);
        }
    }

    /**
     * Configures the lag indicators to be visible or not.
     * @param visible true if the lag indicators must be visible.
     */
    protected void setLagVisible(boolean visible) {
        // Views are touched only when the value changes.
        if (mLagVisible != visible) {
            if (visible) {
                mBlackLag.setVisibility(View.VISIBLE);
                mWhiteLag.setVisibility(View.VISIBLE);

            } else {
                mBlackLag.setVisibility(View.GONE);
                mWhiteLag.setVisibility(View.GONE);
            }
            mLagVisible = visible;
        }
    }

    /**
     * Gets called automatically after a move was made. Stops the game if it is over,
     * otherwise starts the clock and inverts the board if mAutoInvert is true.
     */
    @Override
    protected void moveMade(Move move) {
        super.moveMade(move);

        StopEvent stopEvent = checkStopEvent();
        // A finished position stops the game; otherwise the side to move gets the clock and the
        // board is flipped if auto-invert is on.
        if (stopEvent != StopEvent.NONE) {
            doStopGame(stopEvent);
        } else {
            mGameStopped = false;
            startClock();
            if (mAutoInvert) {
                setInverted(!isInverted());
            }
        }
    }

    /**
     * Stops the game and saves the result
     */
    protected void doStopGame(StopEvent stopEvent) {
        stopGame();

        // save game results
        if (mGame.isMainLine()) {
            setGameResult(stopEvent.toPgn());
        }

        // With no context (fragment detached) the game is still stopped and its result saved, but
        // no sound or dialog is shown.
        if (getContext() == null) {
            return;
        }

        // show the results
        String[] texts = getResources().getStringArray(R.array.game_end_causes);
        // Keeps the text index inside the string array when the resource has fewer entries than
        // StopEvent; the fallback event also selects the draw sound below.
        if (((texts.length < StopEvent.values().length)) && (stopEvent.ordinal() >= texts.length)) {
            stopEvent = StopEvent.DRAW_ON_MATERIAL; // draw on material
        }
        BoardAudio.Type soundType;
        switch (stopEvent) {
            case WHITE_WIN:
            case BLACK_WIN:
                soundType = BoardAudio.Type.MOVE_MATE;
                break;
            default:
                soundType = BoardAudio.Type.MOVE_DRAW;
                break;
        }
        playSound(soundType);
        showStopGameDialog(texts[stopEvent.ordinal()]);
    }

    protected void showStopGameDialog(String reason) {
        Bundle bundle = new Bundle();
        bundle.putString("stop_reason", reason);
        showDialogEx("gamme_game_result", bundle);
    }

    public void setImportEnabled(boolean enabled) {
        mImportEnabled = enabled;
    }

    public void takeBack() {
        deleteMoveFromCurrentLine();
        // startClock does nothing if the game is stopped, so taking back after the end does not
        // restart the clocks.
        startClock();
        if (mAutoInvert) {
            setInverted(!isInverted());
        }
    }

    protected void setClocks(String blackTime, String whiteTime) {
        if (blackTime != null) {
            mBlackClock.setText(blackTime);
        }
        if (whiteTime != null) {
            mWhiteClock.setText(whiteTime);
        }
    }

    /**
     * Remembers the selected piece when it is not our turn to move.
     * @param pointerUpInfo provides the selected piece.
     * @return piece's pointer-up handler.
     */
    @Override
    public PointerUpCommand onPointerUp(PointerUpInfo pointerUpInfo) {
        // On our own move any earlier pre-chosen piece is cleared; otherwise the selection is kept
        // for setChosenPiece.
        if (mGame.getPlayer() == mColor) {
            mPreChosenPiece = null;
        } else {
            mPreChosenPiece = pointerUpInfo.getSelection();
        }
        return super.onPointerUp(pointerUpInfo);
    }

    @Override
    public void blackTick() {
        // Not implemented
    }

    @Override
    public void whiteTick() {
        // Not implemented
    }

    @Override
    public void whiteChanged(long timeWhite) {
        // Posted to the main looper so clock text is set on the UI thread whatever thread the
        // clock calls from; 20 is white, 21 is black.
        mClockHandler.obtainMessage(20, timeWhite).sendToTarget();
    }

    @Override
    public void blackChanged(long timeBlack) {
        mClockHandler.obtainMessage(21, timeBlack).sendToTarget();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.game_actions, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_take_back) {
            // Take the move back
            takeBack();
            return true;
        } else if (item.getItemId() == R.id.menu_setup_position) {
            showDialogEx("position_setup");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Import items exist only in the notation menu and are shown only while import is enabled.
        if (v.getId() == R.id.nota) {
            MenuItem item = menu.findItem(R.id.nota_popup_import_pgn);
            if (item != null) {
                item.setVisible(mImportEnabled);
            }
            item = menu.findItem(R.id.nota_popup_import_fen);
            if (item != null) {
                item.setVisible(mImportEnabled);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.nota_popup_import_pgn) {
            String text = ClipboardUtils.getPlainText(requireContext());
            if (text == null) {
                showMessage(R.string.game_import_no_plain_text);
            } else {
                try {
                    // Parsed first into a throwaway Game so a PGN error leaves the current game
                    // untouched; loadGame then replays the text.
                    new Game().loadPgn(text);
                    loadGame(text);
                }  catch (Game.NativeGamerException e) {
                    String pattern = getString(R.string.game_import_pgn_fail);
                    String message = String.format(pattern, e);
                    showMessage(message);
                }
            }
            return true;
        } else if (item.getItemId() == R.id.nota_popup_import_fen) {
            String text = ClipboardUtils.getPlainText(requireContext());
            if (text == null) {
                showMessage(R.string.game_import_no_plain_text);
            } else {
                // A negative loadFen result means failure; on success the position is turned into
                // PGN so it goes through the same loadGame path.
                Game tempGame = new Game();
                int result = tempGame.loadFen(text);
                if (result < 0) {
                    showMessage(R.string.game_import_fen_fail);
                } else {
                    loadGame(tempGame.formPgn());
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // Message 20 carries the white time, message 21 the black time
    private final Handler mClockHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            String time;
            long value;
            switch (msg.what) {
                case 21:
                    // While clocks are hidden, updates and time-outs for that side are ignored.
                    if (mClockVisible) {
                        // The long passed to obtainMessage arrives boxed as a Long.
                        value = (Long) msg.obj;
                        time = parseTime(value, false);
                        // setClocks takes black first, then white; null leaves that clock's text
                        // as it is.
                        setClocks(time, null);
                        // Time-out is handled only when the clock is not inverted; onCreate turns
                        // inversion on, so onClockTimeEnds never fires unless
                        // setClocksInverted(false) is called. The clock is stopped after the
                        // callback, so an override sees it still running.
                        if ((value <= 0) && !mClock.isInverted()) {
                            onClockTimeEnds(false);
                            mClock.stop();
                        }
                    }
                    break;
                case 20:
                    if (mClockVisible) {
                        value = (Long) msg.obj;
                        time = parseTime(value, true);
                        setClocks(null, time);
                        if ((value <= 0) && !mClock.isInverted()) {
                            onClockTimeEnds(true);
                            mClock.stop();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Negative input is clamped to zero. Example: 3,725,400 ms gives "01:02:05"; in detailed mode
     * 65,430 ms gives "1:05.4". The detailed form has no hour field, so its minutes wrap at 60.
     */
    private String parseTime(long timeLeft, boolean whiteSide) {
        // we don't want to show crazy stuff like a negative value
        if (timeLeft < 0) {
            timeLeft = 0;
        }
        long minute = timeLeft / 60000 % 60;
        long second = timeLeft / 1000 % 60;
        if (mClock.isDetailed(whiteSide)) {
            // tenths of a second
            long centisecond = timeLeft % 1000 / 100;
            return String.format(Locale.US, "%d:%02d.%d", minute, second, centisecond);
        }
        long hour = timeLeft / 3600000;
        return String.format(Locale.US, "%02d:%02d:%02d", hour, minute, second);
    }

    protected void setPosition(String fen) {
        mGame.loadFen(fen);
        // Loading a position zeroes both clocks but does not stop a running one.
        dropClockValues();
        refresh();
    }

    @Override
    public DialogFragment onCreateDialogEx(String tag, Bundle args) {
        // The tag must match the one used by showStopGameDialog.
        if ("gamme_game_result".equals(tag)) {
            String reason = args.getString("stop_reason");
            return new AlertDialogFragment().setMessage(reason)
                    .setPositiveButton(getString(R.string.button_ok), null);
        }
        if ("position_setup".equals(tag)) {
            // Create dialog
            CommonDialogFragment dialog = PositionSetupDialogFragment.Companion
                    .getInstance(mGame.getFen(), 6, true);
            // The result comes back through the shared static handler.
            dialog.setDialogResult(mGuiHandler);
            return dialog;
        }
        return super.onCreateDialogEx(tag, args); // The fragment may know nothing about the tag.
    }

    @Override
    protected String getUniqueChessBoardId() {
        return "game_fragment";
    }

}
