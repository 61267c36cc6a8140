// Stand-in for the Dropbox v1 Android SDK's OAuth2 session (com.dropbox.client2): the v1 auth is not available here;
// startOAuth2Authentication opens no browser, so sign-in never succeeds unless a test sets a token with setOAuth2AccessToken.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {

	private String accessToken;

	public AndroidAuthSession(AppKeyPair appKeyPair){
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, String accessToken){
		this.accessToken = accessToken;
	}

	public void startOAuth2Authentication(Context context){
	}

	public boolean authenticationSuccessful(){
		return accessToken != null;
	}

	public void finishAuthentication(){
	}

	public String getOAuth2AccessToken(){
		return accessToken;
	}

	public void setOAuth2AccessToken(String accessToken){
		this.accessToken = accessToken;
	}
}
