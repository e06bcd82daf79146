/*
 * Downloads an HTTP response body into a temporary file and renames it to the final name once the
 * body is fully received, resuming from a partial temporary file left by an earlier attempt.
 * SendRequest first measures any temporary file in CheckTmpFile, which sets the resume offset and
 * the already-downloaded flag. SendRequestThread then either only renames a complete file, or
 * connects with a Range header when resuming and passes control to HttpRecv. HttpRecv streams the
 * body into the temporary file chunk by chunk and renames it only after a full, uncancelled read.
 * The volatile stop flag and the inherited cancel flag end the receive loop early and leave the
 * temporary file in place for the next attempt.
 */
package jp.obririx.android.common;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class HttpDownloadImpl extends HttpImpl {

    /** ダウンロード用のリードタイムアウト時間(msec) */
    final static int DOWNLOAD_READ_TIMEOUT_MSEC = 24 * 60 * 60 * 1000;
    
    /** 一時ファイル名のサフィックス */
    final static String TMP_FILE_SUFFIX = ".downloadtmp";

    /** ダウンロード完了後のファイル保存パス */
    String mFilePath;

    /** ダウンロード完了後のファイル名 */
    String mFileName;

    /**
     * ダウンロード中の一時ファイル保存パス
     * <p>ダウンロード完了後にファイル名をmFileNameにリネームします。</p>
     */
    String mTmpFilePath;
    
    /**
     * 拡張子
     */
    String mExt;

    /** ダウンロードしたファイルフルパス */
    String mFullFileName;
    
    /**
     * ファイルを既にダウンロードしてあって一時ファイルが残っている場合はtrue。
     */
    boolean mAlreadyDownloaded;

    /**
     * trueの場合、ストリーム受信ループを中断します。
     */
    volatile boolean mIsDownloadStop;
    
    /**
     * 想定ファイルサイズ（バイト単位）
     * <p>レジューム時のRangeヘッダーと、ダウンロード済みかどうかの判定に使用します。</p>
     */
    long mAssumedFileSize;
    
    /** 受信用ストリーム（読込み用） */
    DataInputStream mDataInStream;
    
    /** ファイル書き出し用ストリーム（書出し用） */
    DataOutputStream mDataOutStream;
    
    /**
     * Constructor
     * @param filePath     ダウンロード完了後のファイル保存パス
     * @param tmpFilePath  ダウンロード中の一時ファイル保存パス
     * @param fileName     ダウンロード完了後のファイル名
     * @param ext          拡張子
     * @param assumedFileSize    想定ファイルサイズ
     * @param useLog       ログを使う場合はtrue
     */
    public HttpDownloadImpl(String filePath, String tmpFilePath, String fileName, String ext, long assumedFileSize, boolean useLog) {
        super(useLog);
        
        AddLog("HTTPDL", "+++ HttpDownloadImpl() +++");
        AddLog("HTTPDL", "tmpFilePath : " + tmpFilePath);
        AddLog("HTTPDL", "fileName    : " + fileName);
        AddLog("HTTPDL", "fileSize    : " + assumedFileSize);
        
        mFilePath = filePath;
        mFileName = fileName;
        mFullFileName = null;
        mExt = ext;
        mTmpFilePath = tmpFilePath;
        mAlreadyDownloaded = false;
        mIsDownloadStop = false;
        // The inherited read timeout is replaced with 24 hours (86,400,000 ms), so a slow, large
        // body is not cut off mid-stream.
        mReadTimeoutMsec = DOWNLOAD_READ_TIMEOUT_MSEC;
        mAssumedFileSize = assumedFileSize;
        mDataInStream = null;
        mDataOutStream = null;
    }
    


    /**
     * リクエスト送信
     * <p>送信前に一時ファイルの有無を確認し、レジュームの準備を行います。</p>
     */
    @Override
    public int SendRequest(String uri, boolean useGzip, String cookie, byte [] data, boolean isPost) {
        AddLog("HTTPDL", "--- SendRequest() ---------------------------");
        // The stop flag is cleared on every new request, so a stop from an earlier run does not
        // end the next receive loop at once.
        mIsDownloadStop = false;
        // The temporary file is measured before the request is sent, because SendRequestThread
        // reads the resume offset and the already-downloaded flag set here.
        CheckTmpFile();
        return super.SendRequest(uri, useGzip, cookie, data, isPost);
    }
    
    /**
     * ダウンロード完了後のファイル保存パスを設定
     * @param filePath ダウンロード完了後のファイル保存パス
     */
    public void SetFilePath(String filePath) {
        mFilePath = filePath;

        if (filePath != null) {
            File dir = new File(filePath);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }
    }
    
    /**
     * ダウンロード中の一時ファイル保存パスを設定
     * @param tmpFilePath 一時ファイル保存パス
     */
    public void SetTmpFilePath(String tmpFilePath) {
        mTmpFilePath = tmpFilePath;
        
        if(tmpFilePath != null)
        {
            File dir = new File(tmpFilePath);
            if (!dir.exists()) {
                dir.mkdir();
            }
        }
    }
    
    /**
     * ファイル名を設定
     * @param fileName ダウンロード完了後のファイル名（拡張子を含まないもの）
     * @param ext      拡張子（ピリオドを含まないもの）
     */
    public void SetFileName(String fileName, String ext) {
        // The temporary file name is built from mFileName, so changing it between runs points
        // CheckTmpFile at a different temporary file.
        mFileName = fileName;
        mExt = ext;
    }
    
    /**
     * 受信処理
     * <p>HttpImpl#HttpRecv()のファイル受信用実装。
     *  受信データを一時ファイルに書き出し、完了後に正式なファイル名へリネームする。
     *  受信済みデータがある場合は一時ファイルに追記する。</p>
     *    @return 成功した場合はtrueを返す。
     */
    @Override
    protected boolean HttpRecv() {
        AddLog("HTTPDL", "--- HttpRecv() ----------------------------------");

        // ステータスコード取得
        try {
            mHttpStatusCode = mConnection.getResponseCode();
            // A rejected status returns before any file is touched, so an existing partial file
            // survives.
            if (IsValidResponse(mHttpStatusCode) == false) {
                AddLog("HTTPDL", "Wrong Response Code !");
                return false;
            }
        } catch (IOException e) {
            SetLastError(ERR_IO_ERROR);
            AddExceptionLog("HTTP", e);
            return false;
        }
        
        // ディレクトリ作成
        MakeDirectory();
        
        // ストリームを初期化
        mIn = null;
        // The streams are cleared so that CloseIOStream on the error paths below closes only what
        // this call opened.
        mDataInStream = null;
        mDataOutStream = null;

        // レジューム中に206以外が返ってきた場合
        if (mReceivedDataLength > 0 && GetStatusCode() != HttpURLConnection.HTTP_PARTIAL) {
            // 最初から取得しなおす。
            mReceivedDataLength = 0;
            
            // 作りかけのファイルを削除
            String tmpFileName = GenerateTmpFileName();
            // The partial file is deleted and the offset reset before append is computed, so a 200
            // with the whole body overwrites from byte 0 instead of being appended after the kept
            // bytes.
            new File(tmpFileName).delete();
            AddLog("HTTPDL", tmpFileName + "deleted.");
        }

        // ファイル受信ストリーム生成
        try {
            mDataInStream = new DataInputStream(mConnection.getInputStream());
            
            // ファイル書き出しストリーム生成
            // 受信済みデータがあればレジュームとして追記する。
            String tmpFileName = GenerateTmpFileName();
            // Append is true only when bytes are already on disk; resuming with 1000 bytes kept,
            // new bytes go after those 1000.
            boolean append = 0 < mReceivedDataLength;
            AddLog("HTTPDL", "tmpFileName : " + tmpFileName);
            AddLog("HTTPDL", "appendFlag  : " + append);
            mDataOutStream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmpFileName, append)));

            // IO処理
            // ストリームから受信しながらファイルに保存
            byte[] buffer = new byte[2*1024*1024];
            int recvLen = 0;
            int pureRecvByte = 0;
            long pre_total_second = 0;
            while (true) {
                if (mDataInStream != null) {
                    // read returns -1 only at end of stream, the sole normal exit; it may fill
                    // less than the 2,097,152-byte buffer, so only recvLen bytes are written.
                    recvLen = mDataInStream.read(buffer);
                    if (-1 == recvLen) {
                        AddLog("HTTPDL", "pureRecvByte=" + pureRecvByte);
                        AddLog("HTTPDL", "receive done.");
                        break;
                    }
                }

                // 停止要求があれば中断
                if (mIsDownloadStop)
                {
                    // The stop check falls between read and write, so a chunk read after a stop is
                    // neither written nor counted, keeping mReceivedDataLength equal to the bytes
                    // in the file.
                    AddLog("HTTPDL", "!!! mIsDownloadStop==true !!!");
                    break;
                }

                // ファイル書き込み
                mDataOutStream.write(buffer, 0, recvLen);
                mDataOutStream.flush();
                
                // 受信量を更新
                mReceivedDataLength += recvLen;
                // pureRecvByte counts only this connection, while mReceivedDataLength includes
                // earlier attempts; resuming at 1000 and receiving 500 gives 500 and 1500.
                pureRecvByte += recvLen;
                
                // デバッグ用：1秒経過したら現在のダウンロード量を出力
                if (mUseLog) {
                    // With an interval of 1 the modulo test always passes, so progress is logged
                    // whenever the second differs from the last logged one.
                    final long TIME_INTERVAL = 1;
                    
                    // 現在時刻（秒）
                    long total_second = System.currentTimeMillis() / 1000;
                    
                    // 指定した時間間隔経過したか調べる
                    if ((total_second % TIME_INTERVAL == 0) && (pre_total_second != total_second)) {
                        AddLog("HTTPDL", "pureRecvByte=" + pureRecvByte);
                        pre_total_second = total_second;
                    }
                }
                
                //
                // キャンセルフラグが立ったらダウンロード終了
                //
                if (mIsCanceled) {
                    // Cancellation is checked after the write, so the chunk just read is kept and
                    // counted.
                    AddLog("HTTPDL", "!!! mIsCanceled : true !!!");
                    break;
                }
            }
            
            // Closing here also covers stop and cancel, so the temporary file is flushed before it
            // is renamed or left for resume.
            CloseIOStream();
        } catch (ProtocolException e) {
            // ProtocolException subclasses IOException and must be caught first; it maps to
            // ERR_UNKNOWN.
            SetLastError(ERR_UNKNOWN);
            AddExceptionLog("HTTP", e);
            CloseIOStream();
            return false;
        } catch (IOException e) {
            // Bytes already written stay in the temporary file, and its length becomes the resume
            // offset on the next SendRequest.
            SetLastError(ERR_IO_ERROR);
            AddExceptionLog("HTTP", e);
            CloseIOStream();
            return false;
        }
        
        // キャンセル時：エラーコードを設定して終了
        if (mIsCanceled || mIsDownloadStop) {
            // A cancelled or stopped download returns before the rename, so the temp file stays
            // and a later SendRequest resumes from its length.
            SetLastError(ERR_CANCELED);
            return false;
        }
        
        // ダウンロードしたファイル名を正式なものに変更
        if (!RenameDownloadedFile()) {
            return false;
        }

        return true;
    }
    
    /**
     * 通信処理メインスレッド実装
     */
    @Override
    protected int SendRequestThread() {
        // Synchronizing on this lets only one thread run this object's connect-and-receive
        // sequence at a time.
        synchronized (this) {
            // 既にダウンロード済みならリネームのみ行う
            if (mAlreadyDownloaded) {
                // A complete temp file needs no connection; it is only renamed, and 0 is returned
                // once the rename succeeds.
                if (!RenameDownloadedFile()) {
                    return -1;
                }
                return 0;
            }
            
            // 接続の生成とヘッダー設定
            AddLog("HTTPDL", "SetupConnection()");
            if (SetupConnection(mReadTimeoutMsec, mConnectTimeoutMsec)==false)
            {
                AddLog("HTTPDL","SetupConnection() !!! error !!!");
                return -1;
            }
            AddLog("HTTPDL", "SetupConnection() done.");
            
            if (mReceivedDataLength > 0) {
                // 途中レジューム再開
                String range = String.format("bytes=%d-%d", mReceivedDataLength, mAssumedFileSize);
                // With 1000 bytes on disk and an assumed size of 5000, the header is
                // "bytes=1000-5000".
                mConnection.setRequestProperty("Range", range);
            }

            // リクエストプロパティ表示
            PrintRequestProperty();

            // ＨＴＴＰコネクト（通信実行）
            if (!HttpConnect()) {
                return -1;
            }
            // ＨＴＴＰヘッダ表示
            PrintHeaders();
            PrintConnectionData();

            // ＨＴＴＰ受信（ＨＴＴＰライン、ヘッダ、レスポンス取得）
            AddLog("HTTPDL", "HttpRecv() ...");
            if (!HttpRecv()) {
                AddLog("HTTPDL", "HttpRecv() !!! error !!!");
                return -1;
            }
            AddLog("HTTPDL", "--- SendRequestThread() done. --------------");
            return 0;
        }
    }

    /**
     * ファイルのフルパスを取得
     */
    private String GenerateFileName() {
        // Parts are joined without separators, so mFilePath must end with one; "dl/" + "movie" +
        // "mp4" gives "dl/movie.mp4", and an empty or null extension adds no period.
        String fullFileName = mFilePath + mFileName;
        if (mExt != null && mExt.length() > 0) {
            fullFileName += "." + mExt;
        }
        return fullFileName;
    }
    
    /**
     * 一時ファイル名のフルパスを取得
     */
    private String GenerateTmpFileName() {
        // The extension is left out, so "movie" becomes "movie.downloadtmp"; names differing only
        // by extension share one temporary file.
        return mTmpFilePath + mFileName + TMP_FILE_SUFFIX;
    }

    /**
     * 一時ファイルの存在を確認
     * <p>一時ファイルが存在する場合はmReceivedDataLengthに受信済みサイズをセットします。</p>
     */
    private void CheckTmpFile() {
        // 前に作ったファイルがあるか確認
        String tmpFileName = GenerateTmpFileName();
        File file = new File(tmpFileName);
        boolean isExist = file.exists();
        AddLog("HTTPDL", tmpFileName + " isExist? : " + (isExist ? "YES" : "NO"));
        // Values from an earlier file set on this object are dropped.
        mReceivedDataLength = 0;
        mAlreadyDownloaded = false;

        // 一時ファイルがあれば、そのサイズを受信済みサイズとしてレジュームに使う
        if (isExist) {
            mReceivedDataLength = (int)file.length();
            
            // 既にダウンロード済みならフラグをセット
            AddLog("HTTPDL", "mASssumedFileSize:" + mAssumedFileSize);
            AddLog("HTTPDL", "file.length      :" + file.length());
            // An assumed size of 0 or less never marks a file complete; with 5000 assumed and a
            // 5000-byte file, the request is skipped and only the rename runs.
            if (mAssumedFileSize > 0 && mReceivedDataLength >= mAssumedFileSize) {
                mAlreadyDownloaded = true;
                AddLog("HTTPDL", "already downloaded.");
            }
        }
    }
    
    /**
     * 入出力ストリームを閉じる
     */
    private void CloseIOStream() {
        // Each stream closes in its own try, so a failure on the input still lets the output flush
        // and close; nulled fields make a repeated call do nothing.
        try {
            if (mDataInStream != null) {
                mDataInStream.close();
                mDataInStream = null;
                AddLog("HTTPDL", "mDataInStream.close()");
            }
        } catch (IOException e) {
            AddExceptionLog("HTTP", e);
        }
        try {
            if (mDataOutStream != null) {
                mDataOutStream.flush();
                mDataOutStream.close();
                mDataOutStream = null;
                AddLog("HTTPDL", "mDataOutStream.close()");
            }
        } catch (IOException e) {
            AddExceptionLog("HTTP", e);
        }
    }
    
    /**
     * ダウンロードしたファイル名を正式なものに変更
     */
    private boolean RenameDownloadedFile() {
        
        mFullFileName = GenerateFileName();
        
        String tmpFileName = GenerateTmpFileName();
        AddLog("HTTPDL", "mFullFileName:[" + mFullFileName + "]");
        AddLog("HTTPDL", "tmpFileName  :[" + tmpFileName + "]");
        File tmpFile = new File(tmpFileName);
        File fullFile = new File(mFullFileName);
        
        // 既に同一名のファイルが存在している場合は事前に削除
        if (fullFile.exists()) {
            // A file with the final name is removed first, since File.renameTo may fail when the
            // target exists on some platforms.
            fullFile.delete();
        }

        // ダウンロード中の名前からダウンロード完了時の名前にリネーム
        boolean ret = tmpFile.renameTo(fullFile);
        AddLog("HTTPDL", "Rename [" + tmpFileName + "] -> [" + mFullFileName + "]");
        AddLog("HTTPDL", "Rename ret=" + ret);
        // On failure the temporary file keeps its name, so with a known assumed size the next
        // SendRequest finds it complete and retries only the rename.
        if (!ret) {
            SetLastError(ERR_IO_ERROR);
        }
        return ret;
    }
    
    /**
     * 保存先と一時ファイル用のディレクトリを作成
     */
    private void MakeDirectory() {
        File dir = new File(mFilePath);
        if(dir.exists() == false)
        {
            // mkdir creates only the last path level and returns false if a parent is missing; the
            // result is only logged.
            boolean ret = dir.mkdir();
            AddLog("HTTPDL", "mkdir [" + mFilePath + "] ret=" + ret);
        }
        
        File tmpDir = new File(mTmpFilePath);
        if(tmpDir.exists() == false)
        {
            boolean ret = tmpDir.mkdir();
            AddLog("HTTPDL", "mkdir [" + mTmpFilePath + "] ret=" + ret);
        }
    }
}
