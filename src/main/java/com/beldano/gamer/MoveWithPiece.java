package com.beldano.gamer;

/**
 * A move together with the code of the piece it concerns (the moving piece, or the promoted one).
 */
public class MoveWithPiece extends Move {
	public byte pieceFrom;

	public MoveWithPiece(byte from, byte to, byte piece) {
		super(from, to, 0);
		pieceFrom = piece;
	}
}
