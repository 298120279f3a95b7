/*
 * Drives an editor panel for setting up a chess position. Toolbar views are bound to Tool objects,
 * which all come from one factory sharing a single BoardHistoryRepresentation. A click picks the
 * current tool, and pointer down/up hand board squares to that tool. The representation reports
 * each position change through onFenChanged, which redraws pieces, the en-passant marker and the
 * castling and player icons, then forwards the FEN to the outer callback. The representation,
 * tools (keyed by list index) and passant squares are saved to and restored from a Bundle.
 */
package com.beldano.android.chessboard.positionsetup;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;

import com.beldano.android.chessboard.DrawableFactory;
import com.beldano.android.chessboard.markers.MarkersFactory;
import com.beldano.android.chessboard.positionsetup.board.BoardHistoryRepresentation;
import com.beldano.android.chessboard.positionsetup.tools.Tool;
import com.beldano.android.chessboard.positionsetup.tools.ToolFactory;
import com.beldano.android.chessboard.positionsetup.tools.movable.MovableTool;
import com.beldano.android.chessboard.positionsetup.view.ChessPanelManager;
import com.beldano.android.chessboard.structures.PointerDownCommand;
import com.beldano.android.chessboard.structures.PointerDownInfo;
import com.beldano.android.chessboard.structures.PointerUpCommand;
import com.beldano.android.chessboard.structures.PointerUpInfo;
import com.beldano.android.chessboardlibrary.R;
import com.beldano.android.utils.ClipboardUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

public class PositionSetupManager extends ChessPanelManager implements View.OnClickListener, BoardHistoryRepresentation.Callback {
    /**
     * Tool that receives pointer events; stays null when no tools were created, and then pointer
     * input is ignored.
     */
    private Tool mCurrentTool;
    /**
     * Square where the current press started, with rank counted from the bottom; it is cleared
     * after every pointer up, so an up without a valid down does nothing.
     */
    private Point mSourcePiece;
    
    protected ImageView mWhiteRoqueLong;
	protected ImageView mWhiteRoqueShort;
	protected ImageView mBlackRoqueLong;
	protected ImageView mBlackRoqueShort;
	protected ImageView mPlayerChange;
	
	/**
	 * Passant squares read from a saved Bundle before the board exists; updatePassant applies them
	 * once the panel is created.
	 */
	private byte mPassantPositionFrom;
	private byte mPassantPositionTo;
	
    /**
     * List order fixes the Bundle keys "tool0", "tool1" and so on, so initViews must add tools in
     * the same order when saving and when restoring.
     */
    private List<Tool> mToolList = new LinkedList<Tool>();
    /**
     * Declared before mToolFactory so it is already built when the factory receives it; each tool
     * edits this one shared representation.
     */
    private BoardHistoryRepresentation mBoardRepresentation = new BoardHistoryRepresentation(this);
    private ToolFactory mToolFactory = new ToolFactory(mBoardRepresentation);
    
  	private BoardHistoryRepresentation.Callback mCallback;

    /**
     * Mode 2 gives a bare board with no toolbar tools; any other value builds the full toolbar.
     */
    private byte mMode;
    
    private String[] mDrawingArray = null;
    private ArrayList<String> mPathList = null;
    
    /**
     * Tools must exist before initTools restores them, so initViews runs first; the representation
     * gets the mode before any FEN is set.
     */
    public PositionSetupManager(ViewStub stub, Bundle savedInstanceState, int idLayout, Context context, BoardHistoryRepresentation.Callback callback, byte mode) {
        super(stub, savedInstanceState, idLayout, context);
        mCallback = callback;
        mMode = mode;
        mBoardRepresentation.setMode(mMode);
        
        initViews();
        initModel(savedInstanceState);
        initTools(savedInstanceState);
        initPassant(savedInstanceState);
        // Only a fresh start sets an initial position; a restored instance keeps its saved one.
        if (savedInstanceState == null){
            // mode 2 starts with an empty board, other modes with two kings
            if(mMode != 2) {
            	// Black king on e8, white king on e1, white to move, no castling rights and no
            	// en-passant square.
            	setFen("4k3/8/8/8/8/8/8/4K3 w - -");
            } else {
            	setFen("");
            }
        }
    }
    
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mCallback = null;
    }
    

    @Override
    public void onClick(View v) {
        // Every tool is asked whether the click is for it, and the last tool that claims it
        // becomes current; if no tool claims it, the existing current tool is made active again.
        boolean toActive = true;
        for (Tool tool : mToolList) {
            if (tool.onClick(v)) {
                mCurrentTool = tool;
                toActive = false;
            }
        }
        if (toActive) {
            mCurrentTool.setActive(true);
        }
    }
    
    private void initModel(Bundle savedInstanceState) {
		mBoardRepresentation.restoreInstanceState(savedInstanceState);
	}
    
	@Override
    public void onBoardCreated() {
        super.onBoardCreated();
        updatePassant();
        if(mPathList != null && !mPathList.isEmpty()) {
        	DrawableFactory.getInstance(getContext()).setDrawingTable(getDrawingTable(mPathList));
        }
    }
	
	private void updatePassant() {
	    // Registers the marker under the key "passant", which handlePassant later moves.
	    mChessPanel.addMarker("passant", MarkersFactory.get(1));
		mChessPanel.updateMarkerCords("passant", mPassantPositionFrom, mPassantPositionTo);
	}
	
	private void initPassant(Bundle savedInstanceState) {
	    if (savedInstanceState != null) {
	        mPassantPositionFrom = savedInstanceState.getByte("key_passant_from");
	        mPassantPositionTo = savedInstanceState.getByte("key_passant_to");
	    }
	}

  private boolean isValid(final Point point) {
      // Accepts only squares on the 8x8 board, 0 to 7 on both axes.
      return point != null && (point.y >= 0) && (point.y <= 7) && (point.x >= 0) && (point.x <= 7);
  }

  @Override
  public PointerDownCommand onPointerDown(PointerDownInfo info) {
      final PointerDownCommand command = new PointerDownCommand();
      command.setDragAllowed(true);
      
      Point point = info.getTarget();
      // Flips the view row into a rank counted from the bottom, for example touch row 0 becomes
      // rank 7; this mutates the Point returned by info.
      point.y = 7 - point.y;
      
      // Reset first so a press outside the board leaves no stale source from an earlier gesture.
      mSourcePiece = null;
      
      if (mCurrentTool != null && isValid(point)) {
          mSourcePiece = point;
          mCurrentTool.startedToMove((byte) point.x, (byte) point.y);
      }
      return command;
  }

  @Override
  public PointerUpCommand onPointerUp(PointerUpInfo info) {
      final PointerUpCommand command = new PointerUpCommand();
      
      Point point = info.getTarget();
      point.y = 7 - point.y;
      
      
      // A tap gives equal source and target squares, while a drag gives different ones; the tool
      // decides what each means.
      if (mCurrentTool != null && mSourcePiece != null && isValid(point)) {
          mCurrentTool.pressOrMove((byte) mSourcePiece.x, (byte) mSourcePiece.y, (byte) point.x, (byte) point.y);
      }
      mSourcePiece = null;
      return command;
  }
  
  @Override
  public void onSaveInstanceState(Bundle bundle) {
      super.onSaveInstanceState(bundle);

      mBoardRepresentation.saveInstanceState(bundle);
      
      // Each tool saves its own state under its list index.
      for (int pos = 0; pos < mToolList.size(); pos++) {
          mToolList.get(pos).saveInstanceState(bundle, "tool" + pos);
      }
      
      // Takes the passant squares from the representation rather than the fields, so the current
      // position's values are saved.
      bundle.putByte("key_passant_from", mBoardRepresentation.getPassantPointFrom());
      bundle.putByte("key_passant_to", mBoardRepresentation.getPassantPointTo());
      bundle.putStringArray("key_drawing_array", mDrawingArray);
      bundle.putStringArrayList("key_path_list", mPathList);
  }
  
  private void initTools(Bundle savedInstanceState) {
      // After the restore, the last tool that reports itself active becomes current.
      for (int pos = 0; pos < mToolList.size(); pos++) {
          mToolList.get(pos).restoreInstanceState(savedInstanceState, "tool" + pos);
          if (mToolList.get(pos).isActive()) {
              mCurrentTool = mToolList.get(pos);
          }
      }
      // Fallback when nothing was active: the first tool whose class is exactly MovableTool, not a
      // subclass.
      if (mCurrentTool == null) {
          for (Tool tool : mToolList) {
              if (tool.getClass().equals(MovableTool.class)) {
                  mCurrentTool = tool;
                  tool.setActive(true);
                  break;
              }
          }
      }
  }
  
  
  private void initViews() {
    // In mode 2 no tools are added and the image view fields stay null, which is why handleRoque
    // and handlePlayer check the mode.
    if(mMode != 2) {
	    // piece views
	        addPieceTool(R.id.tool_wp, 'P');
	        addPieceTool(R.id.tool_bp, 'p');
	        addPieceTool(R.id.tool_wk, 'K');
	        addPieceTool(R.id.tool_bk, 'k');
	        addPieceTool(R.id.tool_wb, 'B');
	        addPieceTool(R.id.tool_bb, 'b');
	        addPieceTool(R.id.tool_wn, 'N');
	        addPieceTool(R.id.tool_bn, 'n');
	        addPieceTool(R.id.tool_wq, 'Q');
	        addPieceTool(R.id.tool_bq, 'q');
	        addPieceTool(R.id.tool_wr, 'R');
	        addPieceTool(R.id.tool_br, 'r');
	    // transform views
	        addParallelTransformTool(R.id.tool_move_down, 0, -1);
	        addParallelTransformTool(R.id.tool_move_up, 0, 1);
	        addParallelTransformTool(R.id.tool_move_left, -1, 0);
	        addParallelTransformTool(R.id.tool_move_right, 1, 0);	       
	        addHistory(R.id.tool_undo, true);
	        addHistory(R.id.tool_redo, false);
	        addDelete(R.id.tool_delete);
	        addMove(R.id.tool_move);
	        addFlip(R.id.tool_reflect_horizontal, true);
	        addFlip(R.id.tool_reflect_vertical, false);
	        addPlayerChange(R.id.tool_player_change);
	        addPassantSet(R.id.tool_set_passant);
	        addClean(R.id.tool_clean);
	        addImport(R.id.tool_import_clipboard);
	        addCastling(R.id.tool_set_roque_black_long, 'q');
	        addCastling(R.id.tool_set_roque_black_short, 'k');
	        addCastling(R.id.tool_set_roque_white_long, 'Q');
	        addCastling(R.id.tool_set_roque_white_short, 'K');
	        // These views are kept so their icons can be swapped to show castling rights and the
	        // side to move.
	        mPlayerChange = mView.findViewById(R.id.tool_player_change);
	        mWhiteRoqueLong = mView.findViewById(R.id.tool_set_roque_white_long);
	        mWhiteRoqueShort = mView.findViewById(R.id.tool_set_roque_white_short);
	        mBlackRoqueLong = mView.findViewById(R.id.tool_set_roque_black_long);
	        mBlackRoqueShort = mView.findViewById(R.id.tool_set_roque_black_short);
    }
  }
  
  private void addPieceTool(int idView, char piece) {
      // A view missing from the layout is skipped, so a layout can leave out any tool.
      View v = getViewAndBindListener(idView);
      if (v != null) {
          mToolList.add(mToolFactory.providePiece(v, piece));
      }
  }
  
  private void addParallelTransformTool(int idView, int deltaFile, int deltaRank) {
      View v = getViewAndBindListener(idView);
      if (v != null) {
          mToolList.add(mToolFactory.provideParallelTransfer(v, deltaFile, deltaRank));
      }
  }
  
  private void addHistory(int idView, boolean undo) {
  	View v = getViewAndBindListener(idView);
  	if(v != null) {
  		mToolList.add(mToolFactory.provideHistory(v, undo));
  	}
  }
  
  private void addDelete(int idView) {
  	View v = getViewAndBindListener(idView);
  	if(v != null) {
  		mToolList.add(mToolFactory.provideDelete(v));
  	}
  }
  
  private void addMove(int idView) {
  	View v = getViewAndBindListener(idView);
  	if(v != null) {
  		mToolList.add(mToolFactory.provideMove(v));
  	}
  }
  
  private void addFlip(int idView, boolean fliphorisontal) {
  	View v = getViewAndBindListener(idView);
  	if(v != null) {
  		mToolList.add(mToolFactory.provideFlip(v, fliphorisontal));
  	}
  }
  
  private void addPlayerChange(int idView) {
  	View v = getViewAndBindListener(idView);
  	if(v != null) {
  		mToolList.add(mToolFactory.providePlayerChange(v));
  	}
  }
  
  private void addPassantSet(int idView) {
  	View v = getViewAndBindListener(idView);
  	if(v != null) {
  		mToolList.add(mToolFactory.providePassantSet(v));
  	}
  }
  
  private void addCastling(int idView, char piece) {
	View v = getViewAndBindListener(idView);
	if(v != null) {
		mToolList.add(mToolFactory.provideRoque(v, piece));
	}
  }
  
  private void addClean(int idView) {
  	View v = getViewAndBindListener(idView);
  	if(v != null) {
  		mToolList.add(mToolFactory.provideClean(v));
  	}
  }
  
  private void addImport(int idView) {
	  // Import is not a Tool; it has its own listener that reads plain clipboard text and applies
	  // it as a FEN when the text is not null.
	  View v = mView.findViewById(idView);
	  if(v != null) {
		  v.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				String fen = ClipboardUtils.getPlainText(view.getContext());
				if(fen != null) {
					setFen(fen);
				}
			}
		  });
	  }
  }
  
  /**
   * Binds this class as the click listener so the click reaches the tool loop in onClick; returns
   * null when the layout has no such view.
   */
  private View getViewAndBindListener(int idView) {
      View v = mView.findViewById(idView);
      if (v != null) {
          v.setOnClickListener(this);
      }
      return v;
  }
  
  private void handlePassant() {
	if(mBoardRepresentation.hasPassant()) {
		byte from = mBoardRepresentation.getPassantPointFrom();
		byte to = mBoardRepresentation.getPassantPointTo();
		mChessPanel.updateMarkerCords("passant", from, to);
	} else {
		// Without an en-passant square, both ends of the marker are set to 0.
		mChessPanel.updateMarkerCords("passant", (byte)0, (byte)0);
	}
  }
  
  private void handleRoque() {
	if(mMode != 2) {
	  	// Each icon shows whether that castling right is currently enabled in the representation.
	  	mBlackRoqueShort.setImageResource(mBoardRepresentation.castlingBlackShort() ? R.drawable.vector_roque_black_short : R.drawable.vector_roque_black_short_no);
	  	mWhiteRoqueShort.setImageResource(mBoardRepresentation.castlingWhiteShort() ? R.drawable.vector_roque_white_short : R.drawable.vector_roque_white_short_no);
	  	mBlackRoqueLong.setImageResource(mBoardRepresentation.castlingBlackLong() ? R.drawable.vector_roque_black_long : R.drawable.vector_roque_black_long_no);
	  	mWhiteRoqueLong.setImageResource(mBoardRepresentation.castlingWhiteLong() ? R.drawable.vector_roque_white_long : R.drawable.vector_roque_white_long_no); 
	}
  }
  
  public void handlePlayer(boolean white) {
	if(mMode != 2) {
		mPlayerChange.setImageResource(white ? R.drawable.vector_player_white : R.drawable.vector_player_black);
	}
  }
  
@Override
  public void onFenChanged(String fen) {
      updatePosition(mBoardRepresentation.getPieces(), mBoardRepresentation.getPlaces());
      handlePassant();
      handleRoque();
      handlePlayer(mBoardRepresentation.isPlayerWhite());
      if (mCallback != null) {
      	mCallback.onFenChanged(fen);
      }
  }
  
  public void setFen(String fen) {
  	// Goes through a FEN-set tool, so the position changes inside the representation and the
  	// refresh happens through its callback.
  	mToolFactory.provideFenSet(fen).instantAction();
  }
  
  public void rotate(boolean clockwise) {
    // The board is redrawn right away, history is cleared so undo cannot step back across the
    // rotation, and then the representation reports the change.
    mBoardRepresentation.rotate(clockwise);
    updatePosition(mBoardRepresentation.getPieces(), mBoardRepresentation.getPlaces());
    mBoardRepresentation.clearHistory();
    mBoardRepresentation.onFenChanged();
  }
  
  public void toggleAllRoque() {
  	// Simulates clicks on the four castling views; each click passes through onClick to its
  	// castling tool.
  	mWhiteRoqueLong.callOnClick();
  	mWhiteRoqueShort.callOnClick();
  	mBlackRoqueLong.callOnClick();
  	mBlackRoqueShort.callOnClick();
  }
  
  public void clearHistory() {
    mBoardRepresentation.clearHistory();
  }

  /**
   * Pairs the i-th drawing byte with the i-th path; dirList needs at least as many entries as the
   * byte list, and a repeated byte keeps the later path.
   */
  private Hashtable<Byte, String> getDrawingTable(ArrayList<String> dirList) {
    Hashtable<Byte, String> table = new Hashtable<Byte, String>();
    ArrayList<Byte> byteList = mBoardRepresentation.getDrawingByteList();
    
    for(int i = 0; i < byteList.size(); i++) {
      table.put(byteList.get(i), dirList.get(i));
    }
    return table;
  }
  
}
