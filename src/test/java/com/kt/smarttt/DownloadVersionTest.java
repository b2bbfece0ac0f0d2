/*
 * Robolectric tests of the DownloadVersion service. start builds and starts the service with a url
 * and a message split by full-width semicolons, then waits for its confirm dialog. update signs
 * the host package 0a0b and gives the archive at Download/Smarttt.apk the chosen signature. After
 * accepting, it finds the DownloadManager request through the id the service saved under
 * ktDownloadId in the default preferences, sets that request's status and sends the completion
 * broadcast. The tests check that only a successful download with a matching signature leads to an
 * install intent, and that failure or cancel leave no saved id.
 */
package com.kt.smarttt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadVersionTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

	/** Starts the service as ActivityUserCenter does and waits for its confirm dialog. */
	private DownloadVersion start() throws Exception {
		Intent i = new Intent(app, DownloadVersion.class).putExtra("url", "http://app.example/a.apk")
				.putExtra("msg", "新功能；修复");
		// startCommand runs onStartCommand on the test thread; the dialog is then waited for, not
		// asserted at once.
		DownloadVersion s = Robolectric.buildService(DownloadVersion.class, i).create().startCommand(0, 1).get();
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return s;
	}

	/** Accepts, lets the host's DownloadManager end with the status (a file with the given signature); returns the install intent. */
	private Intent update(String signature, int status) throws Exception {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		// The installed package's signature, which the archive's signature is compared with.
		pm.getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { new Signature("0a0b") };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { new Signature(signature) };
		String apk = Environment.getExternalStorageDirectory() + "/Download/Smarttt.apk";
		// setPackageArchiveInfo makes an archive lookup on that path return this PackageInfo, with
		// no file written.
		pm.setPackageArchiveInfo(apk, archive);

		DownloadVersion s = start();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The message 新功能；修复 is split at the full-width semicolon into one line per item after a
		// heading.
		assertEquals(app.getString(R.string.download_dialog_msg) + "新版本有以下改进：\n新功能\n修复",
				shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
		// The id is saved only after accepting, so the key's presence shows the request was
		// enqueued.
		StandIn.waitFor(() -> p.contains("ktDownloadId"));
		long id = p.getLong("ktDownloadId", -1);
		DownloadManager.Request r = shadowOf(dm).getRequest(id);
		assertEquals("http://app.example/a.apk", shadowOf(r).getUri().toString());
		// The status set on the shadow request is what the service reads back when the completion
		// broadcast arrives.
		shadowOf(r).setStatus(status);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
				.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		StandIn.waitFor(() -> !s.isConfirm); // the worker is done (receiver unregistered)
		// Null when the service started no activity.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void confirmedUpdateDownloadsAndInstallsASignedPackage() throws Exception {
		Intent install = update("0a0b", DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(Environment.getExternalStorageDirectory() + "/Download/Smarttt.apk", install.getData().getPath());
	}

	@Test
	public void foreignSignatureIsNotInstalled() throws Exception {
		assertNull(update("0c0d", DownloadManager.STATUS_SUCCESSFUL));
	}

	@Test
	public void failedDownloadEndsTheWait() throws Exception {
		assertNull(update("0a0b", DownloadManager.STATUS_FAILED));
		// A failed download also removes the saved id.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("ktDownloadId"));
	}

	@Test
	public void cancelDownloadsNothing() throws Exception {
		DownloadVersion s = start();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		StandIn.waitFor(() -> !s.isConfirm);
		// Cancelling enqueues no request at all.
		assertEquals(0, shadowOf(dm).getRequestCount());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("ktDownloadId"));
	}
}
