/*
 * Pairs each authentication state with an integer key; retrieveAuthState scans the constants for
 * that key and returns null when none matches.
 */
package com.quasavo.lib.smartdevices.content;

public enum AuthState {
	FAIL(-2),
	UNKNOWN(-1),
	DONE(0),
	START(1),
	STOP(2);
	
	private int mKey;
	
	private AuthState(int key){
		mKey = key;
	}
	
	public int getKey(){
		return mKey;
	}
	
	public static AuthState retrieveAuthState(int key) {
		for (AuthState as : AuthState.values()) {
			if (as.getKey() == key)
				return as;
		}

		return null;
	}
}
