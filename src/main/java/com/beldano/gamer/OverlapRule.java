package com.beldano.gamer;

/**
 * Layering of pieces and markers sharing a cell, read bottom to top: WMB puts white pieces under
 * the marker and black ones over it, BMW the other way round.
 */
public enum OverlapRule {
	Allowed, Prohibited_WMB, Prohibited_BMW
}
