/*
 * Keeps the reader's collections list, books list and highlights in step with a Dropbox folder,
 * and mirrors book files there. The constructor restores a stored OAuth token from
 * SharedPreferences and builds a v2 client, and addAccount runs the link flow that stores a new
 * token. start launches one thread per document type; each runs syncType, which reads the local
 * XML and the remote encrypted copy, merges them by uid and version attributes with jsoup, and
 * writes both sides back. A DropboxChangeWatcher reports remote changes through
 * onDropboxPathChanged, which starts another run of the matching type. Runs of the same type wait
 * on the shared inProgress flags, and stop sets stopRequested so that loops called with checkExit
 * false throw and end the run.
 */
package com.beldenix.ereader.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.io.ByteStreams;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;
import com.dropbox.client2.DropboxAPI;
import com.beldenix.ereader.managers.HighlightFilter;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.WriteMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

/**
 * Implements the watcher's listener so that remote edits to the synced entries trigger a new sync
 * of that entry.
 */
public class Sync implements DropboxChangeWatcher.PathChangeListener 
{	
	//**	Private
	private DropboxAPI<AndroidAuthSession> dropboxApi;
	/**
	 * Stays null until a token exists. fileExists returns false while it is null, but the upload,
	 * list and folder calls use it directly.
	 */
	private DbxClientV2 dbxClient;
	/**
	 * Remote folder that holds the encrypted entries named by DB_ENTRIES. start creates it when it
	 * is missing.
	 */
	private String dropboxDir;	
	/**
	 * Local folder holding Collections.xml and Books.xml, which are read when the caller passes no
	 * document and are rewritten after each merge.
	 */
	private String localDir;
	/**
	 * Remote folder for the book files themselves. uploadBooks fills it, and syncAll empties it.
	 */
	private String remoteRoot;
	private Activity activity;
	private RelativeLayout overlay;
	private String appKey;
	private String appSecret;
	/**
	 * isAccountLinked treats the presence of the value under tokenKey in this preferences file as
	 * the account being linked.
	 */
	private String prefsName = "dropbox-prefs";
	private String tokenKey = "token";
	/**
	 * Set by stop and cleared by start. Merge and wait loops check it only when checkExit is
	 * false, so a run started with a caller-supplied document ignores it.
	 */
	private boolean stopRequested;
	/**
	 * True once a watcher has been created. start uses it, together with the watcher thread's
	 * liveness, to decide whether to build a new watcher.
	 */
	private boolean watching;
	private DropboxChangeWatcher watcher;
	/**
	 * True between addAccount(START) and a successful addAccount(FINISH). pendingAddAccount
	 * reports it.
	 */
	private boolean addingAccount;

	/**
	 * One busy flag per DOC_TYPE, indexed by toInt, so the array length must match the number of
	 * types. Each sync polls its flag every 100 ms until it clears, then sets it, so two runs of
	 * one type do not overlap.
	 */
	boolean[] inProgress =  new boolean[4];
	
	/**	Types	
	***********************************************************************************************************************/
	public static enum ADD_ACCOUNT 
	{
	    START,
	    FINISH
	}
	
	/**
	 * The constructor numbers double as indexes into inProgress and must stay within 0 to 3.
	 */
	public static enum DOC_TYPE 
	{
	    COLLECTIONS(0),
	    BOOKS(1),
	    STATISTICS(2),
	    HIGHLIGHTS(3);
	    
	    private int type;
	    private DOC_TYPE(int type)
	    {
	    	this.type = type;
	    }
	    
	    public int toInt()
	    {
	    	return type;
	    }
	}
	
	/**
	 * toString gives the file name of each entry under dropboxDir. onDropboxPathChanged matches
	 * changed paths against these names by substring.
	 */
	enum DB_ENTRIES
	{
		COLLECTIONS { public String toString() { return "SOHIDFGGLD";}},
		BOOKS { public String toString() { return "HJHKIHJKKH";}},
		STATISTICS { public String toString() { return "SGFGFHHJJY";}},
		HIGHLIGHTS { public String toString() { return "RBURWDCKOL";}}
	}
	
	/**
	 * Chooses which branch readFile and writeFile take.
	 */
	public static enum PATH_TYPE 
	{
	    LOCAL,
	    DROPBOX
	}

	/**
	 * Lets a document type be synced on its own thread. It goes through run(DOC_TYPE), so the run
	 * uses the local file and stops when stopRequested is set.
	 */
	class SyncRunnable implements Runnable
	{
		DOC_TYPE docType;
		
		public SyncRunnable(DOC_TYPE docType)
		{
			this.docType = docType;
		}
		
		@Override
		public void run() 
		{
			Sync.this.run(docType);
		}
		
	}
	/**	Interfaces
	***********************************************************************************************************************/
	public interface SyncListener
	{
		/**
		 * Called by updateCollectionsVersion when the library fragment is current and the merged
		 * version differs from the local one.
		 */
		public void collectionsUpdated();
		/**
		 * Called by updateBooksVersion when the reading fragment is current and the merged version
		 * differs from the local one.
		 */
		public void booksUpdated();		
	}
	
	/**	Methods
	***********************************************************************************************************************/
	public Sync(String remoteRoot, String dropboxDir, String localDir, RelativeLayout overlay, Activity activity) 
	{
		Session.AccessType accessType = Session.AccessType.DROPBOX;
		this.activity = activity;
		this.overlay = overlay;
		this.remoteRoot = remoteRoot;
		this.dropboxDir = dropboxDir;
		this.localDir = localDir;
		this.appKey = activity.getResources().getString(R.string.dropbox_app_key);
		this.appSecret = activity.getResources().getString(R.string.dropbox_app_secret);
		
		AppKeyPair appKeys = new AppKeyPair(appKey, appSecret);
	    AndroidAuthSession session;

	    // A saved token lets sync work at once. Without one, dbxClient stays null until
	    // addAccount(FINISH) stores a token.
	    SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
	    String token = prefs.getString(tokenKey, null);
	    if (token != null) 
	    {
	        session = new AndroidAuthSession(appKeys, token);

	        // The v2 client does the file work. The legacy session is kept only for the OAuth flow
	        // in addAccount.
	        dbxClient = new DbxClientV2(requestConfig(), token);

	    } 
	    else 
	    {
	    	session = new AndroidAuthSession(appKeys);
	    }
	    
	    this.dropboxApi = new DropboxAPI<AndroidAuthSession>(session);
	    this.addingAccount = false;
	    this.stopRequested = false;
	}
	
	//NOTE: the setting Global.app.sync.apiUrl ("" = Dropbox) sends https://<kind>.dropboxapi.com/<path> to <apiUrl><kind>/<path>
	private DbxRequestConfig requestConfig()
	{
		// An empty apiUrl keeps the library's default requestor. Otherwise every request URL is
		// rewritten before the connection is opened.
		final String apiUrl = Global.app.sync.apiUrl;
		DbxRequestConfig.Builder builder = DbxRequestConfig.newBuilder(activity.getResources().getString(R.string.app_name));
		if (apiUrl.length() != 0)
			builder.withHttpRequestor(new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE)
			{
				@Override
				protected HttpURLConnection prepRequest(String url, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException
				{
					// The regex keeps only the first label of the host, the text before the first
					// dot, and replaces the whole host with apiUrl followed by that label and a
					// slash. The request path after the host is left unchanged.
					return super.prepRequest(url.replaceFirst("^https://([^./]+)[^/]*/", apiUrl + "$1/"), headers, streaming);
				}
			});
		return builder.build();
	}
	
    /**
     * Adds to fs every uid element of db that fs lacks, copied without page data and appended to
     * fs's first books element. When delete is set, it then removes fs elements whose uid is
     * absent from db, which makes fs mirror db's set of entries.
     */
    private void mergeBooks(Document db, Document fs, boolean delete, boolean checkExit) throws Exception
    {
    	Elements it = db.select("[uid]");
    	Elements fsIt = fs.select("[uid]");
    	for (int i=0; i < it.size(); i++)
    	{
    		// Throwing ends the merge, and syncType's catch abandons the whole run without writing
    		// anything.
    		if (!checkExit && stopRequested)
    			throw new Exception();
    		
    		if (fsIt.select("[uid=" + it.get(i).attr("uid") + "]").first() == null)
    		{
    			Element newBookEntry = it.get(i).clone();       	    		
    			if (newBookEntry != null) 
    			{
    				//NOTE: clear page count data
    				newBookEntry.attr("wpp", "");
    				// Each copied entry must contain a pagesets element, and fs must contain a
    				// books element, for this step to work.
    				newBookEntry.select("pagesets").first().children().remove();
    				fs.select("books").first().appendChild(newBookEntry);
    			}   	    			
    		}
    	}
    	    	
    	if (delete)
    	{
    		// fsIt was selected before the additions, so the newly appended clones are not
    		// examined. Removing an element detaches it from the tree without changing the list's
    		// indexes.
    		for (int j=0; j < fsIt.size(); j++) 
    		{
    			if (!checkExit && stopRequested)
        			throw new Exception();
    			
        		if (it.select("[uid=" + fsIt.get(j).attr("uid") + "]").first() == null)
        		{
        			fsIt.get(j).remove();
        		}
			}
    	}
    }
    
	/**
	 * Returns an empty string when the account is unlinked, the remote file is missing, the local
	 * file is missing, or the type matches neither branch. Callers treat an empty result as no
	 * file.
	 */
	private String readFile(String path, Sync.PATH_TYPE type, boolean checkExit) throws DbxException, IOException
	{
		String file = "";
		
		if (type == Sync.PATH_TYPE.DROPBOX)
		{
			if (isAccountLinked() && fileExists(path))
		    {
				DbxDownloader<FileMetadata> downloader = dbxClient.files().download(path);				
				try
				{
				// Reverses writeFile: it Base64-decodes the downloaded bytes, then DES-decrypts
				// them with Global.syncKey, and builds the string in the platform charset.
				file = new String(desCipher(Base64.decode(ByteStreams.toByteArray(downloader.getInputStream()), Base64.NO_WRAP), Global.syncKey, Cipher.DECRYPT_MODE));
				}
				finally
				{
				downloader.close();
				}
		    }
		}
		else if (type == Sync.PATH_TYPE.LOCAL)
		{
			File fleLocal = new File(path);
			if (fleLocal != null && fleLocal.exists())
			{
				FileInputStream fis = new FileInputStream(fleLocal);
				file = new String(ByteStreams.toByteArray(fis));
				fis.close();		
			}
		}	
		
		return file;
	}
	
	/**
	 * For each uid element in db, adds it to fs under the same collection path when fs lacks it.
	 * When fs has it under a different id, which is its position in the tree, it removes fs's copy
	 * and re-adds it at db's path.
	 */
	private void mergeCollections(Document db, Document fs, boolean checkExit) throws Exception
    {
    	ArrayList it = db.select("[uid]");
    	Elements fsIt = fs.select("[uid]");
    	
    	for (int i=0; i < it.size(); i++) 
    	{
    		if (!checkExit && stopRequested)
    			throw new Exception();
    		
			Elements q = fsIt.select("[uid=" + ((Element)it.get(i)).attr("uid") + "]");
			if (q.first() == null)
			{
				// addCollectionPath may return a fresh selection when it appends at the root, so
				// later lookups also see the new entry.
				fsIt = addCollectionPath(fs, fsIt, (Element) it.get(i));
			}
			else if (q.first().attr("id").compareTo(((Element)it.get(i)).attr("id")) != 0)
			{
				q.first().remove();
				// The removal changed the tree, so the uid list is selected again before the
				// element is re-added.
				q = fs.select("[uid]");
				fsIt = addCollectionPath(fs, q, (Element) it.get(i));
			}	
		}
    }	
	
    /**
     * Copies db's currentcharoffset onto each fs entry with the same uid. fs entries without a
     * match keep their value, and a db entry without the attribute sets the fs value to an empty
     * string.
     */
    private void mergeCurrentCharOffsets(Document db, Document fs, boolean checkExit) throws Exception
    {    		
    	Elements it = db.select("[uid]");
    	ArrayList fsIt = fs.select("[uid]");    	    	
    	for (int i=0; i < fsIt.size(); i++) 
    	{
    		if (!checkExit && stopRequested)
				throw new Exception();
    		
    		Node dbBook = it.select("[uid=" + ((Element)fsIt.get(i)).attr("uid") + "]").first();
    		if (dbBook != null)
    		{
        		if (((Element)fsIt.get(i)).attr("currentcharoffset").compareTo(dbBook.attr("currentcharoffset")) != 0)
    				((Element)fsIt.get(i)).attr("currentcharoffset", dbBook.attr("currentcharoffset"));
    		}
		}    	
    }
    
	/**
	 * For each fs entry whose uid is in db, makes its bookmarks match db's, using charoffset as
	 * the bookmark key. Extra fs bookmarks are removed, titles are taken from db, new ones are
	 * added with their page cleared, and an fs entry with no bookmarks receives a full copy.
	 */
	private void mergeBookmarks(Document db, Document fs, boolean checkExit) throws Exception
    {    		
    	Elements it = db.select("[uid]");
    	ArrayList fsIt = fs.select("[uid]");    	
    	for (int i=0; i < fsIt.size(); i++) 
    	{
    		if (!checkExit && stopRequested)
				throw new Exception();
    		
    		Element dbBook = it.select("[uid=" + ((Element)fsIt.get(i)).attr("uid") + "]").first();
    		if (dbBook != null)
    		{
    			//NOTE: delete fs bookmarks that are missing from db bookmarks
    			Element dbBookmarks = dbBook.select("bookmarks").first();
    			if (dbBookmarks != null && dbBookmarks.children() != null && dbBookmarks.children().size() != 0)
    			{
	    			Element fsBookmarks = ((Element)fsIt.get(i)).select("bookmarks").first();
	    			if (fsBookmarks != null && fsBookmarks.children() != null && fsBookmarks.children().size() != 0)
	    			{
	    				ArrayList fsBookmarksChildren = fsBookmarks.children();
	    				// children() returns a new list, so removing bookmarks from the tree does
	    				// not shift the indexes of this loop.
	    				for (int j=0; j < fsBookmarksChildren.size(); j++)
	    				{
	    					Element dbMarkMatch = dbBookmarks.select("bookmark[charoffset=" + ((Element)fsBookmarksChildren.get(j)).attr("charoffset") + "]").first();
	    					if (dbMarkMatch == null)
	    						((Element)fsBookmarksChildren.get(j)).remove();	    					
	    				}
		    			
		    			//NOTE: add db bookmarks not in fs bookmarks, update fs bookmarks that are found in db
		    			for (int k=0; k < dbBookmarks.children().size(); k++)
		    			{
		    				// A bookmark found in both lists keeps its fs attributes, including
		    				// page, and takes only db's title.
		    				Element fsMarkMatch = fsBookmarks.select("bookmark[charoffset=" + dbBookmarks.children().get(k).attr("charoffset") + "]").first();
		    				if (fsMarkMatch != null)
		    				{
		    					fsMarkMatch.attr("title", dbBookmarks.children().get(k).attr("title"));
		    				}
		    				else
		    				{
		    					Element newBookmark = dbBookmarks.children().get(k).clone();
		    					newBookmark.attr("page", "");//NOTE: clear page data
		    					fsBookmarks.appendChild(newBookmark);
		    				}
		    			}
	    			}
	    			else
	    			{	    			
	    				if (fsBookmarks != null)
	    					fsBookmarks.remove();
	    				Element newBookmarks = dbBookmarks.clone();//NOTE: add the entire set, since it's missing from fs removed above
		    			for (int l=0; l < newBookmarks.children().size(); l++)
		    				newBookmarks.children().get(l).attr("page", "");//NOTE: clear page data
	    				((Element)fsIt.get(i)).appendChild(newBookmarks);	    			
	    			}
    			}
    			else
    			{
    				// db has no bookmarks for this book, so fs's bookmarks are emptied while the
    				// bookmarks element itself stays.
    				Element fsBookmarks = ((Element)fsIt.get(i)).select("bookmarks").first();
	    			if (fsBookmarks != null && fsBookmarks.children() != null && fsBookmarks.children().size() != 0)
	    			{
	    				fsBookmarks.children().remove();
	    			}
    			}
    		}
		}    	
    }
    
	/**
	 * Copies db's title onto each fs entry with the same uid. Entries that are only in fs are left
	 * untouched.
	 */
	private void mergeTitles(Document db, Document fs, boolean checkExit) throws Exception
    {    		
    	Elements it = db.select("[uid]");
    	ArrayList fsIt = fs.select("[uid]");    	    	
    	for (int i=0; i < fsIt.size(); i++) 
    	{
    		if (!checkExit && stopRequested)
				throw new Exception();
    		
    		Node dbBook = it.select("[uid=" + ((Element)fsIt.get(i)).attr("uid") + "]").first();
    		if (dbBook != null)
    		{
        		if (((Element)fsIt.get(i)).attr("title").compareTo(dbBook.attr("title")) != 0)
        			((Element)fsIt.get(i)).attr("title", dbBook.attr("title"));
    		}
		}    	
    }
    
	/**
	 * Copies the id attribute from db to fs for matching uids. The two branches do the same thing,
	 * and the other types do nothing.
	 */
	private void mergeIds(Document db, Document fs, DOC_TYPE type, boolean checkExit) throws Exception
    {
    	Elements it = db.select("[uid]");
    	ArrayList fsIt = fs.select("[uid]");
    	
    	if (type == DOC_TYPE.COLLECTIONS)
    	{
	    	for (int i=0; i < fsIt.size(); i++) 
	    	{
	    		if (!checkExit && stopRequested)
	    			throw new Exception();	    		
	    		
	    		Node dbCollection = it.select("[uid=" + ((Element)fsIt.get(i)).attr("uid") + "]").first();
	    		if (dbCollection != null)
	    		{
		    		if (((Element)fsIt.get(i)).attr("id").compareTo(dbCollection.attr("id")) != 0)
		    			((Element)fsIt.get(i)).attr("id", dbCollection.attr("id"));
	    		}
			}
    	}
    	else if (type == DOC_TYPE.BOOKS)
    	{
    		for (int i=0; i < fsIt.size(); i++) 
	    	{
    			if (!checkExit && stopRequested)
	    			throw new Exception();
	    		
	    		Node dbBook = it.select("[uid=" + ((Element)fsIt.get(i)).attr("uid") + "]").first();
	    		if (dbBook != null)
	    		{
		    		if (((Element)fsIt.get(i)).attr("id").compareTo(dbBook.attr("id")) != 0)
		    			((Element)fsIt.get(i)).attr("id", dbBook.attr("id"));
	    		}
			}
    	}
    }
    
	public static long getVersion(Document doc)
	{
		//NOTE: zero when the document has no version attribute
		Node version = doc.select("[version]").first();
		// Long.parseLong throws when the attribute is present but not numeric, including when it
		// is empty.
		return (version != null) ? Long.parseLong(version.attr("version")) : 0;
	}

    /**
     * Returns 1 when db's version is higher and -1 when fs's is higher. It returns 0 when the
     * versions are equal, or when the content matches after removing whitespace and ignoring case.
     * Both documents must have a version attribute, or the parsing step throws to the caller.
     */
    private long compareVersions(Document db, Document fs, DOC_TYPE type)
    {
    	long value = 0;
    	long v1 = Long.parseLong(db.select("[version]").first().attr("version"));
    	long v2 = Long.parseLong(fs.select("[version]").first().attr("version"));
    	
    	if (v1 > v2)
    		value = 1;
    	else if (v1 < v2)
    		value = -1;
    	    	
    	if (value != 0)
    	{
    		try
    		{
    			//NOTE: compare actual data values
        		Element c1 = (type ==  DOC_TYPE.BOOKS) ? stripPageData(db, false).select("books").first() : db.select("collection").first();
        		Element c2 = (type ==  DOC_TYPE.BOOKS) ? stripPageData(fs, false).select("books").first() : fs.select("collection").first();
	
        		//NOTE: strip whitespace and compare
        		if (c1.html().replaceAll("\\s", "").compareToIgnoreCase(c2.html().replaceAll("\\s", "")) == 0)
        			return 0;
    		}
    		catch (Exception e)
    		{
    			// An error during the content check, including a stop request inside
    			// stripPageData, keeps the result of the version comparison.
    			e.printStackTrace();
    		}
    	}
    	
    	return value;
    }
    
	/**
	 * For DROPBOX, non-null data is encrypted, Base64-encoded and uploaded with overwrite, while
	 * null data deletes the remote file. Nothing happens when the account is unlinked. For LOCAL,
	 * the data is written as-is and must not be null.
	 */
	private void writeFile(final String writePath, final String data, final Sync.PATH_TYPE type) throws IOException
	{	
		if (type == Sync.PATH_TYPE.DROPBOX)
    	{
    		if (isAccountLinked())
    	    {
            	try 
                {
            		if (data != null)
                	{
                		// Uses the platform charset, which matches the new String call in
                		// readFile.
                		byte[] cipherText = Base64.encode(desCipher(data.getBytes(), Global.syncKey, Cipher.ENCRYPT_MODE), Base64.NO_WRAP);
                		InputStream in = new ByteArrayInputStream(cipherText);    
                		UploadBuilder builder = dbxClient.files().uploadBuilder(writePath);
                		builder.withMode(WriteMode.OVERWRITE);
                		builder.uploadAndFinish(in);	
                		in.close();
                	}
                	else
                	{
                		// Deleting a remote file also removes the downloaded copy that
                		// downloadBookLocally keeps under the same file name.
                		dbxClient.files().deleteV2(writePath);
                		
                		//NOTE: remove from dropbox folder if it exists
            			File toDeleteDb = new File(Global.myLibraryPath + "dropbox/" + new File(writePath).getName());
                		if (toDeleteDb.exists())
                			toDeleteDb.delete();
                	}
                }
                catch (DbxException e) 
    		    {
                	// Upload failures reach the caller as IOException. Delete failures are only
                	// logged, so one missing file does not stop a loop of deletions.
                	if (data != null)
                		throw new IOException(e);
                	e.printStackTrace();
    		    } 
                catch (IOException e) 
    		    {
                	if (data != null)
                		throw e;
                	e.printStackTrace();
    		    }                
    	    }
    	}
    	else if (type == Sync.PATH_TYPE.LOCAL)
    	{	
			FileOutputStream fos = new FileOutputStream(writePath);
			try
			{
			fos.write(data.getBytes());
			fos.flush();
			}
			finally
			{
			fos.close();
			}
    	}
	}
    
    private void deleteRemote(String path, Sync.PATH_TYPE type) throws IOException
    {
    	writeFile(path, null, type);
    }
    
	/**
	 * Returns the bytes encrypted or decrypted in the given Cipher mode, or null if any step
	 * throws. For example, DESKeySpec rejects a key string shorter than eight bytes.
	 */
	private byte[] desCipher(byte[] data, String key, int mode) 
    {
		byte[] encrypted = null;
		
        try 
        {
        	DESKeySpec keySpec = new DESKeySpec(key.getBytes());
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(keySpec);
            Cipher cipher = Cipher.getInstance("DES");
        	InputStream in = new ByteArrayInputStream(data);   	
            cipher.init(mode, secretKey);        	
            CipherInputStream cis = new CipherInputStream(in, cipher);
            encrypted = ByteStreams.toByteArray(cis);
            cis.close();
            in.close();
        }
        catch (Exception e) 
        {
			e.printStackTrace();
		}
      
        return encrypted;
    }
    
    private boolean hasInternet()
    {
    	boolean reachable = false;
    	try
    	{
    		// An InetAddress never equals a string, so the result comes down to whether the DNS
    		// lookup of the Dropbox host, or of the apiUrl host, succeeds without throwing.
    		reachable = !(InetAddress.getByName(Global.app.sync.apiUrl.length() == 0 ? "dropbox.com" : Uri.parse(Global.app.sync.apiUrl).getHost()).equals(""));
    	}
    	catch (Exception e)
    	{
    	
    	}
    	return reachable;
    }

    /**
     * Without an active network it returns false. On mobile data it returns false unless
     * allowMobileData is set, and otherwise it falls back to the DNS check.
     */
    private boolean canSync()
    {
    	ConnectivityManager cm = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        
        if(info == null)
        	return false;
        
        if (info.getType() == ConnectivityManager.TYPE_MOBILE)
    		return Global.app.sync.allowMobileData ? hasInternet() : false;
        
        return hasInternet();
    }
    
    public boolean isAccountLinked()
    {	    
    	SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    	// The token is read on each call, so removeAccount takes effect at once.
    	return prefs.getString(tokenKey, null) != null;
    }
    
    /**	Run
    ***********************************************************************************************************************/	
	public void run(DOC_TYPE type)
	{		
		// No document is passed, so the local XML file is read, and checkExit is false, so stop()
		// can end the run.
		syncType(type, null, false);
	}

	public void run(DOC_TYPE type, Document doc)
	{
		// Uses the caller's document in place of the local file. checkExit is true, so the run
		// ignores stopRequested and waits for a busy flag instead of quitting.
		syncType(type, doc, true);
	}

	/**	Start
    ***********************************************************************************************************************/
	public void start()
	{
		// Runs on a background thread because it makes network calls.
		Thread t = new Thread() 
		{
		    public void run() 
		    {		    	
		    	try
			    {          		
		    		if (isAccountLinked()) 
		            {
		    			// Cleared before the threads start, so loops that saw an earlier stop() do
		    			// not abort the new runs.
		    			stopRequested = false;
		    			
		    			if (!fileExists(dropboxDir))
		    				dbxClient.files().createFolderV2(dropboxDir);
		    			
				        // Collections, books and highlights sync in parallel. STATISTICS is not
				        // started here.
				        new Thread(new SyncRunnable(DOC_TYPE.COLLECTIONS)).start();				        
				        new Thread(new SyncRunnable(DOC_TYPE.BOOKS)).start();
				        new Thread(new SyncRunnable(DOC_TYPE.HIGHLIGHTS)).start();	
				        
				        // A new watcher is built when none is active or its thread has ended. When
				        // watching is true a watcher exists, so the second test only runs when
				        // watcher is set.
				        if (!watching || !watcher.thread.isAlive())
				        {
				        	if (watcher != null)
				            {
				            	watcher = null;
				            }
				        	
				        	watcher = new DropboxChangeWatcher(Sync.this, dbxClient, dropboxDir);
				        	watching = true;
				        }
		            }	  
			    }
			    catch (Exception e)
			    {		    			
			    	e.printStackTrace();
			    }
		    }
		};
		
		t.start();		
    }

	/**	Stop
    ***********************************************************************************************************************/
	public void stop()
	{
		// Only acts while a watcher is active. Running loops notice stopRequested at their next
		// check.
		if (watching)
		{			
			watching = false;	
			stopRequested = true;
		}
    }
    
	/**
	 * Waits until no sync is running, then holds all three flags while it deletes every entry
	 * under remoteRoot. It then clears the flags and calls start, which uploads everything again.
	 */
	private void syncAll()
	{
    	try
	    {          		
    		if (isAccountLinked() && canSync()) 
            {
    			// Returns at once if a stop is requested while it waits, and skips the clean-up.
    			while (inProgress[DOC_TYPE.COLLECTIONS.toInt()] || inProgress[DOC_TYPE.BOOKS.toInt()] || inProgress[DOC_TYPE.HIGHLIGHTS.toInt()])
	            {		    				
	            	if (stopRequested) 
	            		return;
	            	else 
	            		Thread.sleep(100);
	            }
    			
    			// On success the overlay stays visible here and is hidden by the syncType runs
    			// that start launches.
    			setOverlayVisible(true);
				inProgress[DOC_TYPE.COLLECTIONS.toInt()] = true;
				inProgress[DOC_TYPE.BOOKS.toInt()] = true;	
				inProgress[DOC_TYPE.HIGHLIGHTS.toInt()] = true;
   		    	        		
				try
				{
   		    	if (fileExists(dropboxDir))
   		    	{
		    		for (Metadata entry : dbxClient.files().listFolder(remoteRoot).getEntries()) 
	        		{
	    				deleteRemote(remoteRoot + "/" + entry.getName(), Sync.PATH_TYPE.DROPBOX);
	    			}
   		    	}
				}
				finally
				{
				// Released in finally, so a failed listing does not block later syncs of these
				// types.
				inProgress[DOC_TYPE.COLLECTIONS.toInt()] = false;
				inProgress[DOC_TYPE.BOOKS.toInt()] = false;	
				inProgress[DOC_TYPE.HIGHLIGHTS.toInt()] = false;
				}
				
			    start();
            }	  
	    }
	    catch (Exception e)
	    {		    			
	    	e.printStackTrace();
	    	setOverlayVisible(false);
	    }
		
	}

	/**
	 * Only when the stored app version is below 2.3 does it remove the old remote XML files, on
	 * its own thread.
	 */
	private void uploadForLegacyVersion()
	{
		//NOTE: settings from versions before 2.3 remove the old xml files from the remote folder
		if (Global.app.version < 2.3f)
		{
			Thread t = new Thread() 
		    {
			    public void run() 
			    {	
			    	uploadLocalFiles(); 
			    }
		    };
		    
		    t.start();						
		}
	}
	
    /**
     * Deletes the remote Collections.xml and Books.xml from dropboxDir when they exist. Errors are
     * only logged.
     */
    private void uploadLocalFiles()
    {
    	try
	    {          		
    		if (isAccountLinked() && canSync()) 
            {
				//NOTE: remove the legacy xml files from the remote folder
				if (fileExists(dropboxDir + "/" + "Collections" + ".xml"))
					deleteRemote(dropboxDir + "/" + "Collections" + ".xml", Sync.PATH_TYPE.DROPBOX);
        		
				if (fileExists(dropboxDir + "/" + "Books" + ".xml"))
					deleteRemote(dropboxDir + "/" + "Books" + ".xml", Sync.PATH_TYPE.DROPBOX);
				
            }	  
	    }
	    catch (Exception e)
	    {		    			
	    	e.printStackTrace();
	    }
	}
    
    /**
     * Does the connectivity and link checks once for every type, then dispatches. The overlay is
     * hidden after the catch, so it also clears when a sync fails.
     */
    private void syncType(DOC_TYPE type, Document doc, boolean checkExit)
	{
		try
	    {   
			if (isAccountLinked() && canSync()) 
            {
	            setOverlayVisible(true);
	            switch (type)
	            {
		            case COLLECTIONS: 
		            	Document syncedDoc = syncCollections(doc, checkExit);
			            if (syncedDoc != null)
			            	startBookUpload(syncedDoc, checkExit);
		            	break;
		            case BOOKS: syncBooks(doc, checkExit); break;
		            case HIGHLIGHTS: syncHighlights(checkExit); break;	
	            }
            }	            	         			        
	    }
	    catch (Exception e)
	    {		    			
	    	e.printStackTrace();
	    }
		
        setOverlayVisible(false);
	}

	/**
	 * showOverlay and hideOverlay touch the view directly and are only reached through
	 * overlay.post in setOverlayVisible.
	 */
	private void showOverlay()
	{
		overlay.setVisibility(View.VISIBLE);
	}
	
	private void hideOverlay()
	{
		overlay.setVisibility(View.INVISIBLE);
	}

	/**
	 * Returns the merged local document, or null when the account is unlinked or a stop arrives
	 * while waiting. With lastSyncInfo.enabled set, it does a two-way merge and stamps both
	 * copies. Otherwise the newer side replaces the other, but only if either side changed since
	 * lastSyncInfo.timestamp.
	 */
	private Document syncCollections(Document doc, boolean checkExit)
	{
		Document syncedDoc = doc;
		
		if (!isAccountLinked())
			return null;
						
		try 
	    {
			while (inProgress[DOC_TYPE.COLLECTIONS.toInt()])
            {		    				
            	// With checkExit true the loop keeps waiting even after a stop request.
            	if (!checkExit && stopRequested) 
            		return null;
            	else 
            		Thread.sleep(100);
            }
			
			inProgress[DOC_TYPE.COLLECTIONS.toInt()] = true;
			
			// A missing local file gives an empty string, which parses to an empty document whose
			// getVersion is 0.
			syncedDoc = (doc == null) ? Jsoup.parse(readFile(localDir + "/Collections" + ".xml", Sync.PATH_TYPE.LOCAL, checkExit), "UTF-8", Parser.xmlParser()) : doc;
	    	String remoteFile = readFile(dropboxDir + "/" + DB_ENTRIES.COLLECTIONS.toString(), Sync.PATH_TYPE.DROPBOX, checkExit);
	    	
	    	if (Global.app.sync.lastSyncInfo.enabled)
	    	{
	    		if (remoteFile.length() == 0)
	    		{
	    			// An empty result can mean an empty or unreadable remote file. Only a missing
	    			// remote file leads to the upload and to the flag being cleared.
	    			if (!fileExists(dropboxDir + "/" + DB_ENTRIES.COLLECTIONS.toString()))
	    			{
	    				writeFile(dropboxDir + "/" + DB_ENTRIES.COLLECTIONS.toString(), syncedDoc.toString(), Sync.PATH_TYPE.DROPBOX);
	    				
	    				Global.app.sync.lastSyncInfo.enabled = false;
	    				Global.dataStore.SaveSettingsInfo(null);
	    			}
	    		}
	    		else
	    		{
	    			Document fs = Jsoup.parse(remoteFile, "UTF-8", Parser.xmlParser());
	    			
	    			long remoteVersion = getVersion(fs);
	    			long localVersion = getVersion(syncedDoc);
	    			
	    			long newVersion;
	    			// The older side is merged first, but mergeAndStamp merges both ways, so both
	    			// documents end up holding the union with the same new timestamp.
	    			if (localVersion < remoteVersion) 
	    				newVersion = mergeAndStamp(fs, syncedDoc, DOC_TYPE.COLLECTIONS, checkExit);
		    		else 
		    			newVersion = mergeAndStamp(syncedDoc, fs, DOC_TYPE.COLLECTIONS, checkExit);
		    			
	    			writeFile(dropboxDir + "/" + DB_ENTRIES.COLLECTIONS.toString(), fs.toString(), Sync.PATH_TYPE.DROPBOX);
	    			writeFile(localDir + "/Collections" + ".xml", syncedDoc.toString(), Sync.PATH_TYPE.LOCAL);
	    			
	    			Global.app.sync.lastSyncInfo.enabled = false;
	    			Global.dataStore.SaveSettingsInfo(null);
	    			
	    			updateCollectionsVersion(newVersion, localVersion);
	    		}
	    	}
	    	else
	    	{
		    	if (remoteFile.length() == 0) 
		    	{
		    		if (!fileExists(dropboxDir + "/" + DB_ENTRIES.COLLECTIONS.toString()))
		    			writeFile(dropboxDir + "/" + DB_ENTRIES.COLLECTIONS.toString(), syncedDoc.toString(), Sync.PATH_TYPE.DROPBOX);
		    	} 
		        else 
		        {
		        	Document db = Jsoup.parse(remoteFile, "UTF-8", Parser.xmlParser());
		        	
	    		    long localVersion = getVersion(syncedDoc);
	    		    long remoteVersion = getVersion(db);
		    	    long currentVersion =  Global.app.sync.lastSyncInfo.timestamp; 
		    	    
		    	    // Example: last sync 100, local 150, remote 100. The test passes, and
		    	    // compareVersions(remote, local) returns -1, so the local document becomes the
		    	    // source and the remote one the target. The remote copy is then uploaded with
		    	    // version 150, and updateCollectionsVersion(150, 150) stores 150 without
		    	    // notifying the listener.
		    	    if (currentVersion < localVersion || currentVersion < remoteVersion)
		    	    {// NOTE: no further action is required if both file versions are outdated
		    	    	
			    		long cvd = compareVersions(db, syncedDoc, DOC_TYPE.COLLECTIONS);
			    		
			    		if (cvd != 0)
			    		{
			    			// Despite the names, fs is the newer document used as the source and
			    			// loc is the older one that gets rewritten.
			    			Document fs = (cvd == -1) ? syncedDoc : db;
			    			Document loc = (cvd == -1) ? db : syncedDoc;
			
			    			removeMissing(fs, loc, DOC_TYPE.COLLECTIONS, checkExit);
			    			mergeTitles(fs, loc, checkExit);
			    			mergeIds(fs, loc, DOC_TYPE.COLLECTIONS, checkExit);			    			
			    			
			    			long newVersion = copyVersion(fs, loc, DOC_TYPE.COLLECTIONS);
		    		    										    	    								    	    
		    			    // db and syncedDoc are written because the merge changed the target in
		    			    // place. The source is rewritten unchanged.
		    			    writeFile(dropboxDir + "/" + DB_ENTRIES.COLLECTIONS.toString(), db.toString(), Sync.PATH_TYPE.DROPBOX);
		    			    writeFile(localDir + "/Collections" + ".xml", syncedDoc.toString(), Sync.PATH_TYPE.LOCAL);
		    			    updateCollectionsVersion(newVersion, localVersion);    
		    			}					    	   
		    	    }    	    				        
		        }
	    	}
	    } 
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    }
	    
	    // Cleared after the catch, so an exception does not leave this type blocked. The early
	    // returns happen before the flag is set.
	    inProgress[DOC_TYPE.COLLECTIONS.toInt()] = false;
	    
	    return syncedDoc;
	}
	
	/**
	 * Same flow as syncCollections, but keyed on pendingSyncInfo. It also merges book ids, reading
	 * positions and bookmarks, and it uploads only when a local Books.xml exists.
	 */
	private void syncBooks(Document doc, boolean checkExit)
	{
		if (!isAccountLinked())
			return;
		
		try 
	    {
			while (inProgress[DOC_TYPE.BOOKS.toInt()])
            {		    				
            	if (!checkExit && stopRequested) 
            		return;
            	else 
            		Thread.sleep(100);
            }
			
			inProgress[DOC_TYPE.BOOKS.toInt()] = true;
			
			Document syncedDoc = (doc == null) ? Jsoup.parse(readFile(localDir + "/Books" + ".xml", Sync.PATH_TYPE.LOCAL, checkExit), "UTF-8", Parser.xmlParser()) : doc;
			String remoteFile = readFile(dropboxDir + "/" + DB_ENTRIES.BOOKS.toString(), Sync.PATH_TYPE.DROPBOX, checkExit);
	    	
			if (Global.app.sync.pendingSyncInfo.enabled)
	    	{	    		
	    		if (remoteFile.length() == 0)
	    		{
	    			if (!fileExists(dropboxDir + "/" + DB_ENTRIES.BOOKS.toString()) && new File(localDir + "/Books" + ".xml").exists())
	    			{
	    				// Uploads a copy without page data, because page counts differ between
	    				// devices. html() serializes only the document's contents.
	    				writeFile(dropboxDir + "/" + DB_ENTRIES.BOOKS.toString(), stripPageData(syncedDoc, checkExit).html(), Sync.PATH_TYPE.DROPBOX);
	    				
	    				Global.app.sync.pendingSyncInfo.enabled = false;
	    				Global.dataStore.SaveSettingsInfo(null);
	    			}
	    		}
	    		else
	    		{
	    			Document fs = Jsoup.parse(remoteFile, "UTF-8", Parser.xmlParser());
	    		
	    			// The stamp returned here is not stored, and pendingSyncInfo.timestamp keeps
	    			// its previous value.
	    			mergeAndStamp(fs, syncedDoc, DOC_TYPE.BOOKS, checkExit);
	    			
	    			writeFile(dropboxDir + "/" + DB_ENTRIES.BOOKS.toString(), fs.toString(), Sync.PATH_TYPE.DROPBOX);
	    			writeFile(localDir + "/Books" + ".xml", syncedDoc.toString(), Sync.PATH_TYPE.LOCAL);
	    			
	    			Global.app.sync.pendingSyncInfo.enabled = false;
	    			Global.dataStore.SaveSettingsInfo(null);
	    		}
	    	}
	    	else
	    	{
		    	if (remoteFile.length() == 0) 
		    	{
		    		if (!fileExists(dropboxDir + "/" + DB_ENTRIES.BOOKS.toString()) && new File(localDir + "/Books" + ".xml").exists())
		    			writeFile(dropboxDir + "/" + DB_ENTRIES.BOOKS.toString(), stripPageData(syncedDoc, checkExit).html(), Sync.PATH_TYPE.DROPBOX);
		    	} 
		        else
		        {
		        	//NOTE: only sync if something's changed
		        	Document db = Jsoup.parse(remoteFile, "UTF-8", Parser.xmlParser());
		        	
		        	long localVersion = getVersion(syncedDoc);
                    long remoteVersion = getVersion(db);
    	    	    long currentVersion =  Global.app.sync.pendingSyncInfo.timestamp; 
		    	    
    	    	    // Example: last sync 100, local 100, remote 180. compareVersions returns 1, so
    	    	    // the remote document is the source. The local file is rewritten with version
    	    	    // 180, and since 180 differs from the local 100, booksUpdated fires when the
    	    	    // reading fragment is current.
    	    	    if (currentVersion < localVersion || currentVersion < remoteVersion)
		    	    {// NOTE: no further action is required if both file versions are outdated

			    		long cvd = compareVersions(db, syncedDoc, DOC_TYPE.BOOKS);
			    		
			    		if (cvd != 0)
			    		{
				    		Document fs = (cvd == -1) ? syncedDoc : db;
				    	    Document loc = (cvd == -1) ? db : syncedDoc;
	
				    	    removeMissing(fs, loc, DOC_TYPE.BOOKS, checkExit);
			    			mergeIds(fs, loc, DOC_TYPE.BOOKS, checkExit);
			    			mergeCurrentCharOffsets(fs, loc, checkExit);
			    			mergeBookmarks(fs, loc, checkExit);
			    			
			    			long newVersion = copyVersion(fs, loc, DOC_TYPE.BOOKS);
			    			
			    			writeFile(dropboxDir + "/" + DB_ENTRIES.BOOKS.toString(), db.toString(), Sync.PATH_TYPE.DROPBOX);
			    			writeFile(localDir + "/" + "Books" + ".xml",  syncedDoc.toString(), Sync.PATH_TYPE.LOCAL);	
			    			
			    			updateBooksVersion(newVersion, localVersion);
			    		}			    		
		    	    }	        		        	
		    	}
	    	}
	    } 
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    }
	    
	    inProgress[DOC_TYPE.BOOKS.toInt()] = false;
	}

	/**
	 * Does not check the account itself. When it is unlinked, readFile returns an empty string and
	 * writeFile does nothing. HighlightFilter.sync merges the parsed remote document and returns
	 * what to upload, or null when there is nothing to upload.
	 */
	private void syncHighlights(boolean checkExit)
	{
		try 
	    {
			while (inProgress[DOC_TYPE.HIGHLIGHTS.toInt()])
            {		    				
            	if (!checkExit && stopRequested) 
            		return;
            	else 
            		Thread.sleep(100);
            }
			
			inProgress[DOC_TYPE.HIGHLIGHTS.toInt()] = true;
			
			String remoteFile = readFile(dropboxDir + "/" + DB_ENTRIES.HIGHLIGHTS.toString(), Sync.PATH_TYPE.DROPBOX, checkExit);
	    	
    		Document db = Jsoup.parse(remoteFile, "UTF-8", Parser.xmlParser());
    		Node highlights = HighlightFilter.getInstance().sync(db);
    			    		
    		if (highlights != null)
    			writeFile(dropboxDir + "/" + DB_ENTRIES.HIGHLIGHTS.toString(), highlights.toString(), Sync.PATH_TYPE.DROPBOX);	    		
	    } 
	    catch (Exception e) 
	    {
	    	e.printStackTrace();
	    }
	    
	    inProgress[DOC_TYPE.HIGHLIGHTS.toInt()] = false;
	}
	
	/**
	 * Reports whether a sync of the given type currently holds its inProgress flag.
	 */
	public boolean syncing(DOC_TYPE type)
	{
		boolean syncing = false;
		switch (type)
		{
		case COLLECTIONS:
			syncing = inProgress[DOC_TYPE.COLLECTIONS.toInt()];
			break;
		case BOOKS:
			syncing = inProgress[DOC_TYPE.BOOKS.toInt()];
			break;
		case STATISTICS:
			syncing = inProgress[DOC_TYPE.STATISTICS.toInt()];
			break;
		case HIGHLIGHTS:
			syncing = inProgress[DOC_TYPE.HIGHLIGHTS.toInt()];
			break;
		}
		
		return syncing;
	}
	
	/**
	 * Syncs run on background threads, so the visibility change is posted to the overlay's UI
	 * queue. A null overlay turns this into a no-op.
	 */
	private void setOverlayVisible(boolean visible)
	{
		if (visible == true)
		{
    		//NOTE: show overlay
			if (overlay != null)
			{
		        overlay.post(new Runnable() 
		        {
		            public void run() 
		            {
		            	showOverlay();
		            }
		        });
			}
		}
		else
		{		
    		//NOTE: hide overlay
			if (overlay != null)
			{
				overlay.post(new Runnable() 
		        {
		            public void run() 
		            {
		            	hideOverlay();
		            }
		        });	
			}
		}
	}
	
	/**
	 * START opens the OAuth screen through the legacy session, and only when no token is stored.
	 * FINISH, called after the user returns, stores the token and builds the v2 client if
	 * authentication succeeded. An IllegalStateException is logged and leaves addingAccount set.
	 */
	public void addAccount(Sync.ADD_ACCOUNT stage)
    {
    	try
    	{
	    	if (stage == ADD_ACCOUNT.START)
	    	{
	    		if (isAccountLinked() == false)
	    		{	
	    			addingAccount = true;
	    			dropboxApi.getSession().startOAuth2Authentication(activity.getApplicationContext());
	    		}
	    	}
	    	else if (stage == ADD_ACCOUNT.FINISH)
	    	{
				final AndroidAuthSession session = dropboxApi.getSession();	
				if (session.authenticationSuccessful()) 
		        {
		            try 
		            {
		                // MANDATORY call to complete auth.
		                session.finishAuthentication();
		
		                String accessToken = session.getOAuth2AccessToken();
		
		    	        SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		    	        SharedPreferences.Editor editor = prefs.edit();
		    	        editor.putString(tokenKey, accessToken);
		    	        editor.apply();                
		    	        
			            dbxClient = new DbxClientV2(requestConfig(), accessToken);
			            addingAccount = false;
		            } 
		            catch (IllegalStateException e) 
		            {
		                Log.i("DbAuthLog", "Error authenticating", e);
		            }
		        }   	        
	    	}
    	}
    	catch (Exception e)
    	{
    		e.printStackTrace();
    	}
    }
    
    public void removeAccount()
    {
    	SharedPreferences prefs = activity.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        
        SharedPreferences.Editor editor = prefs.edit();
        // Storing null under a key removes it, so isAccountLinked returns false afterwards.
        editor.putString(tokenKey, null);
        editor.apply(); 
        
        // With the client null, fileExists returns false, and stop ends the runs that check
        // stopRequested.
        dbxClient = null;        
        stop();
    }
    
    public void restartSync()
    {
        // The full resync runs on its own thread, and the legacy clean-up starts its own thread
        // alongside it.
        Thread rst = new Thread() 
        {
            public void run() 
            {	
            	syncAll(); 
            }
        };
        
        rst.start();
        
        uploadForLegacyVersion();
    }
    
	/**
	 * Saves the merged version as the books sync point. The reading fragment is refreshed only
	 * when that version differs from the one the local file had, which means the local data
	 * changed. The current fragment must implement SyncListener.
	 */
	private void updateBooksVersion(long newVersion, long syncVersionToCompare)
	{
		Global.app.sync.pendingSyncInfo.timestamp = newVersion;
		Global.dataStore.SaveSettingsInfo(null);
		
		if (syncVersionToCompare != newVersion && Global.CurrentFragmentNb == Global.FRAGMENTS.READ.getNumericType())
			if (Global.currentFragment != null)
				((SyncListener)Global.currentFragment).booksUpdated();
	}
	
	/**
	 * Saves the merged version as the collections sync point. The library fragment is refreshed
	 * only when the local data changed. The current fragment must implement SyncListener.
	 */
	private void updateCollectionsVersion(long newVersion, long syncVersionToCompare)
	{
		Global.app.sync.lastSyncInfo.timestamp = newVersion;
		Global.dataStore.SaveSettingsInfo(null);
		
		if (syncVersionToCompare != newVersion && Global.CurrentFragmentNb == Global.FRAGMENTS.MY_LIBRARY.getNumericType())
			if (Global.currentFragment != null)
				((SyncListener)Global.currentFragment).collectionsUpdated();
	}

	private void startBookUpload(final Document doc, final boolean checkExit)
	{
		Thread t = new Thread() 
	    {
	        public void run() 
	        {	
	        	uploadBooks(doc, checkExit); 
	        }
	    };
	    
	    t.start();
	}

	/**
	 * Collection ids are colon paths rooted at "0", and they must start with the two characters
	 * "0:", which are dropped. Example: id "0:3:7" gives id "3:7" and parent "3". If
	 * collection[id=0:3] is in rootElements, a copy of the element is appended there. An id like
	 * "0:5" has no parent and goes under collection[id=0].
	 */
	Elements addCollectionPath(Document root, Elements rootElements, Element cc)
	{
		Elements rc = rootElements;
		String id = cc.attr("id").substring(2);//NOTE: strip the "0:" prefix from id
		String parent = (id.lastIndexOf(":") != -1) ? id.substring(0, id.lastIndexOf(":")) : "";
		
		boolean complete = false;		
		while (!complete)
		{
			complete = true;
			
			if (parent == null || parent.length() == 0)
			{
				Element toAdd = cc.select("[id=0:" + id + "]").first().clone();					
				root.select("collection[id=0]").first().appendChild(toAdd);
				// Only the root case selects the uids again, so the caller sees the new element.
				rc = root.select("[uid]");
			}
			else
			{
				Element parentElement = rc.select("collection[id=0:" + parent + "]").first();
				if (parentElement != null)
				{
					Element toAdd = cc.select("[id=0:" + id + "]").first().clone();					
					parentElement.appendChild(toAdd);
				}
				else
				{				
					// When the parent is not found, the loop moves up one level and retries with
					// the parent as the element to add.
					if (parent.lastIndexOf(":") != -1)
					{
						String newparent =  parent.substring(0, parent.lastIndexOf(":"));
						complete = false;
						id = parent;
						parent = newparent;
					}
					else
					{						
						//NOTE: reached the root, append
						complete = false;
						id = parent;
						parent = "";
					}
				}
			}
		}
		
		return rc;		
	}
	
	/**
	 * Uploads each listed book by file name, with overwrite. It keeps the remote copy of books
	 * that are missing locally, then deletes remote entries whose name is not in the list. Books
	 * that share a file name map to one remote entry.
	 */
	private void uploadBooks(Document doc, boolean checkExit)
	{
		try
		{
        	ArrayList syncedTitles = new ArrayList();
        	        	
			ArrayList books = doc.select("book");
			for (int i=0; i < books.size(); i++)
			{
				if (!checkExit && stopRequested)
	        		throw new Exception();
				
				String path = ((Element)books.get(i)).attr("path");
				File file = new File(path);
				
				if (file != null && file.exists())
				{
					syncedTitles.add(file.getName());
			    	FileInputStream inputStream = new FileInputStream(file);	            
	                UploadBuilder builder = dbxClient.files().uploadBuilder(remoteRoot + "/" + file.getName());
	                builder.withMode(WriteMode.OVERWRITE);
	                builder.uploadAndFinish(inputStream);	                
	                inputStream.close();
				}
				else if (fileExists(remoteRoot + "/" + file.getName()))
				{
					syncedTitles.add(file.getName());
				}
			}
			
			//NOTE: remove old books
			for (Metadata entry : dbxClient.files().listFolder(remoteRoot).getEntries()) 
    		{
				String name = entry.getName();
				if (!checkExit && stopRequested)
	        		throw new Exception();
				
				if (!syncedTitles.contains(name))
					deleteRemote(remoteRoot + "/" + name, Sync.PATH_TYPE.DROPBOX);
			}    				
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	//NOTE: remove page data from a copy of the document
    private Document stripPageData(Document doc, boolean checkExit) throws Exception
    {
    	Document stripped = doc.clone();
    	ArrayList books = stripped.select("book");
    	
    	for (int i=0; i < books.size(); i++) 
    	{
    		if (!checkExit && stopRequested)
        		throw new Exception();
    		
    		((Element)books.get(i)).attr("wpp", "");//NOTE: clear page count data
    		((Element)books.get(i)).attr("parsedWithAppVersion", "");//NOTE: clear version data
    		
			Element pageSet = ((Element)books.get(i)).select("pagesets").first();
			if (pageSet != null && pageSet.children() != null && pageSet.children().size() != 0)
				pageSet.children().remove();
			
			//NOTE: clear bookmark page attributes
			ArrayList bookmarks = ((Element)books.get(i)).select("bookmark");
			if (bookmarks != null && bookmarks.size() != 0)
			{
				for (int j=0; j < bookmarks.size(); j++)
				{					
					((Element)bookmarks.get(j)).attr("page", "");	    					
				}
			}
		}    	
    	
    	return stripped;
    }
    
    /**
     * Saves the remote book into the local dropbox folder under the same name. Errors are only
     * logged.
     */
    public void downloadBookLocally(String fileName)
  	{
      	try
      	{      			
      		String dbFile = remoteRoot + "/" + fileName;
      		if (isAccountLinked() && fileExists(dbFile))
      		{
  		    	DbxDownloader<FileMetadata> downloader = dbxClient.files().downloadBuilder(dbFile).start();
  		    	FileOutputStream fos = new FileOutputStream(Global.myLibraryPath + "dropbox/" + fileName);
  		    	try
  		    	{
  		    	downloader.download(fos);	        
  		    	}
  		    	finally
  		    	{
  		    	downloader.close();
  		    	fos.close();
  		    	}
      		}
      	}
      	catch (Exception e)
      	{
  			e.printStackTrace();
      	}
  	}

    /**
     * Merges in both directions so that each side gets the other's missing entries. It then stamps
     * both documents with the current time as their shared version and returns that stamp. Both
     * documents need a version attribute.
     */
    private long mergeAndStamp(Document syncFrom, Document syncToAndStampTo, Sync.DOC_TYPE type, boolean checkExit) throws Exception
    {
    	long newVersion = 0;
    	
	    if (type == DOC_TYPE.COLLECTIONS)
	    {
	    	mergeCollections(syncFrom, syncToAndStampTo, checkExit);	    		
	    	mergeCollections(syncToAndStampTo, syncFrom, checkExit);//NOTE: merge the other way to add collections missing from syncFrom
	    }
	    else if (type == DOC_TYPE.BOOKS)
	    {
	    	mergeBooks(syncFrom, syncToAndStampTo, false, checkExit);
	    	mergeBooks(syncToAndStampTo, syncFrom, false, checkExit);//NOTE: merge the other way to add books missing from syncFrom
	    }		
	    
		newVersion = System.currentTimeMillis();
		syncFrom.select("[version]").first().attr("version", Long.toString(newVersion));
		syncToAndStampTo.select("[version]").first().attr("version", Long.toString(newVersion));

		return newVersion;    	
    }
    
    //NOTE: delete all target collections / books not found in source, and add all collections / books found in source but missing from target
   	private void removeMissing(Document source, Document target, DOC_TYPE type, boolean checkExit) throws Exception
   	{
   		// For collections it drops target entries absent from source, then adds and repositions
   		// the rest through mergeCollections. Removing a collection also removes the collections
   		// nested inside it. For books, mergeBooks with delete does the same.
   		Elements it = source.select("[uid]");
   		Elements fsIt = target.select("[uid]");
    	
   		if (type == DOC_TYPE.COLLECTIONS) 
   		{
   			for (int i=0; i < fsIt.size(); i++) 
	    	{
				if (it.select("[uid=" + fsIt.get(i).attr("uid") + "]").first() == null)
				{
					fsIt.get(i).remove();
				}
			}
   			
			mergeCollections(source, target, checkExit);
   		}
   		else if (type == DOC_TYPE.BOOKS) 
   		{
   			mergeBooks(source, target, true, checkExit);
   		}
   	}

   //NOTE: syncTo's version is changed to match syncFrom's
   private long copyVersion(Document syncFrom, Document syncTo, Sync.DOC_TYPE type)
   {
   	// Copies the version of the source's first collection or books element onto the target and
   	// returns it. Example: source version 150 sets the target to 150 and returns 150. It returns 0
   	// when either side lacks the attribute.
   	long lastSync = 0;
	   	
	Elements dbE = syncFrom.children();
	Elements fsE = syncTo.children();
	   	
   	if (type == DOC_TYPE.COLLECTIONS)
	{	    		
	   	Node dbV = dbE.select("collection[version]").first();
	   	if (dbV != null)
	   	{
	   		Element fsV = fsE.select("collection[version]").first();
	   		if (fsV != null)
	   		{
		    	fsV.attr("version", dbV.attr("version"));
		    	lastSync = Long.parseLong(dbV.attr("version"));
	   		}
	   	}
	}
   	else if (type == DOC_TYPE.BOOKS)
	{	    		
   		Node dbV = dbE.select("books[version]").first();
	   	if (dbV != null)
	   	{
	   		Element fsV = fsE.select("books[version]").first();
	   		if (fsV != null)
	   		{
		    	fsV.attr("version", dbV.attr("version"));
		    	lastSync = Long.parseLong(dbV.attr("version"));
	   		}
	   	}
	}
   	    	
   	return lastSync;
   }
      
    @Override
	public void onDropboxPathChanged(String path) 
	{
    	// Only the first entry name that matches the path is synced. Each match starts a new
    	// thread that honors stop().
    	if (path.contains(DB_ENTRIES.COLLECTIONS.toString()))
    	{
    		new Thread(new SyncRunnable(DOC_TYPE.COLLECTIONS)).start();
    	}
    	else if (path.contains(DB_ENTRIES.BOOKS.toString()))
    	{
    		new Thread(new SyncRunnable(DOC_TYPE.BOOKS)).start();
    	}
    	else if (path.contains(DB_ENTRIES.HIGHLIGHTS.toString()))
    	{		
			new Thread(new SyncRunnable(DOC_TYPE.HIGHLIGHTS)).start();
    	}
	}
    
    public boolean pendingAddAccount()
    {
    	return addingAccount;
    }
    
    /**
     * getMetadata throws for a missing path, so any failure, including a network error, counts as
     * not existing.
     */
    public boolean fileExists(String path)
	{
		try
		{
			if (dbxClient != null)
			{
				dbxClient.files().getMetadata(path);
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
}
