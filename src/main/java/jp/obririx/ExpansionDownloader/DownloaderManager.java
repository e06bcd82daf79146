/*
 * Makes sure the main and patch expansion files named in the app's metadata are present, and
 * starts a download when one is missing. The caller polls DownloadCheck, which hands a missing
 * file to ObbFileDownload. That method either downloads from a URL read from the ObbDownload.url
 * asset through the system DownloadManager or, without that asset, launches DownloaderActivity. A
 * poller thread started by DownloadFromURL tracks progress, verifies the SHA-1 and writes the
 * .sha1 sidecar that CheckObbFile later reads. The static step flag and download id are shared by
 * these calls, the poller thread, and the onPause, onResume and onActivityResult hooks that the
 * activity must forward.
 */
package jp.obririx.ExpansionDownloader;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

import jp.obririx.AndroidUtil;
import jp.obririx.AssertDialog;

public class DownloaderManager {
	private static String LOG_TAG = "DownloaderManager";

	/**
	 * Created on the UI thread by DownloadFromURL; the poller updates it, dismisses it and sets it
	 * back to null.
	 */
	private static ProgressDialog mProgress;
	private static DownloadManager mDownloadManager;
	/**
	 * Kept so onResume can enqueue the same request again after onPause has removed the download.
	 */
	private static DownloadManager.Request mDownloadRequest;
	/**
	 * Id of the enqueued download, or 0 when none is queued; the poller, onPause and onResume
	 * write it from different threads, hence volatile.
	 */
	private static volatile long mDownloadID;
	/**
	 * Latched: once true, DownloadCheck skips the assignment, so nothing here sets it back to
	 * false.
	 */
	private static boolean mObb0IsReady = false;
	private static boolean mObb1IsReady = false;
	/**
	 * Request code passed to startActivityForResult and matched in onActivityResult.
	 */
	private static int DownloadRequestCode = 20573;
	/**
	 * 0 lets DownloadCheck check files and start a download, 1 means a download is running, 2
	 * means one failed; only onActivityResult or a successful poll puts it back to 0.
	 */
	private static volatile int mObbDownloadStep = 0;

	/**
	 * Returns true only when both files are ready; a metadata size of "0" marks a file as not
	 * needed.
	 */
	public static boolean DownloadCheck(Context context)
	{
		if(AndroidUtil.getMetaData(context,"FileSizeObb0").equals("0"))
		{
			mObb0IsReady = true;
		}
		if(AndroidUtil.getMetaData(context,"FileSizeObb1").equals("0"))
		{
			mObb1IsReady = true;
		}

		if(mObb0IsReady && mObb1IsReady)
		{
			return true;
		}
		else
		{
			if(!mObb0IsReady)
			{
				// While a download runs, or after a failure, the step is not 0, so repeated calls
				// return false without starting anything.
				if(mObbDownloadStep == 0)
					mObb0IsReady = ObbFileDownload(context, AndroidUtil.getMainExpansionFilePath(context) , AndroidUtil.getMetaData(context,"FileSizeObb0") , AndroidUtil.getMetaData(context,"FileHashObb0"), AndroidUtil.getMetaData(context,"VersionObb0") , "Main");
			}
			// Starting the main download sets the step to 1, so this block is skipped in the same
			// call and at most one download starts at a time. With Main missing, the first call
			// starts Main and returns false; after success the step is 0 again, and a later call
			// finds Main valid and moves on to Patch.
			if(!mObb1IsReady)
			{
				if(mObbDownloadStep == 0)
					mObb1IsReady = ObbFileDownload(context, AndroidUtil.getPatchExpansionFilePath(context) , AndroidUtil.getMetaData(context,"FileSizeObb1") , AndroidUtil.getMetaData(context,"FileHashObb1"), AndroidUtil.getMetaData(context,"VersionObb1") , "Patch");
			}
			// False even when both files were found ready during this call; the next call returns
			// true.
			return false;
		}
	}

	/**
	 * To be forwarded from the activity's onActivityResult. Any result from DownloaderActivity
	 * resets the step to 0 so the next DownloadCheck checks the files again; other request codes
	 * get false.
	 */
	public static boolean onActivityResult(final int requestCode)
	{
		if (requestCode != DownloadRequestCode)
		{
			return false;
		}
		mObbDownloadStep = 0;
		return true;
	}

	/**
	 * Returns true when the file is already in place; otherwise starts getting it, sets the step
	 * to 1 and returns false. The context must be an Activity, and ObbSize must parse as an int.
	 */
	public static boolean ObbFileDownload(Context context, String ObbPath, String ObbSize, String ObbHash, String Version, String BaseName)
	{
		// With the URL asset, a file counts as valid when it exists, its sidecar exists, its size
		// is exact and the sidecar hash equals the metadata hash.
		if(AndroidUtil.isExistAssetFile(context,"ObbDownload.url"))
		{
			File ObbFile = new File(ObbPath);
			File ShaFile = new File(ObbPath+".sha1");
			if (!CheckObbFile(context, ObbFile, ShaFile, ObbSize , ObbHash))
			{
				mObbDownloadStep = 1;
				// Removes a stale or partial file and its sidecar before downloading to the same
				// path.
				ObbFile.delete();
				ShaFile.delete();
				DownloadFromURL(context, ObbPath, ObbSize , ObbHash, BaseName );
			}
			else
			{
				return true;
			}
		}
		else
		{
			// Without the asset, the file name comes from the Helpers expansion-file naming, with
			// main or patch chosen by BaseName, and the file is checked against the expected size.
			if (!Helpers.doesFileExist(context, Helpers.getExpansionAPKFileName(context, BaseName.equals("Main"), Version, ""), Integer.parseInt(ObbSize) ,false ) )
			{
				mObbDownloadStep = 1;
				Intent intent = new Intent(context, DownloaderActivity.class);
				((Activity)context).startActivityForResult(intent, DownloadRequestCode);
			}
			else
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns false at the first failed check: file missing, sidecar missing, size differing or
	 * hash differing.
	 */
	private static boolean CheckObbFile(Context context, File ObbFile, File ShaFile, String ObbSize, String ObbHash)
	{
		if (!ObbFile.exists())
		{
			return false;
		}
		if (!ShaFile.exists())
		{
			return false;
		}
		if (Integer.parseInt(ObbSize) != ObbFile.length())
		{
			return false;
		}
		// If reading the sidecar throws, this initial value is what gets compared.
		String LocalHash = "--------------------------------";
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new FileReader(ShaFile));
			// First 40 characters of the first line, the length of a hex SHA-1; the poller writes
			// the metadata hash here, so a sidecar it wrote matches exactly.
			LocalHash = br.readLine().substring(0, 40);
			br.close();
		}
		catch (IOException e)
		{
		}
		if (!ObbHash.equals(LocalHash))
		{
			return false;
		}
		return true;
	}

	/**
	 * The progress dialog is built through runOnUiThread, so it may not exist yet when the poller
	 * starts; the poller checks it for null.
	 */
	private static void DownloadFromURL(Context context, String ObbPath, String ObbSize, String ObbHash, String BaseName ) {
		final Context pContext = context;
		final String LocalObbPath = ObbPath;
		final String ObbHashStr = ObbHash;
		final int ObbSizeInt = Integer.parseInt(ObbSize);
		final String BaseNameFinal = BaseName;

		((Activity)pContext).runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				mProgress = new ProgressDialog(pContext);
				mProgress.setMessage("Download "+BaseNameFinal+".obb");
				mProgress.setIndeterminate(false);
				mProgress.setMax(ObbSizeInt);
				mProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				mProgress.setCancelable(false);
				mProgress.show();
			}
		});

		byte[] ObbURLbyte = AndroidUtil.AssetFileRead(context, "ObbDownload.url");
		String ObbURL = new String(ObbURLbyte);
		// Remote name is the asset URL, a slash, BaseName, a fixed infix, the expected hash and
		// .obb.
		Uri DownloadUri = Uri.parse(ObbURL + "/" + BaseName +"_Dev-260Series_" + ObbHashStr + ".obb" );
		// DownloadManager writes straight to the expansion path, so the poller can hash that file
		// when it is done.
		Uri DestinationUri = Uri.parse("file://" + LocalObbPath);
		mDownloadRequest = new DownloadManager.Request( DownloadUri );
		mDownloadRequest.setTitle(BaseName+ ".obb ファイルダウンロード");
		mDownloadRequest.setDestinationUri(DestinationUri);
		mDownloadRequest.setVisibleInDownloadsUi(false);
		mDownloadRequest.setShowRunningNotification(true);
		mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
		mDownloadID = mDownloadManager.enqueue(mDownloadRequest);
		mObbDownloadStep = 1;
		ProgressDialogUpdate(context, LocalObbPath, ObbSizeInt, ObbHashStr);
	}


	/**
	 * Starts a thread that polls the download once a second and mirrors progress in the dialog. On
	 * completion it verifies the hash and writes the sidecar; on an error it removes the download,
	 * sets the step to 2 and shows an error dialog.
	 */
	private static void ProgressDialogUpdate(Context context, String ObbPath, int ObbSizeInt, String ObbHash)
	{
		final String ProgressObbPath  = ObbPath;
		final int    ProgressObbSizeInt  = ObbSizeInt;
		final String ProgressObbHash  = ObbHash;
		final Context ProgressContextBase = context;

		Thread thread = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				int bytes_so_far = 0;
				int total_size = ProgressObbSizeInt;
				DownloadManager.Query query = new DownloadManager.Query();
				String error_message = "unknown";
				int wait_no_response = 0;
				long polled_id = 0;

				// Ends when received bytes equal the reported total; while mDownloadID is 0 after
				// onPause, the loop only sleeps.
				while(bytes_so_far != total_size)
				{
					if(mDownloadID != 0)
					{
						// A download enqueued again by onResume gets its own timeout.
						if(polled_id != mDownloadID)
						{
							polled_id = mDownloadID;
							wait_no_response = 0;
						}
						query.setFilterById(mDownloadID);
						Cursor cursor = mDownloadManager.query(query);
						// No row when onPause removed the download after its id was read: poll again.
						if(!cursor.moveToFirst())
						{
							cursor.close();
							continue;
						}
						bytes_so_far = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
						total_size   = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
						int status   = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
						int reason   = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

						// A reported total of 0 or less is replaced by the expected size, so the
						// loop and dialog keep that target.
						if(total_size <= 0)
						{
							total_size = ProgressObbSizeInt;
						}
						cursor.close();

						if(mProgress != null)
						{
							mProgress.setMax(total_size);
							mProgress.setProgress(bytes_so_far);
						}

						// The checks run in order and a later one overwrites the message, so a
						// failed download with no bytes past the timeout poll reports Connection
						// Timeout instead of its reason.
						if(!(total_size==ProgressObbSizeInt))
						{
							error_message = "File Size Illegal : "+total_size;
						}
						if( status == DownloadManager.STATUS_FAILED )
						{
							error_message = "Status Failed : "+reason;
						}
						// With no byte received, this fires from the twelfth poll of the current
						// download, about 11 seconds in.
						if( bytes_so_far == 0 && wait_no_response > 10)
						{
							error_message = "Connection Timeout";
						}

						if( ! error_message.equals("unknown") )
						{
							if(mProgress != null)
							{
								mProgress.setMax(ProgressObbSizeInt);
								mProgress.setProgress(0);
							}
							// Clearing the id and moving to step 2 makes onPause and onResume
							// leave this download alone.
							mDownloadManager.remove(mDownloadID);
							mDownloadID = 0;
							mObbDownloadStep = 2;
							AssertDialog.show( ProgressContextBase, "Download Error!", error_message);
							// Nothing enqueues a failed download again, so the poller ends here.
							if(mProgress != null)
							{
								mProgress.dismiss();
								mProgress = null;
							}
							return;
						}
						// Counts the polls of the current download; it matters only while no byte
						// has arrived.
						wait_no_response++;
					}
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
				mDownloadID = 0;
				if(mProgress != null)
				{
					mProgress.dismiss();
					mProgress = null;
				}
				File obbFile = new File(ProgressObbPath);
				// The file is hashed instead of relying on the byte count; case is ignored because
				// computeSha1 yields lowercase hex.
				String downloadedHash = computeSha1(obbFile);
				if (downloadedHash == null || !downloadedHash.equalsIgnoreCase(ProgressObbHash))
				{
					obbFile.delete();
					mObbDownloadStep = 2;
					AssertDialog.show( ProgressContextBase, "Download Error!", "File Hash Illegal");
					return;
				}
				File file = new File(ProgressObbPath+".sha1");
				try
				{
					// The sidecar stores the metadata hash, which equals the computed one apart
					// from case; a write failure is swallowed.
					FileWriter writer = new FileWriter(file,false);
					writer.write(ProgressObbHash);
					writer.close();
				}
				catch (IOException e)
				{
				}
				// Only now may DownloadCheck look at the file again: it finds the sidecar.
				mObbDownloadStep = 0;
			}
		});
		thread.start();
	}

	/**
	 * Streams the file in 8 KB chunks and returns the digest as 40 lowercase hex characters, or
	 * null if the file cannot be read or hashed.
	 */
	private static String computeSha1(File file)
	{
		InputStream in = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
			{
				md.update(buf, 0, n);
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest())
			{
				// Masking to 0..255 keeps a negative byte such as -1 printing as ff and not as
				// ffffffff.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		}
		catch (Exception e)
		{
			return null;
		}
		finally
		{
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
				}
			}
		}
	}

	/**
	 * While a URL download runs, leaving the activity removes it from DownloadManager, and
	 * onResume enqueues it again from the start; both rely on DownloadFromURL having stored the
	 * manager and the request.
	 */
	public static void onPause(Context context)
	{
		if(mObbDownloadStep == 1)
		{
			if(mDownloadID != 0)
			{
				mDownloadManager.remove( mDownloadID );
				mDownloadID = 0;
			}
		}
	}
	public static void onResume(Context context)
	{
		if(mObbDownloadStep == 1)
		{
			if(mDownloadID == 0)
			{
				// The download enqueued again gets a new id, which the poller picks up on its next
				// pass.
				mDownloadID = mDownloadManager.enqueue( mDownloadRequest );
			}
		}
	}
}
