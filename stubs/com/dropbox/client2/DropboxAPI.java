// Stand-in for the Dropbox v1 Android SDK's DropboxAPI (com.dropbox.client2): the v1 API is not available here; only the session it holds is kept.
package com.dropbox.client2;

import com.dropbox.client2.session.Session;

public class DropboxAPI<SESS_T extends Session> {

	private final SESS_T session;

	public DropboxAPI(SESS_T session){
		this.session = session;
	}

	public SESS_T getSession(){
		return session;
	}
}
