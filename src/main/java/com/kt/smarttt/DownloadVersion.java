/*
 * An IntentService that offers an app update and installs it. For each intent carrying a url, the
 * worker thread posts a dialog to the main-thread handler and polls once per second. When the user
 * taps OK, it enqueues the APK with DownloadManager and blocks until the completion receiver
 * reports success or failure. On success, the downloaded archive is handed to the package
 * installer only if its package name and signatures match the installed app. Three volatile flags
 * link the worker loop to the dialog buttons and the receiver. The download id is kept in the
 * default shared preferences so the status query and later runs can find it.
 */
package com.kt.smarttt;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;

public class DownloadVersion extends IntentService {

    private final String TAG = "smarttt.DownloadVersion";
    private final String EXTERNAL_DIR = "Download";
    /**
     * startDownload and the failure path reset state with clear(), which removes every key in the
     * default preferences, not only this id.
     */
    private final String DL_ID = "ktDownloadId";
    private final int MSG_SHOW_CONFIRM_DLG = 1060;
    private final int MSG_HANDLE_DOWNLOAD = 1061;
    private String mUrl;
    private String mMsg;
    private DownloadManager mDownloadManager;
    private SharedPreferences mPrefs;
    /**
     * isConfirm stays true while the dialog is pending or a download is running; Cancel or the end
     * of handleDownload clears it. isAccept is set by the OK button. isDownload stays true until
     * the receiver sees success or failure.
     */
    public volatile boolean isConfirm;
    private volatile boolean isAccept;
    public volatile boolean isDownload;
    public DownloadVersion() {
        super("DownloadVersion");
        isConfirm = false;
        isAccept = false;
        isDownload = false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        mUrl = intent.getStringExtra("url");
        mMsg = intent.getStringExtra("msg");
        // isAccept is reset so a tap left over from an earlier intent cannot start this download.
        isAccept = false;
        Log.d(TAG, "onHandleIntent,url: " + mUrl + ", msg:" + mMsg);
        // With no url, the intent ends at once without a dialog.
        if (mUrl != null) {
            isConfirm = true;
            // The dialog is shown through the handler because the Handler was created on the main
            // thread, while this method runs on the worker.
            myHandler.sendEmptyMessage(MSG_SHOW_CONFIRM_DLG);
            while (isConfirm) {
                // The check runs at most once per second, so a download starts up to a second
                // after OK is tapped. handleDownload then blocks this loop until the download has
                // finished.
                if (isAccept) {
                    isAccept = false;
                    handleDownload();
                    isConfirm = false;
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "onHandleIntent, end");
    }

    /**
     * Blocks the worker until the receiver sees STATUS_SUCCESSFUL or STATUS_FAILED, which clear
     * isDownload. The receiver is registered before enqueueing so a quick completion is not
     * missed.
     */
    private void handleDownload() {
        // The receiver runs on the main thread, so queryDownloadStatus and installApk run there
        // while the worker sleeps in the loop below.
        registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        isDownload = true;
        startDownload(mUrl);
        while (isDownload) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        unregisterReceiver(mReceiver);
    }
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "receive receiver action: " + action);
            // The extra id is only logged. The status query uses the stored id, so a completion
            // broadcast for any other download also triggers a query of this one.
            long downId = intent.getLongExtra(
                DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.d(TAG, "receive receiver downId: " + downId);
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                queryDownloadStatus();
            }
        }
    };

    private void queryDownloadStatus() {
        DownloadManager.Query query = new DownloadManager.Query();
        // If no id is stored, the filter uses id 0.
        query.setFilterById(mPrefs.getLong(DL_ID, 0));
        Cursor c = mDownloadManager.query(query);
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            // PAUSED and PENDING have no break and fall through to RUNNING. All three log, show
            // the downloading toast and leave isDownload true, so the worker keeps waiting.
            switch (status) {
                case DownloadManager.STATUS_PAUSED:
                    Log.d(TAG, "STATUS_PAUSED");
                case DownloadManager.STATUS_PENDING:
                    Log.d(TAG, "STATUS_PENDING");
                case DownloadManager.STATUS_RUNNING:
                    Log.d(TAG, "STATUS_RUNNING");
                    Toast.makeText(this, R.string.downloading_version, Toast.LENGTH_SHORT).show();
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    Log.d(TAG, "下载完成");
                    // isDownload is cleared after installApk, which only starts the installer
                    // activity, so the worker loop ends right after.
                    installApk();
                    isDownload = false;
                    break;
                case DownloadManager.STATUS_FAILED:
                    Log.d(TAG, "STATUS_FAILED");
                    // On failure the entry is removed and the id forgotten. The worker loop then
                    // ends without installing anything.
                    mDownloadManager.remove(mPrefs.getLong(DL_ID, 0));
                    mPrefs.edit().clear().commit();
                    isDownload = false;
                    break;
            }
        }
        c.close();
    }
    public void startDownload(String url) {
        // An earlier download is removed from DownloadManager and the old file is deleted, so the
        // fixed destination name is free for the new file.
        if (mPrefs.contains(DL_ID)) {
            mDownloadManager.remove(mPrefs.getLong(DL_ID, 0));
            mPrefs.edit().clear().commit();
        }
        deleteExistFile();
        Uri resource = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(resource);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI
                | DownloadManager.Request.NETWORK_MOBILE);
        request.setAllowedOverRoaming(false);
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String mimeString = mimeTypeMap.getMimeTypeFromExtension(
        MimeTypeMap.getFileExtensionFromUrl(url));
        request.setMimeType(mimeString);
        request.setShowRunningNotification(true);
        request.setVisibleInDownloadsUi(true);
        // The file goes to the public Download directory as Smarttt.apk. installApk and
        // deleteExistFile rebuild the same path from getExternalStorageDirectory, so all three
        // must agree.
        request.setDestinationInExternalPublicDir(EXTERNAL_DIR,
                "Smarttt.apk");
        request.setTitle("智能家居");
        long id = mDownloadManager.enqueue(request);
        // commit() writes synchronously, so the id is stored before any completion broadcast can
        // query it.
        mPrefs.edit().putLong(DL_ID, id).commit();
        Toast.makeText(this, R.string.download_start, Toast.LENGTH_SHORT).show();

    }

    public void installApk() {
        String str = "/" + EXTERNAL_DIR + "/" + "Smarttt.apk";
        String fileName = Environment.getExternalStorageDirectory() + str;
        // A mismatch only logs and returns. The file stays in place until the next startDownload
        // deletes it.
        if (!hasSameSignature(fileName)) {
            Log.e(TAG, "downloaded package does not match installed package signature");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(
        Uri.fromFile(new File(fileName)),
        "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Returns false when the archive cannot be parsed, carries no signatures, or names a different
     * package. Otherwise it requires the installed app to have at least one signature and the two
     * arrays to be equal element by element, in order.
     */
    private boolean hasSameSignature(String fileName) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(fileName, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null
                || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(),
                    PackageManager.GET_SIGNATURES);
            return installed.signatures != null && installed.signatures.length > 0
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void deleteExistFile() {
        String str = "/" + EXTERNAL_DIR + "/" + "Smarttt.apk";
        String fileName = Environment.getExternalStorageDirectory() + str;
        File f = new File(fileName);
        if (f.exists() && f.isFile()) {
            f.delete();
        }
    }
    
    /**
     * The handler is bound to the thread that constructs the service, which is the main thread.
     * Both dialog creation and handleDownload therefore run there when posted.
     */
    Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SHOW_CONFIRM_DLG:
                    showConfirmDlg();
                    break;
                case MSG_HANDLE_DOWNLOAD:
                    if (!isDownload) {
                        handleDownload();
                        isConfirm = false;
                    }
                    break;
            }
        }
    };

    private void showConfirmDlg() {
        String message = getString(R.string.download_dialog_msg);
        // The change list is split on the full-width semicolon, and each item goes on its own
        // line. For example, "A；B" appends the heading and then "\nA\nB".
        if (mMsg != null && mMsg.length() > 0) {
            String[] list = mMsg.split("；");
            message += "新版本有以下改进：";
            for (String item : list) {
                message += "\n" + item;
            }
        }
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.download_dialog_title).setMessage(message)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                             public void onClick(DialogInterface dialog, int whichButton) {
                                 isAccept = true;
                             }
                         })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    isConfirm = false;
                                }
                            }).setCancelable(false).create();
        // The system-alert window type lets a service show a dialog without an activity.
        // setCancelable(false) leaves the two buttons as the only way out, so the worker loop
        // waits until one of them is tapped.
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialog.show();
    }
}
