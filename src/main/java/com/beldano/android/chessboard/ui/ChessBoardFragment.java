/*
 * Runs an interactive chess board screen: a board panel, a notation web page, a material panel and
 * evaluation views, all driven by one Game. Touches on the board go through onPointerDown and
 * onPointerUp to canMakeMove and tryMakeMove. tryMakeMove posts a message to mActionHandler, where
 * pawnPromotion and doMove apply the move and refreshBoard redraws everything. Notation page
 * scripts, animation ends and gestures also post to that main-looper handler instead of acting
 * directly. Per-board ChessBoardState lives in a static table keyed by an id fixed in onCreate.
 * Annotation markers for a position are redrawn on a Timer when there is more than one set.
 */
package com.beldano.android.chessboard.ui;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.beldano.android.DebugLog;
import com.beldano.android.chessboard.BalancePanel;
import com.beldano.android.chessboard.BoardCallback;
import com.beldano.android.chessboard.ChessBoardPreferences;
import com.beldano.android.chessboard.ChessPanel;
import com.beldano.android.chessboard.DrawablePiece;
import com.beldano.android.chessboard.NotationCallback;
import com.beldano.android.chessboard.NotationView;
import com.beldano.android.chessboard.NotationViewClient;
import com.beldano.android.chessboard.gestures.BoardGesture;
import com.beldano.android.chessboard.markers.CustomMarker;
import com.beldano.android.chessboard.markers.MarkersFactory;
import com.beldano.android.chessboard.sound.BoardAudio;
import com.beldano.android.chessboard.structures.BoardOptions;
import com.beldano.android.chessboard.structures.PointerDownCommand;
import com.beldano.android.chessboard.structures.PointerDownInfo;
import com.beldano.android.chessboard.structures.PointerUpCommand;
import com.beldano.android.chessboard.structures.PointerUpInfo;
import com.beldano.android.chessboard.ui.data.ChessBoardState;
import com.beldano.android.chessboard.ui.dialog.EvaluationDialog;
import com.beldano.android.chessboard.ui.dialog.PawnPromotionDialog;
import com.beldano.android.chessboard.ui.widget.EvaluationGraphView;
import com.beldano.android.chessboard.utils.ChessSettingsManager;
import com.beldano.android.chessboard.utils.ChessUtils;
import com.beldano.android.chessboardlibrary.R;
import com.beldano.android.swipeactionslayout.SwipeActionsLayout;
import com.beldano.android.swipeactionslayout.SwipeDirection;
import com.beldano.android.ui.FragmentEx;
import com.beldano.android.utils.ClipboardUtils;
import com.beldano.android.utils.ShareUtils;
import com.beldano.android.utils.WebViewUtils;
import com.beldano.gamer.Game;
import com.beldano.gamer.Move;
import com.beldano.gamer.MovePossibility;
import com.beldano.gamer.PlayerColor;
import com.beldano.gamer.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class ChessBoardFragment extends FragmentEx
		implements BoardCallback, NotationCallback {
	/**
	 * Static, so entries outlive any single fragment or view; onCreate only inserts when the key
	 * is absent, so a recreated fragment with the same id gets the same ChessBoardState back.
	 */
	protected static final Hashtable<String, ChessBoardState> mStateTable = new Hashtable<>();

	/**
	 * Returns null for an id no fragment has registered through onCreate yet.
	 */
	public static ChessBoardState getState(String id) {
		return mStateTable.get(id);
	}

	protected NotationView mNotation = null;
	protected NotationViewClient mNotationClient = null;
	protected ChessPanel mChessPanel = null;
	protected BoardOptions mBoardOptions = null;
	protected BalancePanel mBalancePanel = null;
	protected TextView mEvalText = null;
	protected View mEvalTextContainer = null;
	protected EvaluationGraphView mEvalGraph = null;
	protected View mEvalGraphContainer = null;
	protected BoardAudio mAudio;

	private ChessBoardCallback mChessBoardCallback = null;
	/**
	 * Gates the notation script callbacks, goTo and the back/next/last/first navigation; changed
	 * only through setInteractionEnabled.
	 */
	private boolean mNavigationEnabled = true;
	/**
	 * Sticky flag: once any position showed an evaluation it stays true, so later positions
	 * without one hide only the value and keep the containers visible.
	 */
	private boolean mEvalPresents = false;
    /**
     * Per id prefix, how many markers addMarkers created as prefix0..prefixN-1, so deleteMarkers
     * knows which ids to remove.
     */
    private final HashMap<String, Integer> mMarkersCount = new HashMap<>();
	/**
	 * Marker data strings for the current position; with two or more, the timer shows them one
	 * after another.
	 */
	private ArrayList<String> mMarkersData = new ArrayList<>();
	/**
	 * Guards mMarkersStep, mMarkersData and mMarkersTimer, which the main thread and the Timer
	 * thread both touch.
	 */
	private final Object mMarkersLock = new Object();
	private int mMarkersStep = 0;
	private Timer mMarkersTimer;

	protected Game mGame = new Game();
	protected PlayerColor mColor = PlayerColor.white;

	/**
	 * Default key prefix; onCreate appends getUniqueChessBoardId to it before using it in
	 * mStateTable.
	 */
	protected String mChessboardStateId = "ChessBoardHandler";

	private SharedPreferences.OnSharedPreferenceChangeListener mPreferenceListener;

	/**
	 * Every asynchronous entry point (script callbacks, animation and gesture callbacks,
	 * tryMakeMove) ends here, so game and view changes run on the main looper thread in message
	 * order.
	 */
	protected Handler mActionHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 100:
					// Builds the move from the two square bytes in arg1/arg2; if pawnPromotion
					// opens the dialog, the move is not applied here.
					Move move = mGame.formMove((byte) msg.arg1, (byte) msg.arg2);

					if (pawnPromotion(move))
						doMove(move);
					break;
				case 10:
					onNotationTouched();
					// msg.obj is the move id string sent by the notation page; Integer.parseInt
					// throws NumberFormatException if it is not numeric.
					goTo(Integer.parseInt((String) msg.obj), false);
					break;
				case 1001:
					Move postedMove = (Move) msg.obj;
					// The posted move is checked again against the position as it is now, so a
					// move that no longer fits is dropped.
					if (mGame.canMakeMove(postedMove.From, postedMove.To).Possible)
						doMove(postedMove);
					break;
				case 11:
					onNotationTouched();
					first(false);
					break;
				case 101:
					// Sent from onNotationInitialized: reveals the notation hidden in setNotation
					// and lets its paused scripts run.
					mNotation.setVisibility(View.VISIBLE);
					mNotation.setPauseScripts(false);
					break;
				case 103:
					animationFinished((byte) msg.arg1, (byte) msg.arg2);
					break;
				case 104:
					blinkFinished((byte) msg.arg1);
					break;
				case 1002:
					refreshBoard();
					break;
				case 102:
					performGesture((BoardGesture) msg.obj);
					break;
			}
		}
	};

	/**
	 * Returns true when the move can be applied now. A promotion with no piece chosen
	 * (PromotionPiece 0) either opens the promotion dialog and returns false, or, with
	 * auto-promote on, gets piece code 5 and returns true. Other moves pass through unchanged.
	 */
	private boolean pawnPromotion(Move move) {
		if (move.isPromotion() && move.PromotionPiece == 0)
		{
			if (!ChessBoardPreferences.getAutoPromote(getContext()))
			{
				Bundle args = new Bundle();
				args.putSerializable("promotion_move", move);
				args.putBoolean("show_auto", showAutoPromotionItem());
				args.putBoolean("black_to_move", mGame.getPlayer() == PlayerColor.black);
				// mChessboardStateId is the key of this board's entry in mStateTable.
				args.putString("board_id", mChessboardStateId);
				showDialogEx("pawn_promotion", args);
				return false;
			}
			move.PromotionPiece = 5;
		}

		return true;
	}
	
	/**
	 * Overridable; its value is passed to the promotion dialog as show_auto.
	 */
	protected boolean showAutoPromotionItem() { return true; }

	/**
	 * Fills the placeholders of the notation HTML template; passing empty strings gives an empty
	 * skeleton that loadNotationState or refreshNota fills afterwards. Notation styles always come
	 * from the current board settings.
	 */
	private String replaceInitValues(String raw, String annotation, String moves, String result, String end) {
		return raw.replace("%%NOTATION_STYLES%%", ChessSettingsManager.INSTANCE.getBoardSettings().getNotationStyles(getContext()))
				.replace("%%INITIAL_ANNOTATION%%", annotation)
				.replace("%%INITIAL_MOVES%%", moves)
				.replace("%%INITIAL_GAME_RESULT%%", result)
				.replace("%%INITIAL_TERMINATION%%", end);
	}

	@SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
	protected void setNotation(Bundle savedState, NotationOptions options) {
		mNotationClient = new NotationViewClient(this);
		mNotation.setVisibility(View.INVISIBLE);

		mNotation.getSettings().setJavaScriptEnabled(true);
		// Exposes JavaScriptProcessor to page script under the name "Notation".
		mNotation.addJavascriptInterface(new JavaScriptProcessor(), JavaScriptProcessor.ID);
		mNotation.setWebViewClient(mNotationClient);
		// Lets a long press on the notation open the menu built in onCreateContextMenu.
		registerForContextMenu(mNotation);

		mNotation.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		StringBuilder sb = new StringBuilder();
		WebViewUtils.loadRawFile(getActivity(), sb, R.raw.notation_html);

		mNotation.setPauseScripts(true);
		if (savedState != null && savedState.containsKey("key_notation_state")) {
			WebViewUtils.loadData(mNotation, replaceInitValues(sb.toString(), "", "", "", ""));
			mNotation.loadNotationState(savedState);
		} else {
			// Reached also when savedState is null or lacks the notation key, so loadNotationState
			// gets that bundle as is.
			mNotation.loadNotationState(savedState);
			if (options != null && options.hideMoves) {
				WebViewUtils.loadData(mNotation, replaceInitValues(sb.toString(), "", "", "", ""));
				refreshNota();
			} else {
				String annotation = mGame.formHTMLGameAnnotation();
				String moves = mGame.formHTMLPgn();
				String result = mGame.formHTMLGameResult();
				String end = mGame.formHTMLGameTermination();
				WebViewUtils.loadData(mNotation, replaceInitValues(sb.toString(), annotation, moves, result, end));
				mNotation.init(annotation, moves, result, end);
			}
		}
	}

	/**
	 * Overridable hook: enables the rotate gesture, applies the coordinates preference, and
	 * restores inversion from the flag written in onSaveInstanceState (false when there is no
	 * saved state).
	 */
	protected void onBoardOptionsCreated(BoardOptions boardOptions, Bundle savedState) {
		boardOptions.addGesture(BoardGesture.ROTATE);
		boardOptions.setShowCoordinates(ChessBoardPreferences.getShowCoordinates(getActivity()));

		if (savedState != null)
			boardOptions.setInverted(savedState.getBoolean("game_board_inverted", false));
	}

	/**
	 * Any of the four views may be absent from the layout; click listeners are attached only to
	 * those found, and refreshEval checks each pair for null.
	 */
	protected void initEvalViews(View evalContainer) {
		mEvalText = evalContainer.findViewById(R.id.board_eval_text);
		mEvalTextContainer = evalContainer.findViewById(R.id.board_eval_text_container);
		mEvalGraph = evalContainer.findViewById(R.id.board_eval_graph);
		mEvalGraphContainer = evalContainer.findViewById(R.id.board_eval_graph_container);

		if (mEvalText != null) {
			mEvalText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDialogEx("computer_eval");
				}
			});
		}

		if (mEvalGraph != null) {
			mEvalGraph.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showDialogEx("computer_eval");
				}
			});
		}

		refreshEval();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The key is computed before super.onCreate; an existing entry is kept, so state survives
		// fragment recreation under the same id.
		mChessboardStateId = "ChessBoardHandler" + getUniqueChessBoardId();
		if (!mStateTable.containsKey(mChessboardStateId))
			mStateTable.put(mChessboardStateId, new ChessBoardState());
		super.onCreate(savedInstanceState);
		// Released in onDestroy.
		mAudio = new BoardAudio(requireContext());
	}

	@Override
	public void onDestroy() {
		mAudio.release();
		super.onDestroy();
	}

	/**
	 * Subclasses return a distinct suffix so several boards get separate mStateTable entries; the
	 * default empty suffix gives the key "ChessBoardHandler".
	 */
	protected String getUniqueChessBoardId() {
		return "";
	}
	
	@Override
	protected void onLoadView(View view, Bundle savedInstanceState) {
		// Views are looked up first because doLoadAllBoardStates and refresh use mChessPanel and
		// mNotation right away.
		super.onLoadView(view, savedInstanceState);
				
		mChessPanel = view.findViewById(R.id.board_panel);	
		mBalancePanel = view.findViewById(R.id.balance_panel);	
		mNotation = view.findViewById(R.id.nota);
		initEvalViews(view);
		initNavigationButtons(view);
		
		doLoadAllBoardStates(savedInstanceState);
		refresh();

		// Kept in a field because SharedPreferences holds its listeners weakly, and onDestroyView
		// needs the same instance to unregister.
		mPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				onPreferenceChanged(key);
			}
		};

		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.registerOnSharedPreferenceChangeListener(mPreferenceListener);

		// Hands this view's main-looper handler to the board's shared state; onDestroyView reports
		// the view's end to the same entry.
		mStateTable.get(mChessboardStateId).onChessBoardLoaded(mActionHandler);
	}

	/**
	 * Overridable hook run from message 104; does nothing by default.
	 */
	protected void blinkFinished(byte blinkId) {}
	
	@Override
	public void onDestroyView() {	
		ChessBoardState state = mStateTable.get(mChessboardStateId);
		state.onChessBoardDestroyed();
		// The marker cycle draws on this view's board; the next view's refresh starts it again.
		pauseMarkers();
		
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(mPreferenceListener);

		super.onDestroyView();
	}

	/**
	 * Preference changes are ignored once the fragment has no context. Each recognised key updates
	 * only the part of the screen it affects.
	 */
	protected void onPreferenceChanged(String key) {
		if (getContext() == null)
			return;
		if (key.equals(getContext().getString(R.string.pref_board_show_captured_key)))
			refreshBalance();
		else if (key.equals(getContext().getString(R.string.pref_board_show_coordinates_key))) {
			mBoardOptions.setShowCoordinates(ChessBoardPreferences.getShowCoordinates(getContext()));
			mChessPanel.updateOptions(mBoardOptions);
		} else if (key.equals(getContext().getString(R.string.pref_board_marker_key)))
			mChessPanel.updateMarkerType("last_move", MarkersFactory.get(ChessBoardPreferences.getMarkerPreferences(getContext())));
		else if (key.equals(getContext().getString(R.string.pref_nota_nationalize_key)))
		{
			// Value 1 selects the national table, 0 the international one, anything else the
			// figurine table; the table is set statically on Game, then the notation is
			// re-rendered with it.
			if (ChessBoardPreferences.getNotaNationalized(getContext()) == 1)
				Game.setNationalTable(ChessUtils.INSTANCE.getNationalTable(getContext()));
			else if (ChessBoardPreferences.getNotaNationalized(getContext()) == 0)
				Game.setNationalTable(ChessUtils.INSTANCE.getInternationalTable(getContext()));
			else
				Game.setNationalTable(ChessUtils.INSTANCE.getFigurineTable(getContext()));
			refreshNota();
		}
		else if (key.equals(getContext().getString(R.string.pref_nota_text_size_key)))
		{
			// The page is reloaded from the template so the new text size styles apply; its state
			// is saved into a temporary bundle first and restored after loading, with scripts
			// paused meanwhile.
			mNotation.setPauseScripts(true);
			Bundle state = new Bundle();
			mNotation.saveNotationState(state, true);

			StringBuilder sb = new StringBuilder();
			WebViewUtils.loadRawFile(getActivity(), sb, R.raw.notation_html);
			WebViewUtils.loadData(mNotation, replaceInitValues(sb.toString(), "", "", "", ""));
			mNotation.loadNotationState(state);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {	
		// Keys written here are read back by doLoadBoardState and onBoardOptionsCreated.
		super.onSaveInstanceState(outState);
		
		outState.putString("game_pgn", mGame.formPgn());
		outState.putInt("game_current_move",  mGame.getCounter());		
		outState.putInt("game_color", mColor.ordinal());
		outState.putBoolean("game_board_inverted", isInverted());
		mChessPanel.saveChessPanelState(outState);
		mNotation.saveNotationState(outState, false);
	}

	/**
	 * Order matters: the game is restored first, then board options (which read the inversion
	 * flag), then the panel state, and finally the notation, which renders from mGame.
	 */
	public void doLoadAllBoardStates(Bundle savedstate) {
		doLoadBoardState(savedstate);

		mBoardOptions = new BoardOptions();
		onBoardOptionsCreated(mBoardOptions, savedstate);
		mChessPanel.setOptions(mBoardOptions);
		mChessPanel.setCallback(this);
		mChessPanel.loadChessPanelState(savedstate);

		setNotation(savedstate, new NotationOptions());
	}

	/**
	 * With a null bundle the current mGame and mColor are kept. Otherwise a fresh Game replaces
	 * mGame, the PGN is loaded and the saved move position applied.
	 */
	public void doLoadBoardState(Bundle savedstate) {
		if (savedstate != null) {
			String pgn = savedstate.getString("game_pgn");
			int pos = savedstate.getInt("game_current_move", 0);
			
			mGame = new Game();
			
			if (pgn != null)			
				try {			
					mGame.loadPgn(pgn);				
					mGame.goToPosition(pos);
				} catch (Game.NativeGamerException e) {
				}
				
			// Without a saved color the side to move becomes the player's color; the saved int is
			// an ordinal into PlayerColor.values().
			mColor = PlayerColor.values()[savedstate.getInt("game_color", mGame.getPlayer().ordinal())];
		}	
	}
	
	/**
	 * Sets flag to keep screen on.
	 */
	protected void setKeepOnScreenOn() {
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	/**
	 * Clears flag that keep screen on.
	 * Call once it's not needed.
 	 */
	protected void disableKeepOnScreenOn() {
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);		
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Reapplied on every resume so a preference change made elsewhere takes effect on return.
		if (ChessBoardPreferences.getKeepScreenOn(getContext()))
			setKeepOnScreenOn();
		else
			disableKeepOnScreenOn();
	}

	/**
	 * Reads the first 32 entries of getPieces. Codes below 0x10 add one to slot code-1, codes from
	 * 0x10 up subtract one from slot code-0x11, and code 7 or 0x17 counts in slot 3 together with
	 * code 4. Each positive slot i then adds i+1 that many times, each negative slot adds i+0x11.
	 * Example: pieces 1,1,4 against 0x11,0x17 give slot0=1 and slot3=0, so the result is [1].
	 */
	private ArrayList<Integer> getPieceBalance() {
		ArrayList<Integer> piecesBalance = new ArrayList<Integer>();
		byte[] pieces = mGame.getPieces();
		byte[] balance= new byte[7];
		
		for (int i = 0; i < 32; i++)		
			if (pieces[i] != 0)
				if (pieces[i] < 0x10) {
					if (pieces[i] != 7)
						balance[pieces[i] - 1]++;
					else 
						balance[3]++;
				} else {
					if (pieces[i] != (7 + 0x10))
						balance[pieces[i] - 1 - 0x10]--;
					else
						balance[3]--;
				}

		
		for (int i = 0; i < 7; i++) {		
			if (balance[i] != 0)
				if (balance[i] > 0) {
					for (int j = 0; j < balance[i]; j++)
						piecesBalance.add(i + 1);					
				} else {
					for (int j = 0; j < -balance[i]; j++)
						piecesBalance.add(i + 0x10 + 1);					
				}
		}
		
		return piecesBalance;
	}
	
	/**
	 * Widens each captured byte code to Integer, keeping the order getCapturedPieces returns.
	 */
	private ArrayList<Integer> getPiecesCaptured() {
		ArrayList<Integer> arr = new ArrayList<Integer>();
		byte[] list = mGame.getCapturedPieces();
		
		for (byte b : list)
			arr.add((int) b);

		return arr;
	}

	/**
	 * Clears the game in place and redraws notation and board for the empty game.
	 */
	public void newGame(PlayerColor color) {
		mColor = color;
		mGame.clear();

		refresh();
	}

	/**
	 * Stores the result in the PGN header, then pushes its rendered HTML to the notation.
	 */
	public void setGameResult(String result) {
		mGame.addFieldToHeader("Result", result);		
		mNotation.gameSetGameResult(mGame.formHTMLGameResult());
	}

	protected void doMove(Move move) {	
		addMove(move);
		moveMade(move);
	}

	/**
	 * Notifies the callback when one is set, then plays the move sound.
	 */
	protected void moveMade(Move move) {
		if (mChessBoardCallback != null)
			mChessBoardCallback.onMoveAdded(move);
		playMoveSound();
	}

	/**
	 * Runs after the move, so getPlayer is the side to move next. Example: mColor white and black
	 * just moved, so the player is white and the opponent sound plays. If the opposite side equals
	 * mColor the own-move sound plays; when neither matches, the observer sound.
	 */
	protected void playMoveSound() {
		playSound(mGame.getPlayer() == mColor ? BoardAudio.Type.MOVE_OPPONENT :
				mGame.getPlayer().opposite() == mColor ? BoardAudio.Type.MOVE_OWN : BoardAudio.Type.MOVE_OBSERVER);
	}

	protected void addMove(Move move) {
		// The notation gets a new entry only when isNewMoveAdded reports one; either way it
		// highlights the current move id and the board is redrawn.
		mGame.lnAdd(move);
		
		if (mGame.isNewMoveAdded())        
			mNotation.gameMakeMove(mGame.formHTMLPgnOfLastMove());
		
		mNotation.gameGoToMove(mGame.getIdOfCurrentMove());
		refreshBoard();
	}
		
	protected void deleteMoveFromCurrentLine() {
		// Captured before deletion so the notation can be told which entry to remove; after
		// deletion the current move is highlighted only if the game is not empty.
		int lastMove = mGame.getIdOfLastMoveInCurrentLine();
		
		mGame.deleteMoveCurrentLine();
		mNotation.gameDeleteMove(lastMove);
		if (!mGame.isEmpty())
			mNotation.gameGoToMove(mGame.getIdOfCurrentMove());
		refreshBoard();
	}

	public Game copyCurrentLineFull() {
		return copyCurrent(true);
	}

	/**
	 * Builds a new Game from the PGN header and replays moves of the current line. Example: on a
	 * 10-move line positioned after move 6, addFuture true copies all 10 moves and false copies 6.
	 */
	private Game copyCurrent(boolean addFuture) {
		Game res = new Game();
		res.loadPgn(mGame.formPgnHeader());
		
		int count;
		if (addFuture)		
			count = mGame.getCurrentLineSize();		
		else		
			count = mGame.getLnDone();
		
		for (int i = 0; i < count; i++)		
			res.lnAdd(mGame.getLnMove(i));
		
		return res;
	}

	/**
	 * Overridable; stop-event checks, navigation and the notation context menu read this game.
	 */
	protected Game getNotationGame() {
		return getGame();
	}

	/**
	 * Checks run in order and the first match wins. On mate the side to move is the loser, so
	 * black to move gives WHITE_WIN.
	 */
	protected StopEvent checkStopEvent() {
		Game game = getNotationGame();

		if (game.isPlayerMate())
			if (game.getPlayer() == PlayerColor.black)
				return StopEvent.WHITE_WIN;
			else
				return StopEvent.BLACK_WIN;
		else
		if (game.isStalemate())
			return StopEvent.STALEMATE;
		else
		if (game.isDrawOnMaterial())
			return StopEvent.DRAW_ON_MATERIAL;
		else
		if (game.isDrawOnRepetition())
			return StopEvent.DRAW_ON_REPETITION;
		else
		if (game.isDraw50Moves())
			return StopEvent.DRAW_50_MOVES;

		return StopEvent.NONE;
	}

	@Override
	public void onNotationInitialized() {
		// Posts instead of acting directly so the reveal runs on the handler's main-looper thread.
		mActionHandler.sendEmptyMessage(101);
	}

	/**
	 * All panel updates run between pauseRendering and resumeRendering. hideMarkers stops the
	 * marker cycle and removes the old markers before the new position is drawn, and showMarkers
	 * restarts it for the current move at the end.
	 */
	protected void refreshBoard() {	
		mChessPanel.pauseRendering();
		hideMarkers();
		mChessPanel.updateHighlightCells(null);
        mChessPanel.updatePosition(mGame.getPieces(), mGame.getPlaces());
		Move currentMove = mGame.getCurrentMove();
		// The last-move marker follows the From and To squares of the current move.
		mChessPanel.updateMarkerCords("last_move", currentMove.From, currentMove.To);
		hideMoveAttemptMarkers();
		refreshBalance();
		refreshEval();
		showMarkers(mGame.getAntDataType(mGame.getCounter(), (byte) 15));
		mChessPanel.resumeRendering();
	}

	protected void refreshNota() {
		// Re-renders every notation section from the game, then highlights the current move.
		mNotation.gameSetGameAnnotation(mGame.formHTMLGameAnnotation());
		mNotation.gameSetMoves(mGame.formHTMLPgn());
		mNotation.gameSetGameResult(mGame.formHTMLGameResult());
		mNotation.gameSetTermination(mGame.formHTMLGameTermination());
		mNotation.gameGoToMove(mGame.getIdOfCurrentMove());
	}

	protected void refreshBalance() {
		// No-op when the layout has no balance panel or the fragment is detached; the preference
		// picks captured pieces or the material balance.
		if (mBalancePanel != null && getContext() != null) {
			ArrayList<Integer> pieces;

			if (ChessBoardPreferences.getShowCapturedInsteadBalance(getContext())) {
				mBalancePanel.setShowCaptured(true);
				pieces = getPiecesCaptured();
			} else {
				mBalancePanel.setShowCaptured(false);
				pieces = getPieceBalance();
			}

			mBalancePanel.setBalance(pieces);
		}
	}

	protected void refreshEval() {
		// -32768 means that there is no evaluation
		int eval = getCurrentEval();
		mEvalPresents = mEvalPresents || (eval != -32768);
		int visible = mEvalPresents || (eval != -32768) ? View.VISIBLE : View.GONE;
		int valueVisibility = visible;
		if (eval == -32768)
			valueVisibility = mEvalPresents ? View.INVISIBLE : View.GONE;

		if (mEvalText != null && mEvalTextContainer != null) {
			// The text changes only when an eval exists, so a hidden value keeps its previous
			// text.
			if (eval != -32768 && getContext() != null)
				mEvalText.setText(ChessUtils.INSTANCE.getValueDescription(getContext(), eval, false));
			mEvalText.setVisibility(valueVisibility);
			mEvalTextContainer.setVisibility(visible);
		}

		if (mEvalGraph != null && mEvalGraphContainer != null) {
			mEvalGraph.setEval(eval);
			mEvalGraph.setVisibility(valueVisibility);
			mEvalGraphContainer.setVisibility(visible);
		}
	}

	/**
	 * A game-ending position overrides the stored annotation value with the StopEvent's own eval.
	 */
	private int getCurrentEval() {
		StopEvent stopEvent = checkStopEvent();

		return stopEvent != StopEvent.NONE ? stopEvent.toEval() : mGame.getAntComputerValue(mGame.getCounter());
	}

	/**
	 * Resets the step and swaps the list under the lock. Two or more entries start the timed
	 * cycle, exactly one is drawn once, an empty list draws nothing.
	 */
	private void showMarkers(ArrayList<String> markersData) {
		synchronized (mMarkersLock) {
			mMarkersStep = 0;
			mMarkersData = markersData;
		}

		if (mMarkersData.size() > 1)
			resumeMarkers();
		else
			if (mMarkersData.size() == 1)
				addMarkers("cb_mrk", mMarkersData.get(0));
	}

	/**
	 * A timer run that is already waiting for the lock sees the null timer and returns without
	 * drawing.
	 */
	private void pauseMarkers() {
		synchronized (mMarkersLock) {
			if (mMarkersTimer != null) {
				mMarkersTimer.cancel();
				mMarkersTimer = null;
			}
		}
	}

	/**
	 * Starts at once and advances every 1500 ms, wrapping around. Example with 3 entries: 0, 1, 2,
	 * 0, and so on. Each run replaces the previous cb_mrk markers.
	 */
	private void resumeMarkers() {
		if (mMarkersData.size() > 1) {
			mMarkersTimer = new Timer();

			mMarkersTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					synchronized (mMarkersLock) {
						if (mMarkersTimer == null)
							return;
						mChessPanel.pauseRendering();
						deleteMarkers("cb_mrk");
						addMarkers("cb_mrk", mMarkersData.get(mMarkersStep));
						mChessPanel.resumeRendering();
						mMarkersStep++;
						if (mMarkersStep == mMarkersData.size())
							mMarkersStep = 0;
					}
				}
			}, 0, 1500);
		}
	}

	private void hideMarkers() {		
		pauseMarkers();
		deleteMarkers("cb_mrk");
	}

	/**
	 * Only data starting with 'X' is used. New ids continue from the stored count for the prefix,
	 * and tokens MarkersFactory cannot turn into a marker consume no id. Example: prefix cb_mrk at
	 * count 0 with three tokens, the second unknown, gives cb_mrk0 and cb_mrk1 and stores 2.
	 */
	protected void addMarkers(String idPrefix, String data) {
		if (data == null || data.isEmpty() ||  data.charAt(0) != 'X')
			return;

        mChessPanel.pauseRendering();
		ArrayList<String> tokens = ChessUtils.INSTANCE.splitMarkers(data);
		int id = mMarkersCount.containsKey(idPrefix) ? mMarkersCount.get(idPrefix) : 0;
        for (int i = 0; i < tokens.size(); i++) {
			CustomMarker marker = MarkersFactory.getFromToken(tokens.get(i));
			if (marker != null)
				mChessPanel.addMarker(idPrefix + id++, marker);
		}
        mChessPanel.resumeRendering();
        mMarkersCount.put(idPrefix, id);
	}

	/**
	 * Removes prefix0 up to the stored count minus one, then resets the count to 0 so the next
	 * addMarkers starts again at id 0.
	 */
	protected void deleteMarkers(String idPrefix) {
        mChessPanel.pauseRendering();
		int id = mMarkersCount.containsKey(idPrefix) ? mMarkersCount.get(idPrefix) : 0;
		for (int i = 0; i < id; i++)
			mChessPanel.deleteMarker(idPrefix + i);
        mChessPanel.resumeRendering();
        mMarkersCount.put(idPrefix, 0);
	}

	protected void hideMoveAttemptMarkers() {
		// Resets both help markers to from and to 0; canMakeMove sets real squares on them when
		// showing why a move is illegal.
		mChessPanel.updateMarkerCords("move_attempt", (byte) 0, (byte) 0);
		mChessPanel.updateMarkerCords("obstacle", (byte) 0, (byte) 0);
	}

	protected void playSound(BoardAudio.Type sound) {
		// Plays only while attached and when the sound preference is on.
		if (getContext() != null && ChessBoardPreferences.getSoundEnabled(getContext()))
			mAudio.playSound(sound);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (getActivity() == null)
			return;
		// Only the notation view gets a menu.
		if (v.getId() == R.id.nota)
			getActivity().getMenuInflater().inflate(R.menu.notation_popup, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (getContext() == null)
			return false;

		final int menuItemIndex = item.getItemId();

		if (menuItemIndex == R.id.nota_popup_export_fen) {
			ClipboardUtils.copyPlainText(getContext().getApplicationContext(), getNotationGame().getFen());
			showMessage(R.string.game_export_fen_success);
		} else if (menuItemIndex == R.id.nota_popup_share_fen) {
			ShareUtils.sharePgn(getContext(), getNotationGame().getFen());
		} else if (menuItemIndex == R.id.nota_popup_export_pgn) {
			ClipboardUtils.copyPlainText(getContext().getApplicationContext(), getNotationGame().formPgnMoves());
			showMessage(R.string.game_export_pgn_success);
		} else if (menuItemIndex == R.id.nota_popup_share_pgn) {
			ShareUtils.sharePgn(getContext(), getNotationGame().formPgnMoves());
		} else
			return super.onContextItemSelected(item);
		return true;
	}

	/**
	 * Methods are called from the notation page's script; navigation calls only post messages to
	 * mActionHandler and do no work themselves.
	 */
	private class JavaScriptProcessor {
		public static final String ID = "Notation";
		
		@JavascriptInterface
		public void GoToPos(String pos) {					
			// pos is the move id string that message 10 parses.
			if (mNavigationEnabled)
				mActionHandler.obtainMessage(10, pos).sendToTarget();			
		}
		
		@JavascriptInterface
		public void outHtml(String html) {}
		
		@JavascriptInterface
		public void GoToStart() {
			if (mNavigationEnabled)				
				mActionHandler.obtainMessage(11).sendToTarget();			
		}

		@JavascriptInterface
		public void LogCat(String msg) {
			DebugLog.Debug("nota_js_log", msg);
		}
	}

	/**
	 * Needs an attached activity and enabled navigation. The game moves only when the id differs,
	 * but the notation and board are always synced; silent suppresses the sound.
	 */
	protected void goTo(int moveId, boolean silent) {
		if (getActivity() != null && mNavigationEnabled) {
			if (mGame.getIdOfCurrentMove() != moveId)
				mGame.goToMove(moveId);
			mNotation.gameGoToMove(moveId);
			refreshBoard();
			if (!silent)
				playMoveSound();
		}
    }
		
	public void back(boolean silent) {
		if (!mNavigationEnabled)
			return;

		Game game = getNotationGame();
		// Example: with one move done, newPos is 0, so first runs instead of lnGoTo.
		int newPos = game.getLnDone() - 1;
		if (newPos > 0) {
			game.lnGoTo(newPos);
			goTo(game.getIdOfCurrentMove(), silent);
		} else
			first(silent);
	}
	
	public void next(boolean silent) {
		if (!mNavigationEnabled)
			return;

		Game game = getNotationGame();
		// Example: line size 5 with 5 moves done gives newPos 6, so nothing happens.
		int newPos = game.getLnDone() + 1;
		if (newPos <= game.getCurrentLineSize()) {
			game.lnGoTo(newPos);
			goTo(game.getIdOfCurrentMove(), silent);
		}
	}
	
	public void last(boolean silent) {
		if (!mNavigationEnabled)
			return;

		Game game = getNotationGame();
		// Jumps when inside a variation, or on the main line but short of its end.
		if (!game.isMainLine() || game.getLnDone() < game.getCurrentLineSize()) {
			game.goToEnd();
			goTo(game.getIdOfCurrentMove(), silent);
		}
	}
	
	public void first(boolean silent) {
		if (!mNavigationEnabled)
			return;

		Game game = getNotationGame();
		// goTo runs even when already at the start, so board and notation resync anyway.
		if (game.getLnDone() > 0)
			game.goToStart();
		goTo(game.getIdOfCurrentMove(), silent);
	}
	
	@Override
	public void onNeedRedraw() {
		mChessPanel.redraw();
	}

	@Override
	public void onBoardCreated() {
		// Registers the three fixed markers that later code only repositions; last_move uses the
		// preferred type and is swapped in onPreferenceChanged. refreshBoard then places them.
		mChessPanel.pauseRendering();
		mChessPanel.addMarker("last_move", MarkersFactory.get(ChessBoardPreferences.getMarkerPreferences(getContext())));
		mChessPanel.addMarker("move_attempt", MarkersFactory.get(103));
		mChessPanel.addMarker("obstacle", MarkersFactory.get(104));
		mChessPanel.resumeRendering();
		refreshBoard();
	}
	
	@Override
	public void onAnimationFinished(byte piece, byte cell) {
		// Posts piece and cell as arg1/arg2 so animationFinished runs through the handler.
		Message.obtain(mActionHandler, 103, piece, cell).sendToTarget();
	}
	
	protected void animationFinished(byte piece, byte cell) {	
		if (getActivity() != null)
			refreshBoard();
	}

	@Override
	public PointerDownCommand onPointerDown(PointerDownInfo data) {
		hideMoveAttemptMarkers();

		PointerDownCommand res = new PointerDownCommand();

		if (data.getOldSelection() != null && ChessBoardPreferences.getTwoClicksMove(getContext())) {
			Point target = data.getTarget();
			if (target.equals(data.getOldSelection().getBoardPos())) {
				res.setMarkOldSelection(true);
			} else {
				if (target.x != -1 && target.y != -1 &&
						canMakeMove(data.getOldSelection().getBoardPos(), target, true)) {
					res.setSaveOldSelection(true);

					return res;
				}
			}
		}

		if (data.getNewSelection() != null) {
			pauseMarkers();
			if (canPickAt(data.getNewSelection().getBoardPos())) {
				res.setHighlightType(PointerDownCommand.HighlightType.Allow);
				res.setDragAllowed(true);
				if (ChessBoardPreferences.getShowAvailableMoves(getContext()))
					res.setHighlightCells(getPossibleMoves(data.getNewSelection().getBoardPos()));
			} else {
				res.setDragAllowed(false);
				res.setHighlightType(PointerDownCommand.HighlightType.Deny);
			}
		}

		return res;
	}

	@Override
	public PointerUpCommand onPointerUp(PointerUpInfo data) {
		PointerUpCommand res = new PointerUpCommand();
		DrawablePiece selection = data.getSelection();

		if (selection != null) {
			boolean twoClicksMove = ChessBoardPreferences.getTwoClicksMove(getContext());

			if (data.getTarget().x != -1 && data.getTarget().y != -1 &&
					tryMakeMove(selection.getBoardPos(), data.getTarget())) {
				res.setClearPiece(true);
				res.setDropPickedPiece(true);
				res.setNewPosition(data.getTarget());
			} else {
				// Without two-click mode the selection always clears; with it, it clears only when
				// a marked piece is released on its own square.
				boolean clearSelection = !twoClicksMove || (selection.isMarked() && selection.getBoardPos().equals(data.getTarget()));
				res.setDropPickedPiece(true);
				res.setClearPiece(clearSelection);
				res.setClearCellsHighlight(clearSelection);
			}
		} else {
			if (mMarkersTimer != null)
				pauseMarkers();
			else
				if (mMarkersData.size() > 1)
					resumeMarkers();
		}

		return res;
	}

	public boolean canPickAt(Point boardPoint) {
		// In examine mode both sides may pick; otherwise only on mColor's turn. The panel row is
		// flipped with 7 - y before conversion, so panel (0,7) becomes column 0, row 0.
		boolean ourMove = (mColor == PlayerColor.examine) || (mGame.getPlayer() == mColor);
		if (!ourMove)
			return false;

		byte piece = Utils.colRowToByte(boardPoint.x, 7 - boardPoint.y);
			
		return mGame.isPlayerPiece(piece);	
	}

	public boolean canMakeMove(Point source, Point target, boolean showHelp) {
		boolean ourMove = (mColor == PlayerColor.examine) || (mGame.getPlayer() == mColor);
		if (!ourMove)
			return false;

		byte from = Utils.colRowToByte(source.x, 7 - source.y);
		byte to = Utils.colRowToByte(target.x, 7 - target.y);
		MovePossibility possibility = mGame.canMakeMove(from, to);
		// Help markers are shown only for an illegal move whose attack squares differ.
		if (showHelp && !possibility.Possible && possibility.AttackFrom != possibility.AttackTo) {
			mChessPanel.updateMarkerCords("move_attempt", from, to);
			mChessPanel.updateMarkerCords("obstacle", possibility.AttackFrom, possibility.AttackTo);
		}

		return possibility.Possible;
	}

	public boolean tryMakeMove(Point source, Point target) {
		byte from = Utils.colRowToByte(source.x, 7 - source.y);
		byte to = Utils.colRowToByte(target.x, 7 - target.y);

		// Does not change the game itself: it posts message 100 so the move and any promotion
		// dialog are handled on the handler after this pointer event returns.
		if (canMakeMove(source, target, true)) {
			mActionHandler.obtainMessage(100, from, to).sendToTarget();
			return true;
		}

		return false;
	}

	public ArrayList<Point> getPossibleMoves(Point source) {
		byte from = Utils.colRowToByte(source.x, 7 - source.y);
		// A null result yields an empty list; each target cell is converted back to panel
		// coordinates with the same row flip.
		byte[] cells = mGame.generateMovesFromCell(from);
		ArrayList<Point> moves = new ArrayList<>();

		if (cells != null)
			for (byte to: cells)
				moves.add(new Point(Utils.columnByCell(to), 7 - Utils.rowByCell(to)));

		return moves;
	}
	
	protected void initNavigationButtons(View view) {
		// Each button is optional; a swipe to START steps back and to END steps forward through
		// overridable hooks.
		View first = view.findViewById(R.id.move_first);
		if (first != null)
			first.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					first(false);
				}
			});		
		View last = view.findViewById(R.id.move_last);
		if (last != null)
			last.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					last(false);
				}
			});		
		View next = view.findViewById(R.id.move_next);
		if (next != null)
			next.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					next(false);
				}
			});
		View prev = view.findViewById(R.id.move_prev);
		if (prev != null)
			prev.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					back(false);
				}
			});
		SwipeActionsLayout sal = view.findViewById(R.id.nota_actions_layout);
		if (sal != null) {
			sal.setActionsListener(new SwipeActionsLayout.ActionsListener() {
				@Override
				public void onActionSelected(SwipeDirection direction) {
					if (direction == SwipeDirection.START)
						onNotationSwipeStart();
					else if (direction == SwipeDirection.END)
						onNotationSwipeEnd();
				}
			});
		}
	}

	protected void onNotationSwipeStart() {
		back(false);
	}

	protected void onNotationSwipeEnd() {
		next(false);
	}

	/**
	 * Hook run before navigation coming from the notation page (messages 10 and 11); empty by
	 * default.
	 */
	protected void onNotationTouched() {

	}

	@Override
	public void onInactiveBoardTouched() {

	}

	public void setColor(PlayerColor color) {
		// Triggers no redraw; the new color affects canPickAt, canMakeMove and move sounds.
		mColor = color;
	}
	
	public Game getGame() {		
		return mGame;
	}

	public void setInverted(boolean inverted) {
		// Acts only on a real change; the balance panel is inverted along with the board.
		// mBoardOptions is set in doLoadAllBoardStates.
		if (mBoardOptions.isInverted() != inverted) {
			mBoardOptions.setInverted(inverted);
			if (mBalancePanel != null)
				mBalancePanel.setInverted(inverted);
			mChessPanel.updateOptions(mBoardOptions);
		}
	}
	
	public boolean isInverted() {
		return mBoardOptions.isInverted();
	}
		
	protected void setInteractionEnabled(boolean value) {
		// Blocks both board input and notation navigation together.
		mNavigationEnabled = value;
		mChessPanel.setInteractionEnabled(value);
		mNotation.setInteractionEnabled(value);
	}

	public static class NotationOptions {
		/**
		 * When true, setNotation loads an empty template and fills it through refreshNota.
		 */
		public boolean hideMoves = false;
	}

	public void refresh() {
		// Re-renders the notation first, then the board and material panel.
		refreshNota();
		refreshBoard();
		refreshBalance();		
	}

	@Override
	public void onGesture(BoardGesture gesture) {
		// Posts the gesture so performGesture runs on the handler.
		mActionHandler.obtainMessage(102, gesture).sendToTarget();
	}

	protected void performGesture(BoardGesture gesture) {
		// Only ROTATE is handled; other gestures are ignored.
		if (gesture == BoardGesture.ROTATE)
			setInverted(!isInverted());
	}

	protected EvaluationDialog getEvaluationDialog(int value) {
		// A game-ending position replaces the value with its StopEvent eval and takes the
		// description from the string array by ordinal; if the array is too short for that
		// ordinal, DRAW_ON_MATERIAL is used instead. Otherwise sign and text describe the value,
		// and stay empty while detached.
		String sign = "";
		String desc = "";

		StopEvent stopEvent = checkStopEvent();
		if (stopEvent != StopEvent.NONE) {
			String[] causes = getResources().getStringArray(R.array.game_end_causes);
			//just fallback to avoid exceptions
			if (causes.length < StopEvent.values().length && stopEvent.ordinal() >= causes.length)
				stopEvent = StopEvent.DRAW_ON_MATERIAL;
			sign = stopEvent.toShortSign();
			desc = causes[stopEvent.ordinal()];
			value = stopEvent.toEval();
		} else {
			if (getContext() != null) {
				sign = ChessUtils.INSTANCE.getValueDescription(getContext(), value, false);
			}
			if (getContext() != null) {
				desc = ChessUtils.INSTANCE.getValueDescription(getContext(), value, true);
			}
		}

		return EvaluationDialog.newInstance(value, "", sign, desc);
	}

	@Override
	public DialogFragment onCreateDialogEx(String dialog, Bundle args) {
		DialogFragment result;
		if ("pawn_promotion".equals(dialog)) {
			result = PawnPromotionDialog.newInstance(args);
		} else if ("computer_eval".equals(dialog)) {
			result = getEvaluationDialog(getCurrentEval());
		} else
			result = super.onCreateDialogEx(dialog, args);

		return result;
	}

	@Override
	protected int getLayoutResource() {
		return R.layout.chessboard_default;
	}
}
