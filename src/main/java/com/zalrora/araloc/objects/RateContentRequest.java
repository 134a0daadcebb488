/*
 * Carries one user's up-or-down vote on a content item.
 */
package com.zalrora.araloc.objects;

public class RateContentRequest {
	public String ContentID;
	public String UserID;
	public boolean VotedUp;
}
