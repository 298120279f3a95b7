package com.beldano.gamer;

/**
 * Side of a player. The ordinal is stored in bundles: white 0, black 1, examine 2 (either side may
 * move).
 */
public enum PlayerColor {
	white, black, examine;

	public PlayerColor opposite() {
		return this == white ? black : this == black ? white : examine;
	}

	/**
	 * The inverse of ordinal(); an unknown value gives white.
	 */
	public static PlayerColor parseInt(int ordinal) {
		return ordinal == 1 ? black : ordinal == 2 ? examine : white;
	}
}
