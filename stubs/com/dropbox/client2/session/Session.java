// Stand-in for the Dropbox v1 Android SDK's Session (com.dropbox.client2): the v1 auth is not available here; only its access types are kept.
package com.dropbox.client2.session;

public interface Session {

	enum AccessType { DROPBOX, APP_FOLDER }
}
