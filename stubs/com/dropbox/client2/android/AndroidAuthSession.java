// Stand-in for the Dropbox v1 Android SDK's OAuth2 session (com.dropbox.client2): the sign-in service is not rebuilt here.
// startOAuth2Authentication stands for the user signing in: back in the app, authenticationSuccessful() is true and
// getOAuth2AccessToken() gives a new token, which the replacement API server (stubs/dropboxapi) accepts as it does any Bearer token.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.util.UUID;

public class AndroidAuthSession implements Session {

	private String accessToken;

	public AndroidAuthSession(AppKeyPair appKeyPair){
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, String accessToken){
		this.accessToken = accessToken;
	}

	public void startOAuth2Authentication(Context context){
		accessToken = UUID.randomUUID().toString();
	}

	public boolean authenticationSuccessful(){
		return accessToken != null;
	}

	/**
	 * Empty here; the SDK throws IllegalStateException if sign-in failed.
	 */
	public void finishAuthentication(){
	}

	public String getOAuth2AccessToken(){
		return accessToken;
	}
}
