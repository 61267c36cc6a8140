// Stand-in for the Dropbox v1 Android SDK's app key pair (com.dropbox.client2): the v1 auth is not available here; the key and secret are not used.
package com.dropbox.client2.session;

public class AppKeyPair {

	public AppKeyPair(String key, String secret){
	}
}
