/*
 * Runs one HTTP GET or POST on its own worker thread and keeps the whole response body in memory
 * so callers can poll for it. SendRequest stores the request settings and calls start(). run()
 * then drives SendRequestThread, which calls SetupConnection (headers, method, POST body), then
 * HttpConnect, then HttpRecv. HttpRecv reads a known-length body through HttpRecvData or an
 * unknown-length one through HttpChunkRecv. Callers poll IsEnd(), then read IsError(),
 * GetLastError() and GetReceivedData(), and call Close() at the end. Setters only take effect if
 * called before SendRequest, and a Thread starts once, so each instance serves one request.
 */
package jp.obririx.android.common;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.obririx.Logger;

public class HttpImpl extends Thread {
	// リターンコード
	final static int ERR_NOERR = 0;
	/**
	 * Each failing step stores its own code in mErrorCode through SetLastError, and GetLastError
	 * returns it; on success the ERR_NOERR set by the constructor remains.
	 */
	final static int ERR_UNKNOWN = 1;
	final static int ERR_IO_ERROR = 2; // IOException エラー
	final static int ERR_CANCELED = 3; // キャンセルされた
	final static int ERR_INVALID_STATUS_CODE = 4; // ステータスコードエラー
	final static int ERR_CONNECTION_OPEN = 5; // HttpURLConnection::open エラー
	final static int ERR_CONNECTION_SET_REQUEST = 6; // HttpURLConnection::setRequest エラー
	final static int ERR_CONNECTION_SET_DOOUTPUT = 7; // HttpURLConnection::setDoOutput エラー
	final static int ERR_CONNECTION_OUTPUT_STREAM = 8; // HttpURLConnection::getOutputStream エラー
	final static int ERR_HTTP_CONNECT = 9; // connect エラー
	final static int ERR_HTTP_RECV_DATASIZE = 10; // 受信データサイズエラー
	final static int ERR_HTTP_GET_RESPONSE_CODE = 11; // ResponseCode が取れなかった

	// 接続タイムアウト(msec)
	final static int CONNECT_TIMEOUT_MSEC = 60 * 1000;
	// リードタイムアウト(msec)
	final static int READ_TIMEOUT_MSEC = 60 * 1000;

	// デフォルトのHTTPのUAヘッダ
	final static String DEFAULT_HTTP_USER_AGENT = "PESAM";
	// Content-Type のデフォルト
	final static String DEFAULT_HTTP_CONTENT_TYPE =
			"application/x-www-form-urlencoded";

	/**
	 * Created in SetupConnection and released and nulled by CloseConnection; while it is null,
	 * GetContentLength returns -1 and GetContentEncoding returns "".
	 */
	HttpURLConnection mConnection;
	URL mUrl;

	boolean mUseGzip;
	boolean mIsPost;
	/**
	 * The worker thread writes these flags and other threads read them, hence volatile; run() sets
	 * mIsEnd last, so mIsError no longer changes once IsEnd() is true.
	 */
	volatile boolean mIsEnd;
	/**
	 * Written by Cancel() from the caller's thread while the worker is reading.
	 */
	volatile boolean mIsCanceled;
	volatile boolean mIsError;
	int mErrorCode;

	boolean mUseLog;

	boolean mAcceptEncodingGzip; // gzip を許可するフラグ

	/**
	 * Holds the POST body only; for GET the data goes into the query string and this field is not
	 * set.
	 */
	byte[] mData;
	/**
	 * Response body; it stays null until HttpRecvData or HttpChunkRecv finishes or leaves it.
	 */
	byte[] mRecvBuffer;
	/**
	 * HttpRecvData adds each read count to this field, while HttpChunkRecv sets it from the
	 * collected size at the end.
	 */
	int mReceivedDataLength;

	int mReadTimeoutMsec; // タイムアウト値(msec)
	int mConnectTimeoutMsec;

	int mHttpStatusCode;

	String mUserAgent; // User-Agent ヘッダ
	String mContentType; // Content-Type ヘッダ
	String mCookie;

	/**
	 * Opened in HttpRecv and closed only by Close(); CloseConnection leaves it untouched.
	 */
	BufferedInputStream mIn;

	// リクエストに追加するヘッダ
	Map<String, String> mAdditionalRequests;

	// 直近の例外
	String mErrorExceptionStr;

	public HttpImpl(boolean use_log) {
		AddLog("HTTP", "+++ HttpImpl() +++");

		mConnection = null;
		mUrl = null;

		mUseGzip = false;
		mIsPost = false;
		mIsEnd = false;
		mIsCanceled = false;
		mIsError = false;
		mErrorCode = ERR_NOERR;

		mUseLog = use_log;

		// Makes SetupConnection send Accept-Encoding gzip; the body is stored exactly as the input
		// stream yields it, because nothing here decompresses it.
		mAcceptEncodingGzip = true;

		mData = null;
		mRecvBuffer = null;
		mReceivedDataLength = 0;

		mReadTimeoutMsec = READ_TIMEOUT_MSEC;
		mConnectTimeoutMsec = CONNECT_TIMEOUT_MSEC;

		mUserAgent = DEFAULT_HTTP_USER_AGENT;
		mContentType = DEFAULT_HTTP_CONTENT_TYPE;

		mCookie = null;

		mIn = null;

		mAdditionalRequests = new HashMap<String, String>();

		mErrorExceptionStr = null;
	}

	// リクエスト開始
	public int SendRequest(String uri, boolean useGzip, String cookie,
			byte[] data, boolean isPost) {
		// Releases a connection left from an earlier call before the fields are overwritten.
		CloseConnection();
		AddLog("HTTP", "--- SendRequest() ---------------------------");
		AddLog("HTTP", "  uri     = " + uri);
		AddLog("HTTP", "  useGzip = " + useGzip);
		AddLog("HTTP", "  cookie  = " + (cookie != null ? "(set)" : "null"));
		AddLog("HTTP", "  isPost  = " + isPost);

		mUseGzip = useGzip;
		mIsPost = isPost;
		if (data != null) {
			if (!mIsPost) {
				// The GET data becomes the query string: a uri ending in /list with data "a=1"
				// gives /list?a=1. The bytes are decoded with the default charset and are not
				// escaped.
				uri += "?" + new String(data);
			} else {
				mData = data;
			}
		}

		// A null cookie keeps any cookie stored before.
		if (cookie != null) {
			mCookie = cookie;
		}

		try {
			mUrl = new URL(uri);
			// start() returns at once and run() performs the request, so the 0 returned below only
			// means the thread began.
			start();
		} catch (MalformedURLException e) {
			AddExceptionLog("HTTP", e);
			// -1 is returned for a malformed URL.
			return -1;
		} catch (IllegalThreadStateException e) {
			// Raised when this thread was started before, so no request is sent. The exception is
			// logged and -1 is returned.
			AddExceptionLog("HTTP", e);
			return -1;
		}

		return 0;
	}

	// リクエスト開始(同期版)
	public int SendRequestSync(String uri, boolean useGzip, String cookie,
			byte[] data, boolean isPost) {
		// Blocks until run() has finished and returns SendRequest's result, or -1 if the wait is
		// interrupted; the outcome of the request itself is still read through IsError() and
		// GetLastError().
		int ret;
		ret = SendRequest(uri, useGzip, cookie, data, isPost);

		try {
			AddLog("HTTP", "SendRequestSyncl() join.");
			this.join();
			AddLog("HTTP", "SendRequestSync() joined.");
		} catch (InterruptedException e) {
			AddExceptionLog("HTTP", e);
			SetLastError(ERR_UNKNOWN);
			ret = -1;
		}

		return ret;
	}

	public void Cancel() {
		AddLog("HTTP", "Cancel() called.");

		// Only the fixed-length read loop in HttpRecvData() checks this flag, between reads.
		// Setup, connect and the unknown-length read ignore it.
		mIsCanceled = true;
	}

	// setter
	public void SetUserAgent(String useragent) {
		mUserAgent = useragent;
	}

	public void SetContentType(String contentType) {
		mContentType = contentType;
		AddLog("HTTP", "SetContentType(): " + contentType);
	}

	/**
	 * SendRequestThread passes this value to SetupConnection on the worker thread, so it must be
	 * set before SendRequest.
	 */
	public void SetConnectTimeoutMsec(int timeout) {
		mConnectTimeoutMsec = timeout;
		AddLog("HTTP", "SetConnectTimeoutMsec(): " + timeout);
	}

	public void SetReadTimeoutMsec(int timeout) {
		mReadTimeoutMsec = timeout;
		AddLog("HTTP", "SetReadTimeoutMsec(): " + timeout);
	}

	/**
	 * Headers are copied into the connection once and the map is then cleared, so they apply to
	 * the next request only; after Close() the map is null and the call does nothing.
	 */
	public void AddRequestHeader(String key, String value) {
		if (mAdditionalRequests != null) {
			mAdditionalRequests.put(key, value);
		}
		AddLog("HTTP", "AddRequestHeader() " + key + ":" + value);
	}

	///////////////////////////////////////////////////////////////////////

	// 受信処理が終了しているか
	public boolean IsEnd() {
		return mIsEnd;
	}

	// 終了時にエラーが発生していないか
	// IsEnd()==true後に呼ぶ
	public boolean IsError() {
		// Calling this early only logs a warning; the flag can still change until IsEnd() is true.
		if (!IsEnd()) {
			AddLog("HTTP",
					"[IsError] !!! 受信処理が完了していません !!!");
		}

		return mIsError;
	}

	// 最後に発生したエラーコードを取得
	public int GetLastError() {
		return mErrorCode;
	}

	// 最後に発生した例外内容を取得
	// 無い場合"" を返す
	public String GetLastErrorExceptionStr() {
		return mErrorExceptionStr == null ? "" : mErrorExceptionStr;
	}

	// 受信済みデータを取得
	public byte[] GetReceivedData() {
		// After a cancel or an I/O error this can hold partial data, because HttpRecvData fills it
		// in a finally block.
		return mRecvBuffer;
	}

	// 受信済みデータサイズを取得
	public int GetReceivedDataLength() {
		return mReceivedDataLength;
	}

	// getter
	public int GetContentLength() {
		if (mConnection != null) {
			return mConnection.getContentLength();
		}

		return -1;
	}

	public int GetStatusCode() {
		return mHttpStatusCode;
	}

	public String GetContentEncoding() {
		String name = "";
		// After connecting, the header value is returned as is, which is null when the response
		// has no Content-Encoding.
		if (mConnection != null) {
			name = mConnection.getContentEncoding();
		}

		return name; // 接続前に呼ばれた場合は空の文字列を返す
	}

	// 終了処理
	public void Close() {
		// Releases the body stream and the connection and drops the extra-header map, so
		// AddRequestHeader does nothing afterwards.
		AddLog("HTTP", "Close()");
		try {
			if (mIn != null) {
				mIn.close();
				mIn = null;
				AddLog("HTTP", "Close() mIn");
			}
		} catch (IOException e) {
			AddExceptionLog("HTTP", e);
		} catch (NullPointerException e) {
			AddExceptionLog("HTTP", e);
		} catch (IllegalStateException e) {
			AddExceptionLog("HTTP", e);
		}

		CloseConnection();

		mUrl = null;

		if (mAdditionalRequests != null) {
			mAdditionalRequests.clear();
			mAdditionalRequests = null;
			AddLog("HTTP", "mAdditionalRequests clear.");
		}
	}

	@Override
	public void run() {
		// Any nonzero result from the pipeline marks an error before mIsEnd is set, so pollers
		// never see the end without the error flag.
		if (SendRequestThread() != 0) {
			mIsError = true;
		}

		// 処理完了
		mIsEnd = true;
	}

	/////////////////////////////////////////////////
	// class 内処理
	/////////////////////////////////////////////////

	// ログ追加
	protected void AddLog(String tag, String msg) {
		if (!mUseLog) {
			return;
		}
		Logger.d("PESAM_HTTP", "[LOG][" + tag + "]" + msg);
	}

	// 例外発生のログ追加
	protected void AddExceptionLog(String tag, Exception e) {
		// getMessage が使える場合は出来れば使う
		String msg = e.getMessage();
		// The message is kept even with logging off, so GetLastErrorExceptionStr still works; a
		// null message leaves the previous one in place.
		if (msg != null) {
			mErrorExceptionStr = msg;
		}

		if (!mUseLog) {
			return;
		}

		AddLog(tag, e.getMessage());
		StackTraceElement[] element = e.getStackTrace();
		for (int i = 0; i < element.length; i++) {
			AddLog(tag, "  at " + element[i]);
		}
	}

	protected void PrintRequestProperty() {
		AddLog("HTTP", "--- request headers ------------------------");

		if (mConnection == null) {
			AddLog("HTTP",
					"[PrintRequestHeaders] mConnection is null.");
			return;
		}

		Map<String, List<String>> headers;
		headers = mConnection.getRequestProperties();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			String key = entry.getKey();
			String value = "";
			// Entries with a null key are logged with an empty value.
			if (key != null) {
				List<String> values = entry.getValue();
				for (String val : values) {
					if (val != null) {
						if (value.length() > 0) {
							value += ", ";
						}
						value += val;
					}
				}
			}

			// Cookie の値はログに出さない
			if ("Cookie".equalsIgnoreCase(key)) {
				value = "(hidden)";
			}

			AddLog("HTTP", key + ":" + value);
		}

		AddLog("HTTP", "------------------------------------");
	}

	protected void PrintHeaders() {
		AddLog("HTTP", "--- headers ------------------------");

		if (mConnection == null) {
			AddLog("HTTP", "[PrintHeaders] mConnection is null.");
			return;
		}

		Map<String, List<String>> headers;
		headers = mConnection.getHeaderFields();
		for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
			String key = entry.getKey();
			String value = "";
			// In HttpURLConnection's header map the null key holds the status line, so that entry
			// is logged with an empty value.
			if (key != null) {
				List<String> values = entry.getValue();
				for (String val : values) {
					if (val != null) {
						if (value.length() > 0) {
							value += ", ";
						}
						value += val;
					}
				}
			}

			AddLog("HTTP", key + ":" + value);
		}

		AddLog("HTTP", "------------------------------------");
	}

	protected void PrintConnectionData() {
		try {
			// Logs only; an IOException here is recorded but does not stop the request.
			AddLog("HTTP",
					"Status Code      = "
							+ mConnection.getResponseCode());
			AddLog("HTTP",
					"Content-Length   = "
							+ mConnection.getContentLength());
			AddLog("HTTP",
					"Content-Encoding = "
							+ mConnection.getContentEncoding());
		} catch (IOException e) {
			// catchしたエラーは無視
			AddExceptionLog("HTTP", e);
		}
	}

	protected void SetLastError(int error) {
		// The new code is always stored, but only a change is logged.
		if (mErrorCode != error) {
			AddLog("HTTP", "SetLastError() " + error);
		}

		mErrorCode = error;
	}

	// 受信ご正常処理かどうか
	protected boolean IsValidResponse(int responseCode) {
		AddLog("HTTP", "IsValidResponse() code=" + responseCode);

		// Only 4xx and 5xx are rejected, through integer division: 404/100 = 4 fails and 302/100 =
		// 3 passes, and -1/100 = 0 also passes.
		boolean isValid = true;

		// レスポンスコードを判定する(エラーコードは弾けばよい)
		switch (responseCode / 100) {
		case 4:
			SetLastError(ERR_INVALID_STATUS_CODE);
			AddLog("HTTP", "IsValidResponse() !!! FALSE !!!(code="
					+ responseCode + ")");
			isValid = false;
			break;
		case 5:
			SetLastError(ERR_INVALID_STATUS_CODE);
			AddLog("HTTP", "IsValidResponse() !!! FALSE !!!(code="
					+ responseCode + ")");
			isValid = false;
			break;
		}

		return isValid;
	}

	// 受信準備
	protected boolean SetupConnection(int readTimeoutMsec,
			int connectTimeoutMsec) {
		AddLog("HTTP", "--- SetupConnection() ------------------------");

		try {
			// openConnection does not contact the server, so the timeouts and headers set below
			// must come before connect() or getOutputStream().
			mConnection = (HttpURLConnection) mUrl.openConnection();
			AddLog("HTTP", "SetupConnection() open mConnection");
		} catch (IOException e) {
			SetLastError(ERR_CONNECTION_OPEN);
			AddExceptionLog("HTTP", e);
			return false;
		}

		AddLog("HTTP", "readTimeoutMsec=" + readTimeoutMsec
				+ "(msec), connectTimeoutMsec=" + connectTimeoutMsec
				+ "(msec)");
		mConnection.setConnectTimeout(connectTimeoutMsec);
		mConnection.setReadTimeout(readTimeoutMsec);

		mConnection.setRequestProperty("Accept-Language", "ja");
		mConnection.setRequestProperty("User-Agent", mUserAgent);

		if (mAdditionalRequests != null && !mAdditionalRequests.isEmpty()) {
			for (String key : mAdditionalRequests.keySet()) {
				String value = mAdditionalRequests.get(key);
				AddLog("HTTP", "setRequestProperty " + key + ":"
						+ value);
				mConnection.setRequestProperty(key, value);
			}
			mAdditionalRequests.clear();
		}

		if (mAcceptEncodingGzip) {
			mConnection.setRequestProperty("Accept-Encoding", "gzip");
		}

		try {
			mConnection.setRequestMethod(mIsPost ? "POST" : "GET");
		} catch (ProtocolException e) {
			SetLastError(ERR_CONNECTION_SET_REQUEST);
			AddExceptionLog("HTTP", e);
			return false;
		}

		// Cookie, Content-Type and Content-Length are set only in this branch, so a GET or an
		// empty POST carries none of them. Writing to getOutputStream connects and sends the body
		// before HttpConnect runs.
		if (mIsPost && (mData != null) && (mData.length > 0)) {
			try {
				mConnection.setDoOutput(true);
			} catch (IllegalStateException e) {
				SetLastError(ERR_CONNECTION_SET_DOOUTPUT);
				AddExceptionLog("HTTP", e);

				return false;
			}
			try {
				// 送りたいデータのヘッダ
				if (mUseGzip) {
					mConnection.setRequestProperty("Content-Encoding",
							"gzip");
				}
				// Nothing here compresses data, so with mUseGzip the caller's bytes go out
				// unchanged under the gzip header, and the length is that of mData.
				mConnection.setRequestProperty("Content-Length",
						Integer.toString(mData.length));
				if (mCookie != null) {
					mConnection.setRequestProperty("Cookie", mCookie);
				}
				mConnection.setRequestProperty("Content-Type",
						mContentType);

				PrintRequestProperty(); // Request Header を書き出す

				// データ書き込み
				OutputStream os = mConnection.getOutputStream();
				try {
					os.write(mData);
				} finally {
					// Closing the stream completes the body before the response is read.
					os.close();
				}
				AddLog("HTTP", "os.close()");
			} catch (IOException e) {
				SetLastError(ERR_CONNECTION_OUTPUT_STREAM);
				AddExceptionLog("HTTP", e);

				return false;
			}
		}

		AddLog("HTTP", "--- SetupConnection() ------------------------");

		return true;
	}

	// HttpConnect
	protected boolean HttpConnect() {
		AddLog("HTTP", "--- HttpConnect() ------------------------------");

		try {
			// Once getOutputStream has opened the connection, a further connect() call is ignored
			// by HttpURLConnection.
			mConnection.connect();
		} catch (IOException e) {
			SetLastError(ERR_HTTP_CONNECT);
			AddExceptionLog("HTTP", e);
			return false;
		} catch (NullPointerException e) {
			SetLastError(ERR_HTTP_CONNECT);
			AddExceptionLog("HTTP", e);
			return false;
		} catch (IllegalStateException e) {
			SetLastError(ERR_HTTP_CONNECT);
			AddExceptionLog("HTTP", e);
			return false;
		}

		return true;
	}

	// 受信データ
	private boolean HttpRecvData(int dataSize) {
		// 64byte単位で切り上げ
		int bufSize = (dataSize + 64);
		// Rounds up to a multiple of 64 and adds a full block when already aligned: 100 gives
		// 164/64*64 = 128, and 128 gives 192. The result only sizes the buffers, capped at 8192. A
		// length near Integer.MAX_VALUE overflows to a negative sum and is rejected below.
		bufSize = (bufSize / 64) * 64;

		if (bufSize < 0) {
			SetLastError(ERR_HTTP_RECV_DATASIZE);
			AddLog("HTTP", "!!! wrong dataSize !!! contentLength="
					+ dataSize);
			return false;
		}

		mRecvBuffer = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream(Math.min(
				bufSize, 8192));
		byte[] chunk = new byte[Math.min(bufSize, 8192)];

		try {
			int cnt;
			do {
				// Content-Length only sizes the buffers; reading goes on until read() returns -1,
				// so the stored length is what actually arrived.
				cnt = mIn.read(chunk, 0, chunk.length);

				if (cnt > 0) {
					os.write(chunk, 0, cnt);
					mReceivedDataLength += cnt;
					// ここでやっとバッファに格納できたサイズを算出
					AddLog("HTTP", "  " + cnt + " read.");
				}

				// Checked only after each read returns, so a cancel waits for the read in
				// progress.
				if (mIsCanceled) {
					SetLastError(ERR_CANCELED);
					AddLog("HTTP", "!!! canceled !!!");
					return false;
				}
				Thread.sleep(1);
			} while (cnt >= 0);
		} catch (IOException e) {
			SetLastError(ERR_IO_ERROR);
			AddExceptionLog("HTTP", e);
			return false;
		} catch (InterruptedException e) {
			AddExceptionLog("HTTP", e);
		} finally {
			// Runs on every exit, including cancel and I/O error, so the bytes read so far are
			// always kept.
			mRecvBuffer = os.toByteArray();
		}

		return true;
	}

	// 受信データ(Chunked)
	private boolean HttpChunkRecv() {
		// Used when the length is unknown. Reads the bytes as they come until the end of the
		// stream.
		AddLog("HTTP", "*** HttpChunkRecv() *******");

		ByteArrayOutputStream os = new ByteArrayOutputStream();

		if (mIn == null) {
			AddLog("HTTP", "!!! error mIn == null !!!");
			return false;
		}

		boolean isEnd = false;
		byte[] bytes = new byte[8192];
		try {
			do {
				int len;
				len = mIn.read(bytes, 0, bytes.length);
				// -1 marks the end of the stream; a 0-byte read just loops again.
				if (len < 0) {
					AddLog("HTTP", "len < 0. isEnd=true");
					isEnd = true;
				}

				if (!isEnd) {
					// データが取得できてれば
					AddLog("HTTP", len + " byte read.");

					// 単純に受け取った分だけ投げる
					os.write(bytes, 0, len);
				}

				Thread.sleep(1);
			} while (!isEnd);

			mRecvBuffer = null;
			mRecvBuffer = os.toByteArray();
			// The length comes from the collected size here rather than from a running count.
			mReceivedDataLength = os.size();
			os.reset();
			os.close();
		} catch (IOException e) {
			SetLastError(ERR_IO_ERROR);
			AddExceptionLog("HTTP", e);
			return false;
		} catch (InterruptedException e) {
			AddExceptionLog("HTTP", e);
		}

		return true;
	}

	// 受信データ
	protected boolean HttpRecv() {
		AddLog("HTTP", "--- HttpRecv() ----------------------------------");

		// ステータスコードの取得
		try {
			// ステータスコードチェック
			mHttpStatusCode = mConnection.getResponseCode();
			// The status is stored before the check, so GetStatusCode works even for a rejected
			// 4xx or 5xx, which returns before any body is opened.
			if (!IsValidResponse(mHttpStatusCode)) {
				AddLog("HTTP", "Wrong Response Code !");
				return false;
			}
		} catch (IOException e) {
			SetLastError(ERR_HTTP_GET_RESPONSE_CODE);
			AddExceptionLog("HTTP", e);
			return false;
		}

		// -1 when the response has no Content-Length header, for example with chunked transfer,
		// which routes the read to HttpChunkRecv.
		int contentLength = mConnection.getContentLength();
		try {
			mIn = new BufferedInputStream(
					mConnection.getInputStream());
		} catch (IOException e) {
			SetLastError(ERR_IO_ERROR);
			AddExceptionLog("HTTP", e);
			return false;
		}

		// データの受信
		if (contentLength < 0) {
			// contentLength の取得に失敗した場合
			return HttpChunkRecv();
		}

		return HttpRecvData(contentLength); // contentLength が取れている
	}

	// リクエスト受信
	protected int SendRequestThread() {
		// The whole request runs while holding this object's monitor; the first failing step ends
		// the chain and leaves its code in mErrorCode.
		synchronized (this) {
			AddLog("HTTP", "SendRequestThread()");

			if (!SetupConnection(mReadTimeoutMsec, mConnectTimeoutMsec)) {
				AddLog("HTTP", "SetupConnect() error !");
				return -1;
			}

			if (!HttpConnect()) {
				AddLog("HTTP", "HttpConnect() error !");
				return -1;
			}

			// ヘッダ出力
			PrintHeaders();

			// 各種情報を取得する
			PrintConnectionData();

			// 受信
			if (!HttpRecv()) {
				AddLog("HTTP", "HttpRecv() error !");
				return -1;
			}

			AddLog("HTTP",
					"--- SendRequestThread() done. --------------");
		}

		return 0;
	}

	// コネクションクローズ
	private void CloseConnection() {
		AddLog("HTTP", "CloseConnection()");

		if (mConnection != null) {
			try {
				// getInputStream connects if the connection is not yet open; exceptions here are
				// only logged so that the error stream and disconnect steps still run.
				if (mConnection.getInputStream() != null) {
					mConnection.getInputStream().close();
					AddLog("HTP",
							"mConnection.getInputStream().close() done.");
				}
			} catch (IOException e) {
				AddExceptionLog("HTTP", e);
			} catch (NullPointerException e) {
				AddExceptionLog("HTTP", e);
			} catch (IllegalStateException e) {
				AddExceptionLog("HTTP", e);
			}

			try {
				if (mConnection.getErrorStream() != null) {
					mConnection.getErrorStream().close();
					AddLog("HTTP",
							"mConnection.getErrorStream().close() done.");
				}
			} catch (IOException e) {
				AddExceptionLog("HTTP", e);
			} catch (NullPointerException e) {
				AddExceptionLog("HTTP", e);
			} catch (IllegalStateException e) {
				AddExceptionLog("HTTP", e);
			}

			// After this, mConnection is null, so the getters fall back to -1 and "".
			mConnection.disconnect();
			mConnection = null;

			AddLog("HTTP", "CloseConnection() mConnection.");
		}
	}

}
