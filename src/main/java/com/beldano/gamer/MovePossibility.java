package com.beldano.gamer;

/**
 * Answer of Game.canMakeMove. For an illegal move AttackFrom and AttackTo may name a piece and the
 * king it attacks when the move would leave that king in check; otherwise they are equal.
 */
public class MovePossibility {
	public boolean Possible;
	public byte AttackFrom;
	public byte AttackTo;
}
