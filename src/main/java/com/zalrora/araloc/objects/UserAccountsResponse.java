/*
 * Reply holding a list of accounts, a single account, and an error message.
 */
package com.zalrora.araloc.objects;

import java.util.ArrayList;

public class UserAccountsResponse {

	public ArrayList<UserAccount> UserAccounts = null;
	public UserAccount UserAccount = null;
	public String errorMessage = null;
}
