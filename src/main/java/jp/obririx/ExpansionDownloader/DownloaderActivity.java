/*
 * Runs the licence check as soon as the activity is created and reports the outcome only through
 * its result code. On allow it sets RESULT_OK and finishes; on dontAllow it shows a dialog quoting
 * the refusal reason.
 */
package jp.obririx.ExpansionDownloader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

/**
 * Started for a result by DownloaderManager when there is no ObbDownload.url asset. Play serves
 * the expansion files only after a licence check. A refusal is shown in a dialog; closing it ends
 * the activity with RESULT_CANCELED, and DownloadCheck checks the files again.
 */
public class DownloaderActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new LicenseChecker(this).checkAccess(new LicenseCheckerCallback() {
			@Override
			public void allow(int reason) {
				setResult(RESULT_OK);
				finish();
			}

			@Override
			public void dontAllow(int reason) {
				AlertDialog.Builder builder = new AlertDialog.Builder(DownloaderActivity.this);
				builder.setTitle("Download Error!");
				builder.setMessage("The expansion files could not be downloaded: the licence check refused (" + reason + ").");
				builder.setPositiveButton("OK", null);
				// The result is set on dismiss rather than on the button, so closing the dialog
				// any way, by OK or by back, ends the activity with RESULT_CANCELED.
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});
				builder.create().show();
			}
		});
	}
}
