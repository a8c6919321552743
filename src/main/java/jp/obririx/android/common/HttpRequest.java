/*
 * Runs one HTTP GET or POST on its own thread and exposes the response by polling. SendRequest
 * builds the URL, appending data as a query string for GET, records the body and verb, and starts
 * the thread. run then calls SendRequestThread, which opens the connection, sends headers and any
 * POST body, and then either copies the body into a file under mFilePath or keeps an input stream
 * open for GetReceiveData. Progress is published through the volatile mState, from S_CONNECTING
 * through S_RECEIVING to S_COMPLETE, or to S_ERROR on failure. SetProxy and SetFilePath take
 * effect only when called before SendRequest.
 */
package jp.obririx.android.common;

import android.os.Build;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/**
 * Extends Thread, so SendRequest can start a given instance only once; a second start throws
 * IllegalThreadStateException, which SendRequest does not catch.
 */
public final class HttpRequest extends Thread{
	static final int GET = 0;
	static final int POST = 1;
	static final int HEAD = 2;
	/**
	 * States published in mState. S_RECEIVED is set just before S_COMPLETE in the same run, so a
	 * poller may never see it.
	 */
	static final int S_DORMANT = 0;
	static final int S_CONNECTING = 1;
	static final int S_RECEIVING = 2;
	static final int S_RECEIVED = 3;
	static final int S_COMPLETE = 4;
	static final int S_ERROR = 5;
 /**
  * Byte capacity of the buffer GetReceiveData allocates; a longer body is cut off at 204800 bytes.
  */
 final static int DEFAULT_BUFFER_SIZE = 204800;
 final static String TAG = "PESSmartHTTP";

 /**
  * The download is written under this name inside mFilePath and renamed to mFileName only after
  * the whole body has been copied.
  */
 final static String DOWNLOAD_TMP_FILE = "download.dat";

 int mRequestType = GET;
	URL mUrl;
 HttpURLConnection mConnection = null;
	Proxy mProxy = null;
	BufferedInputStream mIn = null;
	/**
	 * Size of the last finished body, set by the file download loop or by GetReceiveData.
	 */
	int mReceiveDataLength = 0;
	/**
	 * Running byte count during a file download; in stream mode GetCurrentReceiveDataLength
	 * overwrites it with the Content-Length header.
	 */
	int mCurrentReceiveLength;
	/**
	 * volatile because the request thread writes it while other threads poll GetState.
	 */
	volatile int mState = S_DORMANT;
	String mData = null;
	String mFilePath = null;
	String mFileName = null;
	boolean mIsHttpVerbPost = false;

byte[] mRecvBuffer = null;

	public void run(){
		SendRequestThread();
	}

	/**
	 * Releases resources through close and resets the state to S_DORMANT; the thread still cannot
	 * be started again.
	 */
	public void Clear(){
		close();
		mState = S_DORMANT;
	}

	/**
	 * InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535 or a null
	 * host. That case returns false and leaves mProxy with its earlier value.
	 */
	public boolean SetProxy(String serverAddress, int portNo){
		boolean result = true;
		try{
			mProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(serverAddress, portNo));
			if (mProxy == null){
				result = false;
			}
		}catch (IllegalArgumentException e){
		 Log.d("","Bad IP address, port no.");
		 result = false;
		}
		return result;
	}

	public void CreateSession(){

	}

	public int SendRequest(String uri, String data, boolean isHttpVerbPost){
		int result = 0;
		mState = S_CONNECTING;

		// Drops any connection left over from an earlier request before a new one is set up.
		if (this.mConnection != null){
			this.mConnection.disconnect();
			this.mConnection = null;
		}

		String assembledUri = uri;
		if (isHttpVerbPost){
			this.mRequestType = POST;
		}else{
			if (data != null && !data.isEmpty()){
				this.mRequestType = GET;
				assembledUri = uri + "?" + data;
			}
		}

		try{
			this.mUrl = new URL(assembledUri);
			mData = data;
			mIsHttpVerbPost = isHttpVerbPost;
			// Runs only when SetFilePath was called earlier. It must come before start because the
			// thread reads mFileName when it renames the download.
			if (mFilePath != null){
				SetFileName(assembledUri);
			}
			start();
		}catch(MalformedURLException e){
	  Log.d("","Bad URL");
	  result = -1;
	  mState = S_ERROR;
		}
		return result;
	}

 /**
  * Takes the text between the last '/' and the first ".v" after it, e.g. ".../data/team.vlist"
  * gives "team". If ".v" is absent there (index -1), substring throws
  * StringIndexOutOfBoundsException.
  */
 private void SetFileName(String uri) {
		int tmpIndex = uri.lastIndexOf("/") + 1;
		Log.d(TAG,"************* LastIndex: " + tmpIndex + " ***************");
		int tmpVListIndex = uri.indexOf(".v", tmpIndex);
		this.mFileName = uri.substring(tmpIndex, tmpVListIndex);
		Log.d(TAG,"************* FileName: " + mFileName + " ***************");
	}

 /**
  * Called from run on the worker thread, and holds the instance lock for the whole exchange.
  * Returns 0 on success, or -1 after a ProtocolException or IOException, both of which also set
  * S_ERROR; only the IOException path disconnects.
  */
 public int SendRequestThread() {
		int result = 0;
		synchronized(this){
			try{
				if (mProxy != null){
					this.mConnection = (HttpURLConnection)this.mUrl.openConnection(mProxy);
				} else {
					this.mConnection = (HttpURLConnection)this.mUrl.openConnection();
				}
				// Both connecting and each read give up after 30 seconds with an IOException,
				// which ends in S_ERROR.
				this.mConnection.setConnectTimeout(30000);
				this.mConnection.setReadTimeout(30000);
				this.mConnection.setRequestProperty("Accept-Language", "jp");
				// Custom headers carry the default locale's language and country and the Android
				// release string.
				this.mConnection.setRequestProperty("X-Flick-Language", Locale.getDefault().getLanguage());
				this.mConnection.setRequestProperty("X-Flick-Country", Locale.getDefault().getCountry());
				this.mConnection.setRequestProperty("X-Flick-Version", Build.VERSION.RELEASE);

				Log.d(TAG,"*********** SendRequestThread : 0000 ***************");
				// POST方式の場合のみOutputStreamに書き込み
				if (mIsHttpVerbPost){
						Log.d(TAG,"*********** SendRequestThread : 0001 ***************");
					this.mConnection.setRequestMethod("POST");
					if (mData != null && mData != ""){
						// doOutput must be set before getOutputStream is requested, otherwise
						// HttpURLConnection throws ProtocolException.
						this.mConnection.setDoOutput(true);
						PrintWriter printWriter = new PrintWriter(mConnection.getOutputStream());
						printWriter.print(mData);
						printWriter.close();
					}
				} else {
						Log.d(TAG,"*********** SendRequestThread : 0002 ***************");
					this.mConnection.setRequestMethod("GET");
				}

				//自動リダイレクションを許可する
				this.mConnection.setInstanceFollowRedirects(true);
				this.mConnection.connect();

				//HTTPヘッダ取得とBodyの受け入れ準備

				mConnection.getHeaderFields();
				// Reaching this point means the response headers have arrived.
				mState = S_RECEIVING;
				Log.d(TAG,"*********** SendRequestThread : 0003 ***************");

				// ファイルパス指定時はファイルへダウンロード
				if (mFilePath != null){
					Log.d(TAG,"*********** SendRequestThread : 0004 ***************");
					mIn = null;

					// File mode copies the whole body here on the worker thread. mIn stays null,
					// so GetReceiveData cannot be used in this mode.
					DataInputStream reader = new DataInputStream(mConnection.getInputStream());
					DataOutputStream writer = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(mFilePath + DOWNLOAD_TMP_FILE)));
					byte[] buffer = new byte[2 * 1024 * 1024];
					int length = 0;
					mCurrentReceiveLength = 0;
					int cnt = 0;
					// Each read fills at most the 2 MB buffer. Because cnt wraps at 120, the
					// running count is logged on the 1st, 121st, 241st read and so on.
					while ((length = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, length);
						mCurrentReceiveLength += length;
						if (cnt == 0){
							Log.d(TAG,"*********** ReceiveDataLength : " + mCurrentReceiveLength + " *************");
						}
						cnt = (cnt + 1) % 120;
					}
					reader.close();
					writer.close();

					// Publishes the final size through GetReceiveDataLength.
					mReceiveDataLength = mCurrentReceiveLength;

					// ファイルリネーム
					Log.d(TAG,"*********** FileName : " + mFilePath + mFileName + " *************");
					// mFilePath is joined to file names without a separator, so it must end with
					// one. Any existing file with the final name is deleted before the rename.
					File tmpDownloadFile = new File(mFilePath + DOWNLOAD_TMP_FILE);
					File downloadFile = new File(mFilePath + mFileName);
					if (downloadFile.exists()){
						Log.d(TAG,"*********** " + mFilePath + mFileName + " is Exist!!!! *************");
						downloadFile.delete();
					}
					tmpDownloadFile.renameTo(downloadFile);
					Log.d(TAG,"*********** Rename " + DOWNLOAD_TMP_FILE + " -> " + mFileName + " *************");
				} else {
					Log.d(TAG,"*********** SendRequestThread : 0005 ***************");
					// Stream mode leaves the body unread for GetReceiveData to pull.
					this.mIn = new BufferedInputStream(this.mConnection.getInputStream());
				}

				Log.d(TAG,"*********** SendRequestThread : 0006 ***************");
				mState = S_RECEIVED;
			} catch (ProtocolException e){
				e.printStackTrace();
				mState = S_ERROR;
				return -1;
			}catch(IOException e){
				if (this.mConnection != null){
					this.mConnection.disconnect();
					this.mConnection = null;
				}
				e.printStackTrace();
				mState = S_ERROR;
				return -1;
			}

			// Reached only when no exception was thrown; in stream mode the body is still waiting
			// in mIn.
			mState = S_COMPLETE;
		}
		return result;
	}

 /**
  * Stream mode only: it needs mIn from a completed request, because reading through a null mIn
  * throws NullPointerException. Reads until end of stream or until 204800 bytes are filled, and
  * returns the whole 204800-byte array, of which only the first GetReceiveDataLength bytes are
  * data. On IOException the partly filled buffer is returned.
  */
 public byte[] GetReceiveData(){

		int maxSize = DEFAULT_BUFFER_SIZE;
		int availableSize;
		byte[] b2 = null;
		try {
			mRecvBuffer = null;
			mRecvBuffer = new byte[maxSize];
			mReceiveDataLength = 0;
			// バッファが満杯になったら読み込みを終了する
			while ( mReceiveDataLength < maxSize && ((availableSize = this.mIn.read(mRecvBuffer, mReceiveDataLength, maxSize-mReceiveDataLength)) >= 0) ){
				mReceiveDataLength += availableSize;
			}
			Log.d(TAG,"********* REAL RECEIVE DATA SIZE : " + mReceiveDataLength + " *************");

			b2 = mRecvBuffer;
		} catch (IOException e) {
			e.printStackTrace();
			b2 = mRecvBuffer;
		}
		return b2;
	}

	/**
	 * In stream mode returns the Content-Length header, which is -1 when the server sends none. In
	 * file mode returns the running count from the download loop.
	 */
	public int GetCurrentReceiveDataLength(){
		if (this.mIn != null){
			mCurrentReceiveLength = this.mConnection.getContentLength();
		}
		return mCurrentReceiveLength;
	}

	public int GetReceiveDataLength(){
		Log.d(TAG,"********* REAL RECEIVE DATA SIZE(2) : " + mReceiveDataLength + " *************");
		return mReceiveDataLength;
	}

	/**
	 * Returns -1 when the status cannot be read, including when there is no connection.
	 */
	public int GetStatusCode(){
		int statusCode;
		try {
			statusCode = this.mConnection.getResponseCode();
		} catch (Exception e) {
			e.printStackTrace();
			statusCode = -1;
		}
		return statusCode;
	}
	public int GetState(){
		 return mState;
	}

	/***
	 * SSL証明書に関わる設定
	 */
	public static void disableSSLCertificationVerify(){

        // SSL証明書認証は端末標準の検証を使用
        try {
            // Passing null managers to init selects the platform's default key and trust managers.
            // The resulting factory becomes the default for HttpsURLConnection instances created
            // afterwards.
            SSLContext sc = SSLContext.getInstance("SSL");

			sc.init(null, null, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }

        Log.d(TAG , "Default SSL certification verify");
	}

	/**
	 * The mConnection reference is kept after disconnect; only the stream, the URL, the proxy and
	 * the buffer are released.
	 */
	public void close() {
		try{
			if (this.mIn != null){
				this.mIn.close();
			}
			// If closing mIn throws, these two fields are not cleared.
			this.mUrl = null;
			this.mProxy = null;
		}catch(IOException e){
			 e.printStackTrace();
		}

		if(this.mConnection != null)
			this.mConnection.disconnect();

		mRecvBuffer = null;
	}

	/**
	 * A non-null path switches the next request to file mode, and null switches back to stream
	 * mode. mkdir creates only the last directory level, so parent directories must already exist.
	 */
	public void SetFilePath(String path){
		Log.d(TAG,"!!!!!!!!!!!!!!!! SET !!!!!!!! FILE !!!!!!!!!!! PATH !!!!!!!!!!!!!!!");
		Log.d(TAG,"********* SetFilePath: " + path + " ***************");
		mFilePath = path;
		if (path != null){
			File file = new File(path);
			if (file.exists() == false){
				Log.d(TAG,"********* Directory is not found !!!!!!!!!!!!!!!!  ***************");
				file.mkdir();
			}else{
				Log.d(TAG,"********* Directory is Exist -------------  ***************");
			}
		}
	}
}
