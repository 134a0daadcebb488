/*
 * Holds vote tallies as separate up and down counts.
 */
package com.zalrora.araloc.objects;

public class Rating {
	public int VotedUp;
	public int VotedDown;
}
