package com.beldano.android.chessboard.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.beldano.android.chessboard.ChessBoardPreferences;
import com.beldano.android.chessboard.engine.AnalyseCore;
import com.beldano.android.chessboard.engine.AnalysisRequest;
import com.beldano.android.chessboard.engine.AnalysisResult;
import com.beldano.android.chessboard.engine.AnalysisScore;
import com.beldano.android.chessboard.engine.EngineHolder;
import com.beldano.android.chessboard.engine.EngineHolderCallback;
import com.beldano.android.chessboard.engine.StrelkaEngineHolder;
import com.beldano.android.chessboard.engine.UCIEngineHolder;
import com.beldano.android.chessboard.engine.UCIManager;
import com.beldano.android.chessboard.gestures.BoardGesture;
import com.beldano.android.chessboard.markers.MarkerColor;
import com.beldano.android.chessboard.markers.MarkersFactory;
import com.beldano.android.chessboard.markers.MoveMarker;
import com.beldano.android.chessboard.structures.BoardOptions;
import com.beldano.android.chessboard.ui.data.EngineSettingsData;
import com.beldano.android.chessboard.ui.dialog.EngineSettingsDialog;
import com.beldano.android.chessboard.utils.ChessUtils;
import com.beldano.android.chessboardlibrary.R;
import com.beldano.android.ui.StaticHandler;
import com.beldano.android.ui.dialogs.AlertDialogFragment;
import com.beldano.android.ui.dialogs.CommonDialogFragment;
import com.beldano.android.utils.FontUtils;
import com.beldano.gamer.Game;
import com.beldano.gamer.Move;
import com.beldano.gamer.PlayerColor;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class EngineFragment extends BrowseGameFragment implements EngineHolderCallback {

	/**
	 * Engine and analysis execution states
	 */
	private enum GameState {
		USER_MOVE,
		ENGINE_MOVE,
		ANIMATING,
		FINISHED;
	}

	/**
	 * Engine callbacks never touch views directly: onAnalysisInfo and onAnalysisResult post
	 * messages 8 and 7 to this shared static handler. They reach handleServiceMessage only while a
	 * fragment is registered, between setCallback in onResume and dropCallback in onPause.
	 */
	private final static StaticHandler mGuiHandler = new StaticHandler();

	private EngineFragmentCallback mCallback;

	private GameState mGameState = GameState.USER_MOVE;
	private boolean mPlayMode = true;
	private boolean mStrictPlay = false;

	private PlayerColor mPlayColor = PlayerColor.white;
	private int mPlaySearchDepth = 10;
	private int mPlaySearchTime = 2000;
	private int mPlaySearchELO = 1800;

	private String mStockFishPath = "";
	private String mHumanName = "";

	private int mEngineLineCounter;
	private List<String> mAnalysisBestMoves = new ArrayList<>();

	private Move mEngineMove = new Move("a1a1");
	private int mEngineSearchDepth = 10;
	private int mEngineSearchTime = 2000;
	private int mEngineSearchELO = 1800;
	private boolean mEngineInfinite = true;
	private boolean mEnginePaused = false;
	private boolean mEngineInitialized = false;
	private boolean mStartPending = false;
	private boolean mAnalysisPending = false;
	private boolean mShowAnalysisArrows = true;
	private int mAnalysisProgress;

	private boolean mMultiPVSupported = false;
	private int mEngineLines = 1;
	// fields for Lines analysing
	private EnginePanelAdapter mLinesAdapter;
	private View mEngineContainer;
	private RecyclerView mAnalysisLines;
	private TextView mAnalysisState;
	private MaterialButton mAnalysisToggleArrows;
	private MaterialButton mAnalysisPause;
	private View mAnalysisLinesAdd;
	private View mAnalysisLinesRemove;
	private View mAnalysisStop;

	private EngineHolder mEngineHolder;
	private AnalyseCore mAnalyseCore;

	@Override
	protected String getUniqueChessBoardId() {
		return "engine_game";
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.fragment_engine;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The bundled engine is loaded from the app's native library directory.
		mStockFishPath = requireContext().getApplicationInfo().nativeLibraryDir
				+ File.separator
				+ "libstockfish11.so";

		// initialize engine
		initEngineHolder();

		mAnalyseCore = new AnalyseCore(mGuiHandler);
		mShowAnalysisArrows = ChessBoardPreferences.getEngineArrows(getContext());
		mEngineLines = ChessBoardPreferences.getEngineLines(getContext());
	}

	@Override
	protected void onLoadView(final View rootView, @Nullable final Bundle savedInstanceState) {
		super.onLoadView(rootView, savedInstanceState);

		// enable pre-chosen pieces functionality
		setPreChoose(true);
		setClockVisible(true);

		// enable move importing functionality
		setImportEnabled(true);

		initAnalysisViews(rootView);

		doLoadEngineState(savedInstanceState);
	}

	/**
	 * Loads engine state from the bundle. Subclasses can override this method
	 * to load additional fields from the bundle
	 *
	 * @param state the bundle with engine state
	 */
	protected void doLoadEngineState(@Nullable Bundle state) {
		// Without saved state the field defaults stay. Keys read without defaults fall back to 0,
		// false or null.
		if (state != null) {
			mAnalyseCore.loadState(state);

			mEngineSearchDepth = state.getInt("key_an_depth", mEngineSearchDepth);
			mEngineSearchTime = state.getInt("key_an_time", mEngineSearchTime);
			mEngineInfinite = state.getBoolean("key_an_infinite", mEngineInfinite);
			mEngineSearchELO = state.getInt("key_an_elo", mEngineSearchELO);
			mAnalysisProgress = state.getInt("key_an_progress");
			mHumanName = state.getString("key_human_name");
			mEngineLineCounter = state.getInt("key_engine_line_counter");
			mStrictPlay = state.getBoolean("key_strict_play");
			mEngineInitialized = state.getBoolean("key_engine_initialized");
			mEnginePaused = state.getBoolean("key_engine_paused");
			mStartPending = state.getBoolean("task_pending");
			mAnalysisPending = state.getBoolean("key_an_pending");

			// The same default as the field; the string comes from toFlashString in onSaveInstanceState.
			mEngineMove = new Move(state.getString("key_engine_move", "a1a1"));
			mPlaySearchDepth = state.getInt("key_play_depth", mPlaySearchDepth);
			mPlaySearchTime = state.getInt("key_play_time", mPlaySearchTime);
			mPlaySearchELO = state.getInt("key_play_elo", mPlaySearchELO);

			// Restored by ordinal, matching onSaveInstanceState, so reordering GameState or PlayerColor
			// constants breaks restored state.
			setPlayColor(PlayerColor.values()[state.getInt("key_play_side")]);
			setMoveState(GameState.values()[state.getInt("key_move_state")]);
			setPlayMode(state.getBoolean("key_play_mode", mPlayMode));
			mEvalGraph.setEval(state.getInt("key_current_eval"));

			updateAnalysisViews();
		}
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);

		mAnalyseCore.saveState(outState);

		outState.putInt("key_an_depth", mEngineSearchDepth);
		outState.putInt("key_an_time", mEngineSearchTime);
		outState.putBoolean("key_an_infinite", mEngineInfinite);
		outState.putInt("key_an_elo", mEngineSearchELO);
		outState.putInt("key_an_progress", mAnalysisProgress);
		outState.putString("key_human_name", mHumanName);
		outState.putInt("key_engine_line_counter", mEngineLineCounter);
		outState.putBoolean("key_strict_play", mStrictPlay);
		outState.putBoolean("key_engine_initialized", mEngineInitialized);
		outState.putBoolean("key_engine_paused", mEnginePaused);
		outState.putBoolean("task_pending", mStartPending);
		outState.putBoolean("key_an_pending", mAnalysisPending);

		// save pending move
		outState.putString("key_engine_move", mEngineMove.toFlashString());
		outState.putBoolean("key_play_mode", mPlayMode);
		outState.putInt("key_move_state", mGameState.ordinal());
		outState.putInt("key_play_side", mPlayColor.ordinal());
		outState.putInt("key_current_eval", mEvalGraph.getEval());

		// remember settings for Play mode
		outState.putInt("key_play_depth", mPlaySearchDepth);
		outState.putInt("key_play_time", mPlaySearchTime);
		outState.putInt("key_play_elo", mPlaySearchELO);
	}

	@Override
	public void handleServiceMessage(@NonNull Message msg) {
		switch (msg.what) {
			case 768:
				// apply the path of an installed external engine
				final String enginePath = (String) msg.obj;
				// An empty path means nothing was installed and the current engine is kept.
				if (!enginePath.isEmpty()) {
					applyEnginePath(enginePath);
				}
				break;

			case 16:
				// analyse the requested position for the complete game analysis
				if (mAnalyseCore.isStarted()) {
					// Each position of the complete game analysis is searched with a single line
					// at the current depth and time limits.
					mEngineHolder.startAnalysis(new AnalysisRequest(mEngineSearchTime, mEngineSearchDepth, (String) msg.obj, 1, false, -1, false));
				}
				break;

			case 18:
				// update progress bar
				if (mAnalyseCore.isStarted()) {
					// Integer percentage of arg1 over arg2; a zero arg2 is treated as 1. For
					// example, 3 of 12 gives 25 and 1 of 3 gives 33.
					mAnalysisProgress = 100 * msg.arg1 / (msg.arg2 == 0 ? 1 : msg.arg2);
					updateStateView();
				}
				break;

			case 7:
				onEngineThinkEnd((AnalysisResult) msg.obj);
				break;

			case 8:
				onEngineInfo((AnalysisResult) msg.obj);
				break;

			case 17:
				// a mark produced by the complete game analysis
				onAnalysisMark((AnalyseCore.AnalysisMark) msg.obj);
				break;

			case 4:
				onEngineSettingsUpdated((EngineSettingsData) msg.obj);
				break;

			case 5:
				onEngineSettingsCancelled();
				break;

			case 9:
				analyseGame();
				break;

			case 19:
				moveMade();
				updateStateView();
				updateAnalysisLines();
				break;

			default:
				super.handleServiceMessage(msg);
		}
	}

	@Override
	public void onAttach(@NonNull Context context) {
		super.onAttach(context);
		if (context instanceof EngineFragmentCallback) {
			mCallback = (EngineFragmentCallback) context;
		}
	}

	/**
	 * Starts new game from the given FEN
	 *
	 * @param fen            the starting position
	 * @param engineSettings the engine bundle of settings
	 */
	public void startNewGameWithFen(ChessUtils.EngineParams engineSettings, String fen) {
		// The FEN is turned into a PGN through a scratch game. The overload below does not use its
		// fen argument, so the position travels only in the bundle.
		final Game tempGame = new Game();
		tempGame.loadFen(fen);
		engineSettings.setPgn(tempGame.formPgn());
		startNewGameWithFen(engineSettings.toBundle(), fen);
	}

	/**
	 * Starts new game using suggested parameters
	 *
	 * @param gameSettings chess game settings bundle
	 * @param fen starting FEN
	 */
	public void startNewGameWithFen(Bundle gameSettings, String fen) {
		startEngineGame(gameSettings);
	}

	/**
	 * Starts the engine game with given game settings bundle. Can be overridden by sub-classes
	 * to provide more complex logic when beginning a new engine game.
	 *
	 * @param gameSettings chess game settings bundle
	 */
	public void startEngineGame(@NonNull Bundle gameSettings) {
		// Play limits come from the bundle and fall back to the current engine limits.
		mPlaySearchDepth = gameSettings.getInt("key_an_depth", mEngineSearchDepth);
		mPlaySearchTime = gameSettings.getInt("key_an_time", mEngineSearchTime);
		mPlaySearchELO = gameSettings.getInt("key_an_elo", mEngineSearchELO);

		mLinesAdapter.setLines("");
		// -1 matches no counter, so no stale arrows appear until a new result arrives.
		mEngineLineCounter = -1;
		// Rendering is paused for the whole batch of board updates and resumed below.
		mChessPanel.pauseRendering();

		doLoadBoardState(gameSettings);
		setPlayColor(PlayerColor.values()[gameSettings.getInt("key_play_side")]);
		// mPlayColor is the human's side, and mGameState holds the state that the next moveMade()
		// leaves. If the human is to move, the state is set to ENGINE_MOVE so moveMade() turns it
		// into USER_MOVE. Otherwise USER_MOVE becomes ENGINE_MOVE and a search is requested.
		setMoveState(mPlayColor == mGame.getPlayer() ? GameState.ENGINE_MOVE : GameState.USER_MOVE);
		startClock();

		mStrictPlay = gameSettings.getBoolean("key_strict_play", false);
		// Strict play always forces Play mode.
		setPlayMode(mStrictPlay || gameSettings.getBoolean("key_play_mode", true));
		refreshBoard();
		refreshNota();
		mChessPanel.resumeRendering();

		// if engine is not initialized, start later in onEngineInitialized
		mStartPending = !mEngineInitialized;
		mAnalysisPending = gameSettings.getBoolean("key_analyse_game", false);

		if (mEngineInitialized) {
			updateAnalysisViews();
			updateEngineSettings();
			updatePlayers();
			moveMade();
		}
	}

	/**
	 * The analysis starts on the next moveMade. setPlayMode triggers it only when it actually
	 * switches from Play mode.
	 */
	protected void analyseGame() {
		mAnalysisPending = true;
		setPlayMode(false);
	}

	@Override
	protected void loadGame(String pgn) {
		super.loadGame(pgn);
		// mPlayMode is forced to true so the clock starts inside startEngineGame. A saved analyse
		// mode then makes setPlayMode(false) see a real change and run the full switch; a saved
		// play mode leaves setPlayMode with nothing to do.
		boolean playMode = mPlayMode;
		mPlayMode = true;
		final Bundle bundle = ChessUtils.INSTANCE.formEngineBundle(mGame.formPgn(), mGame.getMainLineSize(), playMode, isInverted(), mStrictPlay);
		startEngineGame(bundle);
	}

	@Override
	public void onEngineInitialized(boolean multiPVSupported) {
		mMultiPVSupported = multiPVSupported;
		// Without MultiPV, only one line can be requested.
		if (!mMultiPVSupported) {
			mEngineLines = 1;
		}
		mEngineInitialized = true;
		updateEngineSettings();

		// continue a start that was waiting for the engine, or start analysing
		if ((mStartPending) || (!mPlayMode)) {
			mStartPending = false;
			moveMade();
		}

		// finally show players information
		updatePlayers();

		// update analysis views
		updateAnalysisLines();

		updateActivityTitle();

		final Bundle params = new Bundle();
		params.putString("name", mEngineHolder.getEngineName());
		logEvent("engine_initialized", params);
	}

	@Override
	public void onEngineError(final String errorText) {
		if (getActivity() != null) {
			showMessage(String.format(Locale.getDefault(), "%s: %s", getString(R.string.engine_error), errorText));
			mCallback.updateTitle(getString(R.string.engine_error));
		}
	}

	@Override
	public void onAnalysisInfo(@NonNull final AnalysisResult result) {
		Message.obtain(mGuiHandler, 8, result).sendToTarget();
	}

	@Override
	public void onAnalysisResult(@NonNull final AnalysisResult result) {
		Message.obtain(mGuiHandler, 7, result).sendToTarget();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mEngineHolder != null) {
			mEngineHolder.unloadEngine();
		}
	}

	@Override
	protected void onBoardOptionsCreated(@NonNull final BoardOptions boardOptions, @Nullable final Bundle state) {
		super.onBoardOptionsCreated(boardOptions, state);

		// disable board scaling gestures
		boardOptions.removeGesture(BoardGesture.SCALE_IN);
		boardOptions.removeGesture(BoardGesture.SCALE_OUT);
	}

	@Override
	public void animationFinished(final byte fromField, final byte toField) {
		mChessPanel.pauseRendering();
		super.animationFinished(fromField, toField);

		// The engine move stored by makeEngineMove is made only now, after its animation, and is
		// skipped when it isNull(); it is then cleared, so a later animation does not make it
		// again. A NativeGamerException is swallowed so that rendering resumes and interaction is
		// re-enabled in every case.
		if (!mEngineMove.isNull()) {
			try {
				doMove(mEngineMove);
			} catch (Game.NativeGamerException ignored) {
			}
			mEngineMove = new Move("a1a1");
		}
		if (isPreChoose())
			setChosenPiece();
		mChessPanel.resumeRendering();
		setInteractionEnabled(true);
	}

	@Override
	protected boolean showAutoPromotionItem() {
		return false;
	}

	/**
	 * Left empty; the evaluation graph is set from engine results instead.
	 */
	@Override
	protected void refreshEval() {
	}

	/**
	 * Refreshes the UI and enables board interaction
	 */
	@Override
	public void refresh() {
		super.refresh();
		setInteractionEnabled(true);
	}

	@Override
	protected void addMove(Move move) {
		// A move added while ANIMATING in Play mode is the engine's, made from animationFinished.
		// Everything else is logged as a human move.
		logMove(!mPlayMode || mGameState != GameState.ANIMATING, move);
		super.addMove(move);
	}

	@Override
	protected void moveMade(Move move) {
		super.moveMade(move);
		moveMade();
	}

	@Override
	protected void goTo(final int move, final boolean isQueue) {
		super.goTo(move, isQueue);
		// In Analyse mode every navigation starts a search for the new position.
		if (!mPlayMode)
			moveMade();
	}

	@Override
	protected void doStopGame(final StopEvent event) {
		// we need to stop the game in Play mode only
		if (mPlayMode) {
			super.doStopGame(event);
		}
	}

	@Override
	protected void startClock() {
		// we need the clock for Play mode only
		if (mPlayMode) {
			super.startClock();
		}
	}

	@Override
	public void stopClock() {
		// we need the clock for Play mode only
		if (mPlayMode) {
			super.stopClock();
		}
	}

	public boolean isUserMove() {
		return mGameState == GameState.USER_MOVE;
	}

	/**
	 * Advances the game state after a move or a position change
	 */
	private void moveMade() {
		if (mPlayMode) {
			switch (mGameState) {
				// Going back from a finished game revives it and then treats the position like a
				// user move that needs an engine reply.
				case FINISHED:
					resurrectGame();
					// fall through

				case USER_MOVE:
					// in Play mode make sure that the Game is not finished before
					// we send a command to the engine
					if (checkStopEvent() == StopEvent.NONE) {
						setMoveState(GameState.ENGINE_MOVE);
						requestAnalysis();
					} else {
						setMoveState(GameState.FINISHED);
						stopGame();
					}
					break;

				// Reached after the engine move is made by doMove in animationFinished, which
				// calls moveMade(Move).
				case ANIMATING:
				case ENGINE_MOVE:
					// engine has moved, now waiting for the user move
					if (checkStopEvent() == StopEvent.NONE) {
						setMoveState(GameState.USER_MOVE);
					} else {
						setMoveState(GameState.FINISHED);
						stopGame();
					}
					break;
			}
		} else {
			// in Analyse mode we just send to the engine and wait for results
			if (mAnalysisPending) {
				mAnalysisPending = false;
				mAnalyseCore.start(mGame);
			} else if (!mAnalyseCore.isStarted()) {
				updateStateView();
				requestAnalysis();
			}
		}
	}

	/**
	 * Switches between Play and Analyse modes
	 */
	protected void setPlayMode(final boolean playMode) {
		if (mPlayMode != playMode) {
			mPlayMode = playMode;
			// Play mode cannot coexist with a running complete game analysis.
			if (mPlayMode && mAnalyseCore.isStarted()) {
				mAnalyseCore.stop();
			}

			setClockLayoutVisible(mPlayMode, true);
			setEngineContainerVisible(!mPlayMode);

			updateEngineSettings();
			updatePlayers();
			updateActivityTitle();
			mCallback.invalidateMenu();

			if (mPlayMode) {
				startClock();
				setColor(mPlayColor);
				setMoveState(mPlayColor == mGame.getPlayer() ? GameState.ENGINE_MOVE : GameState.USER_MOVE);
				deleteAnalysisMarkers();
			} else {
				// The overridden stopClock() already sees mPlayMode == false and would do nothing,
				// so the base implementation is called directly.
				super.stopClock();
				setColor(PlayerColor.examine);
			}
			moveMade();
		}
		// The mode is logged even when it did not change.
		Bundle params = new Bundle();
		params.putString("mode", playMode ? "play" : "analyse");
		logEvent("engine_mode", params);
	}

	private void setMoveState(GameState state) {
		mGameState = state;
	}

	private void setPlayColor(final PlayerColor color) {
		mPlayColor = color;
		setColor(mPlayColor);
		setInverted(mPlayColor == PlayerColor.black);
		updateAvatars();
	}

	@Override
	protected void setupWhiteAvatar(final ImageView avatarView) {
		if (mPlayColor == PlayerColor.white) {
			setupPlayerAvatar(avatarView);
		} else {
			setupEngineAvatar(avatarView);
		}
	}

	@Override
	protected void setupBlackAvatar(final ImageView avatarView) {
		if (mPlayColor == PlayerColor.black) {
			setupPlayerAvatar(avatarView);
		} else {
			setupEngineAvatar(avatarView);
		}
	}

	/**
	 * Sets up the avatar of the human player, does nothing by default
	 */
	protected void setupPlayerAvatar(final ImageView avatarView) {
	}

	/**
	 * Sets up the avatar of the engine
	 *
	 * @param avatarView the view for engine avatar
	 */
	protected void setupEngineAvatar(final ImageView avatarView) {
		avatarView.setImageResource(R.drawable.ic_avatar_engine);
	}

	/**
	 * Updates settings of the engine depending on two modes we have
	 */
	private void updateEngineSettings() {
		if (mPlayMode) {
			mEngineSearchDepth = mPlaySearchDepth;
			mEngineSearchTime = mPlaySearchTime;
			mEngineSearchELO = mPlaySearchELO;
		} else {
			// Preference limits are used when attached; otherwise 10 and 2000 with infinite
			// search. The ELO is fixed at 3000 in Analyse mode.
			mEngineSearchDepth = getContext() != null ? ChessBoardPreferences.getEngineMaxDepth(getContext()) : 10;
			mEngineSearchTime = getContext() != null ? ChessBoardPreferences.getEngineMaxTime(getContext()) : 2000;
			mEngineInfinite = getContext() != null ? ChessBoardPreferences.getEngineMaxInfinite(getContext()) : true;
			mEngineSearchELO = 3000;

			if (mEngineHolder instanceof StrelkaEngineHolder) {
				// infinite analysis is not used with Strelka
				mEngineInfinite = false;
			}
		}
	}

	/**
	 * Sends the current position to the engine when a search is needed
	 */
	private void requestAnalysis() {
		// Positional arguments: lines to show, then a flag true only in non-strict Play mode, the
		// ELO, and a last flag true only for infinite analysis in Analyse mode. Results of
		// infinite requests never produce an engine move; see onEngineThinkEnd.
		if ((mPlayMode && mGameState == GameState.ENGINE_MOVE && mPlayColor != mGame.getPlayer()) || (!mPlayMode && !mAnalyseCore.isStarted() && !mEnginePaused) || (!mEngineInfinite)) {
			// so we come to here when:
			//   - we are in Play mode and engine needs to make a move;
			//   - we are in Analyse mode and engine is not on pause;
			//   - we don't want to use engine infinitely
			mEngineHolder.startAnalysis(new AnalysisRequest(mEngineSearchTime, mEngineSearchDepth, mGame.getFen(), mEngineLines, mPlayMode && !mStrictPlay, mEngineSearchELO, !mPlayMode && mEngineInfinite));
		}
	}

	/**
	 * Handles intermediate analysis results from the engine
	 */
	private void onEngineInfo(final AnalysisResult res) {
		// Intermediate lines are shown only in Analyse mode without a complete game analysis. When
		// infinite search is paused, late info is dropped.
		if ((getContext() != null) && (!mPlayMode && !mAnalyseCore.isStarted()) && (!mEnginePaused || !mEngineInfinite)) {
			showAnalysis(res);
			mAnalysisState.setText(getString(R.string.engine_search_info, res.getBestLine().getDepth()));
		}
	}

	/**
	 * Handles the result of a finished calculation: makes a move in Play mode,
	 * shows lines in Analyse mode
	 */
	private void onEngineThinkEnd(final AnalysisResult res) {
		// While the complete game analysis runs, it consumes every result and nothing is shown or
		// played.
		if (mAnalyseCore.isStarted()) {
			mAnalyseCore.onAnalysisReceived(res);
			return;
		}

		if (getContext() == null) {
			// fragment is not attached to Activity, nothing to do here
			return;
		}

		// process only if we have the same position as the engine that is considered
		if (!mGame.getFen().equals(res.getRequest().getFen())) {
			if (!mPlayMode) {
				// in Analyse mode results for another position are ignored
				return;
			}

			// The game is replayed from the start to find the analysed position. If it is not
			// found, popPosition restores the user's place. If it is found, the game stays at that
			// position so the engine move is made there.
			mGame.pushPosition();
			mGame.goToStart();

			// go thru the moves until the analysed position is found or we run out of moves
			while (!mGame.getFen().equals(res.getRequest().getFen()) && (mGame.getCounter() < mGame.getMaxCounter())) {
				mGame.goToPosition(mGame.getCounter() + 1);
			}

			// the position was not found, go back and ignore the result
			if (!mGame.getFen().equals(res.getRequest().getFen())) {
				mGame.popPosition();
				return;
			}

			// keep the Nota and the Board in a consistent state
			refresh();
		}

		// in Play mode make the engine move
		if (mPlayMode && mGame.getPlayer() != mPlayColor && !res.getRequest().getInfinite()) {
			makeEngineMove(new Move(res.getBestMove()));
		}

		// The score is converted to an absolute centipawn value; the flag tells whether White is
		// to move.
		mEvalGraph.setEval(res.getBestLine().getScore().getAbsoluteCPScore(mGame.getPlayer() == PlayerColor.white));

		// if we reach this point in Analyse mode, then engine search has finished, so update analysis texts
		if (!mPlayMode) {
			// An infinite search finishes only when it is stopped, so its last lines are already
			// on screen from onEngineInfo and only the state text changes.
			if (mEngineInfinite) {
				mAnalysisState.setText(R.string.engine_search_paused);
			} else {
				mAnalysisState.setText(R.string.engine_search_finished);
				showAnalysis(res);
			}
		}
	}

	/**
	 * Processes marks from Complete Game Analysis and inserts them in the main game
	 */
	private void onAnalysisMark(final AnalyseCore.AnalysisMark analysisMark) {
		// Each mark is applied to the position whose FEN it was computed for. Marks for positions
		// not in the game are dropped after restoring the position.
		AnalysisResult analysis = analysisMark.getAnalysisResult();

		// go to the analysed position, skip the mark if it is not found
		mGame.pushPosition();
		mGame.goToStart();
		while (!mGame.getFen().equals(analysis.getRequest().getFen()) && (mGame.getCounter() < mGame.getMaxCounter())) {
			mGame.goToPosition(mGame.getCounter() + 1);
		}

		if (!mGame.getFen().equals(analysis.getRequest().getFen())) {
			mGame.popPosition();
			return;
		}

		setGameModified(true);

		// remember the position to return to before adding the variation
		int mainLineCounter = mGame.getCounter();

		boolean isWhiteToMove = mGame.getPlayer() == PlayerColor.white;
		AnalysisScore score = new AnalysisScore(analysisMark.getEvalMistake(), false);

		// step to the move that was played from this position
		mGame.lnGoTo(mGame.getLnDone() + 1);

		// replace old annotations of types 2 and 4 with the new mark and evaluation
		mGame.deleteAntDataType(mGame.getCounter(), (byte) 2);
		mGame.deleteAntDataType(mGame.getCounter(), (byte) 4);
		mGame.addAntDataType(mGame.getCounter(), (byte) 2, analysisMark.getMark());
		mGame.addAntDataType(mGame.getCounter(), (byte) 4, score.getVisualScore(!isWhiteToMove));

		if (!analysisMark.getInsertMoves()) {
			mGame.addAntDataType(mGame.getCounter(), (byte) 5, analysis.getBestLine().getScore().getVisualScore(isWhiteToMove));
		}

		// jump back to the analysed position
		mGame.goToPosition(mainLineCounter);

		// insert the engine line as a variation if requested
		if (analysisMark.getInsertMoves()) {
			try {
				mGame.lnAdd(new Move(analysis.getBestMove()));

				mGame.deleteAntDataType(mGame.getCounter(), (byte) 4);
				mGame.addAntDataType(mGame.getCounter(), (byte) 4, analysis.getBestLine().getScore().getVisualScore(isWhiteToMove));
			} catch (Game.NativeGamerException e) {
				e.printStackTrace();
			}
			// add rest moves, this move was already added, so slice it off
			final List<String> varMoves = new LinkedList<>(analysis.getBestLine().shortMoves());
			if (varMoves.size() > 0)
				varMoves.remove(0);
			for (String varMove : varMoves) {
				try {
					mGame.lnAdd(new Move(varMove));
				} catch (Game.NativeGamerException e) {
					e.printStackTrace();
					// Stops at the first move that cannot be added, because later moves would be
					// played from the wrong position.
					break;
				}
			}
		}
		// redraw the board and continue
		refreshBoard();
		refreshNota();
	}

	/**
	 * Shows engine analysis lines in the UI, results for another position are ignored.
	 *
	 * @param result the object that represents engine analysis lines
	 */
	private void showAnalysis(final AnalysisResult result) {
		if (!mGame.getFen().equals(result.getRequest().getFen())) {
			// we can't show any engine results that are for another position
			return;
		}

		// update "Computer Eval" Graph from Engine Results
		mEvalGraph.setEval(result.getBestLine().getScore().getAbsoluteCPScore(mGame.getPlayer() == PlayerColor.white));
		mLinesAdapter.addResult(result, mGame.getPlayer());
		mAnalysisBestMoves = result.getBestLine().suggestedMoves();
		// Remembers the position the arrows belong to. refreshBoard shows them only while the game
		// is at this counter.
		mEngineLineCounter = mGame.getCounter();

		if (mShowAnalysisArrows) {
			mChessPanel.pauseRendering();

			// remove current markers because we want to show new moves
			deleteAnalysisMarkers();

			showAnalysisMarkers(mAnalysisBestMoves);

			mChessPanel.resumeRendering();
		}
	}

	/**
	 * Shows analysis markers for the suggested moves
	 */
	private void showAnalysisMarkers(List<String> moveSuggestions) {
		if (moveSuggestions.size() > 0) {
			// Suggested moves are played on a scratch game from the current FEN, so each one is
			// checked in the position after the previous one. Only legal moves get a marker, and
			// moveCounter counts marked moves.
			final Game g = new Game();
			g.loadFen(mGame.getFen());
			mChessPanel.pauseRendering();
			int moveCounter = 0;

			try {
				for (String moveSugg : moveSuggestions) {
					if (moveSugg.isEmpty()) {
						continue;
					}
					final Move move = new Move(moveSugg);
					if (g.canMakeMove(move.From, move.To).Possible) {
						g.lnAdd(move);
						addAnalysisMarker(move.From, move.To, moveCounter);
						moveCounter++;
					}
				}
			} catch (IllegalArgumentException | StringIndexOutOfBoundsException | Game.NativeGamerException ignored) {
			}

			mChessPanel.resumeRendering();
		}
	}

	/**
	 * Adds a marker that represents an analysis variation
	 *
	 * @param from  the 'from' field of the board where marker begins
	 * @param to    the 'to' field of the board where marker ends
	 * @param index the index that defines the marker color
	 */
	private void addAnalysisMarker(final byte from, final byte to, final int index) {
		final MoveMarker marker;
		final String mark;
		// Only indices 0 to 2 draw an arrow: green, then red, then a fainter green. The mark names
		// must match the ones removed in deleteAnalysisMarkers.
		switch (index) {
			case 0:
				marker = MarkersFactory.getArrowAlpha(MarkerColor.GREEN, 180);
				mark = "first_analysis";
				break;
			case 1:
				marker = MarkersFactory.getArrowAlpha(MarkerColor.RED, 180);
				mark = "second_analysis";
				break;
			case 2:
				marker = MarkersFactory.getArrowAlpha(MarkerColor.GREEN, 100);
				mark = "third_analysis";
				break;
			default:
				marker = null;
				mark = null;
		}
		if (marker != null) {
			marker.setPointFrom(from);
			marker.setPointTo(to);
			mChessPanel.addMarker(mark, marker);
		}
	}

	/**
	 * Deletes all analysis markers from the chessboard, call before setting new
	 * markers to avoid getting multiple lines with the same move
	 */
	private void deleteAnalysisMarkers() {
		mChessPanel.deleteMarker("first_analysis");
		mChessPanel.deleteMarker("second_analysis");
		mChessPanel.deleteMarker("third_analysis");
	}

	/**
	 * Makes the move of the pressed engine line that follows the current position
	 *
	 * @param line the move line that engine suggests
	 */
	private void makeAnalysisMove(Game line) {
		// Nothing happens in Play mode or for an empty line.
		if (mPlayMode || line.isEmpty()) {
			return;
		}
		line.goToStart();
		// Walks the pressed line until its position equals the board. The line's next move is then
		// played; if no position matches, nothing is played.
		while (line.getLnDone() < line.getCurrentLineSize()) {
			if (line.getFen().equals(mGame.getFen())) {
				break;
			}
			line.lnGoTo(line.getLnDone() + 1);
		}
		if ((line.getLnDone() < line.getCurrentLineSize()) && line.getFen().equals(mGame.getFen())) {
			final Move suggMove = line.getLnMove(line.getLnDone());
			if (!suggMove.isNull()) {
				doMove(suggMove);
			}
		}
	}

	/**
	 * Toggles state of the arrows
	 */
	private void toggleArrowsSetting() {
		// The assignment flips the flag and the test uses the new value.
		if (mShowAnalysisArrows = !mShowAnalysisArrows) {
			showAnalysisMarkers(mAnalysisBestMoves);
		} else {
			deleteAnalysisMarkers();
		}
		ChessBoardPreferences.putEngineArrows(getContext(), mShowAnalysisArrows);
	}

	@Override
	protected void refreshBoard() {
		super.refreshBoard();

		// Arrows are redrawn only for the position they were computed for; any other position
		// clears them.
		if (!mPlayMode && mShowAnalysisArrows) {
			if (mEngineLineCounter == mGame.getCounter()) {
				showAnalysisMarkers(mAnalysisBestMoves);
			} else {
				deleteAnalysisMarkers();
			}
		}
	}

	private void initEngineHolder() {
		final String externalPath = ChessBoardPreferences.getExternalEnginePath(getContext());
		// An empty stored path selects the bundled Stockfish library, and the last argument is
		// true exactly in that case.
		mEngineHolder = new UCIEngineHolder(this, externalPath.isEmpty() ? mStockFishPath : externalPath, externalPath.isEmpty());

		try {
			// If the UCI engine fails to start, the built-in Strelka engine is used. Its
			// initEngine call is not wrapped.
			mEngineHolder.initEngine();
		} catch (Exception e) {
			// fall back to the built-in Strelka engine
			e.printStackTrace();
			mEngineHolder = new StrelkaEngineHolder(this);
			mEngineHolder.initEngine();
		}
	}

	/**
	 * The path is saved first so that initEngineHolder reads it. An empty path, as passed by the
	 * delete menu item, returns to the bundled engine.
	 */
	protected void applyEnginePath(final String enginePath) {
		ChessBoardPreferences.putExternalEnginePath(getContext(), enginePath);
		mEngineHolder.unloadEngine();
		initEngineHolder();
	}

	/**
	 * Updates players on board with the engine and human names. In Analyse mode the
	 * names are kept if the game header already has a Black player.
	 */
	private void updatePlayers() {
		if (getActivity() == null) {
			return;
		}

		// In Analyse mode, player names already in the game header (a non-empty Black) are kept.
		if (mPlayMode || mGame.getValueFromHeader("Black").isEmpty()) {
			String computerName = mEngineHolder.getEngineName();
			if (computerName.isEmpty()) {
				computerName = getString(R.string.engine_engine_name);
			}
			final String userName = !mHumanName.isEmpty() ? mHumanName : getString(R.string.engine_human_name);
			// The order of the two names swaps when the human plays Black.
			final boolean invertPlayers = mPlayColor == PlayerColor.black;
			initPlayers((invertPlayers ? userName : computerName), null, (invertPlayers ? computerName : userName), null);
		}
	}

	private void updateActivityTitle() {
		if (getContext() != null) {
			if (mPlayMode) {
				mCallback.updateTitle(getString(R.string.engine_play_title));
			} else {
				final String engineTitle = mEngineHolder.getEngineName();
				if (!engineTitle.isEmpty()) {
					mCallback.updateTitle(engineTitle);
				} else {
					mCallback.updateTitle(getString(R.string.engine_analyse_title));
				}
			}
		}
	}

	@Override
	public void setPosition(final String fen) {
		super.setPosition(fen);

		// Same trick as in loadGame: forcing play mode makes setPlayMode inside startEngineGame
		// restore the previous mode as a real switch.
		boolean playMode = mPlayMode;
		mPlayMode = true;
		final Bundle bundle = ChessUtils.INSTANCE.formEngineBundle(mGame.formPgn(), 0, playMode, isInverted(), mStrictPlay);
		startEngineGame(bundle);
	}

	/**
	 * Switches sides in the Play mode unless an engine move is being animated
	 */
	private void switchSides() {
		// While ANIMATING, a stored engine move is still pending, so switching sides is refused.
		if (mPlayMode && (mGameState != GameState.ANIMATING)) {
			setPlayColor(mPlayColor.opposite());
			switchPlayers();
			moveMade();
		}
	}

	/**
	 * Makes engine move, internally starts move animation
	 *
	 * @param engineMove the move calculated by engine
	 */
	private void makeEngineMove(final Move engineMove) {
		// save move while animation is in progress, it is made in animationFinished
		mEngineMove = engineMove;

		// we are now in animation process, set the flag and disable board
		setMoveState(GameState.ANIMATING);

		// The clock is stopped while the engine move animates and interaction is disabled until
		// animationFinished.
		stopClock();

		setInteractionEnabled(false);

		// start engine move animation
		animateMove(mEngineMove);
	}

	protected void cancelMove() {
		// Nothing to take back on an empty line.
		if (mGame.getCurrentLineSize() <= 0) {
			return;
		}

		if (mPlayMode) {
			// delete last move
			mGame.deleteMoveCurrentLine();

			// also delete the user move if the engine's move was taken back
			if ((mPlayColor != mGame.getPlayer()) && (mGame.getCurrentLineSize() > 0)) {
				mGame.deleteMoveCurrentLine();
			}

			// ENGINE_MOVE so that moveMade() below switches to USER_MOVE.
			setMoveState(GameState.ENGINE_MOVE);
			startClock();
		} else {
			mGame.deleteMoveCurrentLine();
		}

		refresh();
		moveMade();
	}

	private void startAnalysis() {
		if (mAnalyseCore.isStarted()) {
			mAnalyseCore.stop();
			moveMade();
		} else {
			mAnalyseCore.start(mGame);
			updateAnalysisViews();
		}
	}

	public void onLanguageChanged() {
		// tell that title and menu need to be updated
		mCallback.invalidateMenu();
		updateActivityTitle();
		updatePlayers();
		refreshNota();
	}

	/**
	 * Applies and saves the engine settings
	 *
	 * @param result the data structure that contains info about engine settings to update
	 */
	private void onEngineSettingsUpdated(final EngineSettingsData result) {
		mEngineSearchDepth = result.getDepth();
		mEngineSearchTime = result.getTime();
		mEngineInfinite = result.getInfinite();

		ChessBoardPreferences.putEngineMaxDepth(getContext(), mEngineSearchDepth);
		ChessBoardPreferences.putEngineMaxTime(getContext(), mEngineSearchTime);
		ChessBoardPreferences.putEngineMaxInfinite(getContext(), mEngineInfinite);

		// Restarts the search with the new limits.
		moveMade();
	}

	private void onEngineSettingsCancelled() {
		// Restarts the clock that was stopped when the settings dialog opened.
		startClock();
	}

	private void initAnalysisViews(final View rootView) {
		mEngineContainer = rootView.findViewById(R.id.engine_lines_container);
		mAnalysisLines = mEngineContainer.findViewById(R.id.engine_lines_list);
		mAnalysisState = mEngineContainer.findViewById(R.id.engine_lines_state);

		mEvalGraphContainer.setVisibility(View.VISIBLE);
		if (mEvalText != null && mEvalTextContainer != null) {
			mEvalText.setVisibility(View.GONE);
			mEvalTextContainer.setVisibility(View.GONE);
		}

		mAnalysisToggleArrows = mEngineContainer.findViewById(R.id.engine_lines_arrows);
		mAnalysisToggleArrows.setIconResource(mShowAnalysisArrows ? R.drawable.ic_engine_arrows_off : R.drawable.ic_engine_arrows_on);
		mAnalysisToggleArrows.setOnClickListener(view -> {
			toggleArrowsSetting();
			mAnalysisToggleArrows.setIconResource(mShowAnalysisArrows ? R.drawable.ic_engine_arrows_off : R.drawable.ic_engine_arrows_on);
		});

		mAnalysisStop = mEngineContainer.findViewById(R.id.engine_game_analysis_stop);
		mAnalysisStop.setOnClickListener(view -> {
			if (mAnalyseCore.isStarted()) {
				mAnalyseCore.stop();
				moveMade();
			}
		});

		mAnalysisPause = mEngineContainer.findViewById(R.id.engine_lines_pause);
		mAnalysisPause.setIconResource(mEnginePaused ? R.drawable.ic_engine_pause_on : R.drawable.ic_engine_pause_off);
		mAnalysisPause.setOnClickListener(view -> {
			// toggle pause
			mEnginePaused = !mEnginePaused;

			// request or cancel engine
			if (mEnginePaused) {
				mEngineHolder.stopEngine();
			} else {
				requestAnalysis();
			}

			mAnalysisPause.setIconResource(mEnginePaused ? R.drawable.ic_engine_pause_on : R.drawable.ic_engine_pause_off);
		});

		mAnalysisLinesAdd = mEngineContainer.findViewById(R.id.engine_lines_add);
		mAnalysisLinesAdd.setOnClickListener(view -> {
			// The 1 to 3 range is enforced only by the enabled state set in updateAnalysisLines.
			// Changing the count also unpauses and restarts the search.
			mEngineLines++;
			ChessBoardPreferences.putEngineLines(getContext(), mEngineLines);
			mEnginePaused = false;
			updateAnalysisViews();
			moveMade();
		});

		mAnalysisLinesRemove = mEngineContainer.findViewById(R.id.engine_lines_remove);
		mAnalysisLinesRemove.setOnClickListener(view -> {
			mEngineLines--;
			ChessBoardPreferences.putEngineLines(getContext(), mEngineLines);
			mEnginePaused = false;
			updateAnalysisViews();
			moveMade();
		});

		mLinesAdapter = new EnginePanelAdapter(new EnginePanelAdapter.Callback() {
			@Override
			public void onMovePressed(final Game game) {
				makeAnalysisMove(game);
			}

			@Override
			public void onLinePressed(final String moves) {
				Snackbar.make(rootView, FontUtils.formatChessString(getContext(), moves), Snackbar.LENGTH_LONG).show();
			}
		}, 3);
		mAnalysisLines.setAdapter(mLinesAdapter);

		updateAnalysisLines();
	}

	private void updateStateView() {
		if (getContext() == null) {
			return;
		}
		final boolean started = mAnalyseCore.isStarted();
		mAnalysisStop.setVisibility(started ? View.VISIBLE : View.GONE);
		mEvalGraph.setVisibility(started ? View.INVISIBLE : View.VISIBLE);
		// Pause exists only for infinite search and is hidden during complete game analysis.
		mAnalysisPause.setVisibility(!started && mEngineInfinite ? View.VISIBLE : View.GONE);
		mAnalysisLines.setVisibility(started ? View.GONE : View.VISIBLE);
		mAnalysisLinesAdd.setVisibility(started ? View.GONE : View.VISIBLE);
		mAnalysisLinesRemove.setVisibility(started ? View.GONE : View.VISIBLE);
		mAnalysisToggleArrows.setVisibility(!started ? View.VISIBLE : View.GONE);
		if (started) {
			mAnalysisState.setText(getString(R.string.engine_analysing, mAnalysisProgress));
		}
	}

	private void updateAnalysisViews() {
		if (getContext() == null) {
			return;
		}
		mAnalysisPause.setIconResource(mEnginePaused ? R.drawable.ic_engine_pause_on : R.drawable.ic_engine_pause_off);
		mAnalysisToggleArrows.setIconResource(mShowAnalysisArrows ? R.drawable.ic_engine_arrows_off : R.drawable.ic_engine_arrows_on);
		updateAnalysisLines();
	}

	private void updateAnalysisLines() {
		// Keeps mEngineLines within 1 to 3. The buttons are hidden entirely without MultiPV, where
		// mEngineLines is forced to 1.
		mAnalysisLinesAdd.setEnabled(mEngineLines < 3);
		mAnalysisLinesRemove.setEnabled(mEngineLines > 1);
		mAnalysisLinesAdd.setVisibility(mMultiPVSupported ? View.VISIBLE : View.GONE);
		mAnalysisLinesRemove.setVisibility(mMultiPVSupported ? View.VISIBLE : View.GONE);
		mLinesAdapter.changeVisibleLines(mEngineLines);
	}

	private void setEngineContainerVisible(final boolean visible) {
		mEngineContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	/**
	 * Logs a move event, call this method when a move is made
	 *
	 * @param humanMove is true if human move was made
	 * @param userMove  the move that was made
	 */
	protected void logMove(final boolean humanMove, final Move userMove) {
		final Bundle params = new Bundle();
		params.putString("fen", mGame.getFen());
		params.putString("move", userMove.toFlashString());
		params.putString("mode", humanMove ? "human" : "engine");
		logEvent("engine_move", params);
	}

	/**
	 * Logs an event, does nothing by default
	 */
	protected void logEvent(String event, Bundle params) {
	}

	@Override
	public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.engine_actions, menu);
	}

	@Override
	public void onPrepareOptionsMenu(@NonNull final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		final MenuItem importUci = menu.findItem(R.id.menu_engine_uci_manual);
		if (importUci != null) {
			// Manual import of a UCI engine file is offered only below Android 10 (API 29).
			importUci.setVisible(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);
		}

		final MenuItem animate = menu.findItem(R.id.menu_animate);
		if (animate != null) {
			animate.setVisible(false);
		}

		final MenuItem takeback = menu.findItem(R.id.menu_take_back);
		if (takeback != null) {
			// Take back is offered only when the current move is the last of the current line.
			takeback.setVisible(mGame.getIdOfCurrentMove() == mGame.getIdOfLastMoveInCurrentLine());
		}

		final MenuItem analyseAction = menu.findItem(R.id.menu_engine_analysis_settings);
		if (analyseAction != null) {
			analyseAction.setVisible(!mPlayMode);
		}

		final MenuItem setupPosition = menu.findItem(R.id.menu_setup_position);
		if (setupPosition != null) {
			setupPosition.setVisible(!mStrictPlay);
		}

		// mode switching is not available in strict play
		final MenuItem modeAction = menu.findItem(R.id.menu_engine_mode);
		if (modeAction != null) {
			if (mPlayMode && mStrictPlay) {
				modeAction.setVisible(false);
			} else {
				modeAction.setVisible(true);
				modeAction.setTitle(mPlayMode ? R.string.engine_analyse_mode : R.string.engine_play_mode);
				modeAction.setIcon(mPlayMode ? R.drawable.ic_toolbar_engine_analyze : R.drawable.ic_toolbar_engine_play);
			}
		}

		final MenuItem switchSides = menu.findItem(R.id.menu_engine_switch_sides);
		if (switchSides != null) {
			switchSides.setVisible(mPlayMode && !mStrictPlay);
		}

		// complete game analysis, its title depends on whether it is running
		final MenuItem analyseGame = menu.findItem(R.id.menu_engine_analyse);
		if (analyseGame != null) {
			analyseGame.setVisible(!mPlayMode);
			analyseGame.setTitle(mAnalyseCore.isStarted() ? R.string.engine_comp_analysis_stop : R.string.engine_comp_analysis);
		}
	}

	@Override
	public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
		if (item.getItemId() == R.id.menu_engine_mode) {
			setPlayMode(!mPlayMode);
			showMessage(getString(mPlayMode ? R.string.engine_play_mode : R.string.engine_analyse_mode));
			return true;

		} else if (item.getItemId() == R.id.menu_engine_switch_sides) {
			switchSides();
			return true;

		} else if (item.getItemId() == R.id.menu_take_back) {
			cancelMove();
			return true;

		} else if (item.getItemId() == R.id.menu_engine_analysis_settings) {
			stopClock();
			showDialogEx("engine_settings");
			return true;

		} else if (item.getItemId() == R.id.menu_engine_analyse) {
			startAnalysis();
			return true;

		} else if (item.getItemId() == R.id.menu_engine_uci_install) {
			UCIManager.INSTANCE.installOpenExchangeEngine(this, mGuiHandler);
			return true;

		} else if (item.getItemId() == R.id.menu_engine_uci_manual) {
			try {
				mImportUci.launch(new String[]{"*/*"});
			} catch (ActivityNotFoundException e) {
				Snackbar.make(requireView(), R.string.share_no_intent_handler_found, Snackbar.LENGTH_LONG).show();
			}
			return true;

		} else if (item.getItemId() == R.id.menu_engine_uci_delete) {
			applyEnginePath("");
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public DialogFragment onCreateDialogEx(@NonNull final String tag, final Bundle argument) {
		if ("computer_eval".equals(tag)) {
			return getEvaluationDialog(mEvalGraph.getEval());
		} else if ("engine_settings".equals(tag)) {
			CommonDialogFragment engineSettings = EngineSettingsDialog.getInstance(mEngineSearchDepth, mEngineSearchTime, mEngineInfinite);
			engineSettings.setDialogResult(mGuiHandler);
			return engineSettings;
		} else if ("gamme_game_result".equals(tag)) {
			// add a button that starts the complete game analysis
			final AlertDialogFragment alert = (AlertDialogFragment) super.onCreateDialogEx(tag, argument);
			// The neutral button posts message 9, which runs analyseGame and switches to Analyse
			// mode.
			alert.setNeutralButton(getString(R.string.engine_comp_analysis), (dialog, which) -> mGuiHandler.sendEmptyMessage(9));
			return alert;
		}
		return super.onCreateDialogEx(tag, argument);
	}

	@Override
	public void onResume() {
		super.onResume();
		mGuiHandler.setCallback(this);
		startClock();
	}

	@Override
	public void onPause() {
		// The clock is stopped before the handler callback is dropped. Messages posted after this
		// are not handled by this fragment.
		stopClock();
		mGuiHandler.dropCallback(this);
		super.onPause();
	}

	/**
	 * Callback implemented by the hosting activity
	 */
	public interface EngineFragmentCallback {

		/**
		 * Used to tell fragment container that options menu should be updated
		 */
		void invalidateMenu();

		/**
		 * Used to notify fragment container that title has been changed
		 */
		void updateTitle(String title);
	}

	/**
	 * Registered in a field initializer because registerForActivityResult has to be called before
	 * the fragment reaches STARTED.
	 */
	private final ActivityResultLauncher<String[]> mImportUci = registerForActivityResult(new ActivityResultContracts.OpenDocument(), imported -> {
		if (imported != null) {
			final String installedPath = UCIManager.INSTANCE.installCompleteManual(requireContext(), imported);
			if (!installedPath.isEmpty()) {
				applyEnginePath(installedPath);
			}
		}
	});

}
