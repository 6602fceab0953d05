/*
 * Fetches the name of an update package from a server and lets the user download it and open it
 * for installation. onCreate starts a worker thread that asks the server for a JSON array. When
 * that array holds exactly one entry, its DL_NA value becomes the file name, the static urlstr is
 * built from it, and initRequest prepares a DownloadManager request. The download button queues
 * that request and keeps its id in downloadId. The receiver from initData matches the completion
 * broadcast against that id before handing the saved file to promptInstall, and worker failures
 * reach the user as a dialog through mHandler.
 */
package com.calvonor.ht.ht3;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Only the home button is registered with this activity as its listener; the download button gets
 * a separate listener in initView.
 */
public class DownLoad extends AppCompatActivity implements View.OnClickListener {
    private ImageView ImgDownload;
    private Button startDownload,showImage;
    /**
     * Id returned by enqueue; it stays 0 until the first click, and the receiver filters its query
     * by it, so only the latest queued download is checked.
     */
    long downloadId;
    DownloadManager manager ;
    /**
     * Completion receiver; set to null after it is unregistered so that onResume can tell it must
     * build and register a new one.
     */
    BroadcastReceiver receiver;
    /**
     * Stays null until the worker gets exactly one entry from the server; the download button
     * ignores clicks while it is null.
     */
    DownloadManager.Request request;

    /**
     * Full download address; it is static and written on the worker thread, so GetURL_DL_File_Name
     * refers to it as DownLoad.urlstr to get past its own local variable of the same name.
     */
    static String urlstr="";
    /**
     * Host, port and path prefix; the file name from the server is appended after a slash to form
     * urlstr.
     */
    static String SJEN_Ip_Address="www.vendor.example:8080/VENDOR/App/UPDATE_PG";
    static String Down_Filename="";

    ProgressBar PBar;
    String Ip_Address,USER_ID,USER_NAME,HQIp_Address;
    String urlstr2,urlstr3;
    Thread thread = null;
    // This function handles any messages the execution MIGHT send back
    private Handler mHandler = new Handler(){
        // Runs on the main thread for messages the worker sends: it hides the progress bar, then
        // shows a dialog whose text depends on what (0 for a network or lookup failure, 1 for a
        // barcode error); any other code shows the dialog with an empty message.
        public void handleMessage(Message msg) {
            PBar.setProgress(0);
            PBar.setVisibility(View.GONE);
            String Messages="";
            switch (msg.what) {
                case 0:
                    Log.e("GOOGLE", "網路不通");
                    Messages="網路不通!或是輸入錯誤!找不到相關資料!!!";
                    break;
                case 1:
                    Log.e("GOOGLE", "輸入條碼錯誤");
                    Messages="輸入條碼錯誤!找不到相關資料!!!";
                    break;

            }
            AlertDialog.Builder builder =new AlertDialog.Builder(DownLoad.this);
            builder.setTitle("訊息通知").setMessage(Messages);
            // The OK listener does nothing, so pressing it only closes the dialog.
            builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            AlertDialog dialog =builder.create();
            dialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_down_load);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The bar starts hidden at 0 of 100; the worker shows it at 40 while the server is being
        // asked.
        PBar=(ProgressBar) findViewById(R.id.progressBar_DN);
        PBar.setMax(100);
        PBar.setProgress(0);
        PBar.setVisibility(View.GONE);
        //由後端取得帶下載的URL與檔名
        GetURL_DL_File_Name();


        // The worker started just above runs alongside these calls, so the receiver and the button
        // listener get set up whether or not the server has replied yet.
        initData();
        initView();

        //返回按鈕
        Button B4=(Button) findViewById(R.id.buttonHome_DN);
        B4.setOnClickListener(this);
    }

    /**
     * Only the home button reaches here; the download case is empty because that button's clicks
     * go to the listener set in initView.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnStratDownload:
                break;
            case R.id.buttonHome_DN:
                //返回
                finish();
                break;
        }
    }

    private void initParameter() {


    }

    private void initData() {
        // Also called again from onResume, so the manager is fetched and a fresh receiver is built
        // and registered whenever the previous one was dropped.
        manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // On completion, looks up the row for downloadId; only a successful status leads
                // to the install prompt, while any completion resets the button text.
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadId);
                    Cursor c = manager.query(query);
                    if (c.moveToFirst()) {
                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c
                                .getInt(columnIndex)) {

                            //下載完成開始安裝檔
                            String uriString = c
                                    .getString(c
                                            .getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));

                            Toast.makeText(DownLoad.this, "下載成功!"+uriString, Toast.LENGTH_SHORT).show();
                            // COLUMN_LOCAL_FILENAME is a plain path, so the file scheme is
                            // prepended to form a Uri that the installer can be asked to open.
                            promptInstall(Uri.parse("file://" + uriString));
                            Toast.makeText(DownLoad.this, "程式下載完成!!!", Toast.LENGTH_LONG).show();
                        }
                    }
                    // The cursor is closed whether or not a row was found.
                    c.close();
                    Button b2=(Button) findViewById(R.id.btnStratDownload);
                    b2.setText("下載新版");

                } else {
                    Toast.makeText(DownLoad.this, "下載失敗!"+urlstr, Toast.LENGTH_SHORT).show();
                }
            }
        };
        registerReceiver(receiver, new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE));

    }///end-initdata

    // Built once the worker has the file name: a request needs the whole address.
    private void initRequest() {
        // Reads the static urlstr, so this must run after the worker has assigned it.
        request = new DownloadManager.Request(
                Uri.parse(urlstr));
        request.setDescription("下載成功後,執行它!");
        request.setMimeType("application/vnd.android.package-archive");
        // The file is saved in the public Downloads directory under the name the server returned.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, // 设置保存路径
                Down_Filename);

        // Restricted to Wi-Fi, so on mobile data the download waits in the queue until Wi-Fi is
        // available.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

        // The notification shows progress and remains after the download completes.
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.allowScanningByMediaScanner();

        request.setVisibleInDownloadsUi(true);
    }

    private void initView() {
        startDownload = (Button) findViewById(R.id.btnStratDownload);
        startDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The request exists once the worker has the file name; until then there is
                // nothing to queue.
                if (request == null) {
                    return;
                }
                // The button is disabled while the download runs; the receiver sets its text again
                // when the download finishes.
                Button b2=(Button) findViewById(R.id.btnStratDownload);
                b2.setText("下載中...");
                b2.setEnabled(false);
                b2.setClickable(false);
                Toast.makeText(DownLoad.this, "程式下載中,請稍候...", Toast.LENGTH_LONG).show();
                // 將下載請求存入隊列, 返回long downloadId
                downloadId = manager.enqueue(request);
                Toast.makeText(DownLoad.this, "程式下載中,請稍候...", Toast.LENGTH_LONG).show();
                Toast.makeText(DownLoad.this, "程式下載中,請稍候...", Toast.LENGTH_LONG).show();
            }
        });
    }


    /**
     * Asks the system to open the file as an Android package; any exception, such as no activity
     * being able to handle the intent, is printed and otherwise ignored.
     */
    private void promptInstall(Uri filepath) {
        try {
            Intent updateIntent = new Intent(Intent.ACTION_VIEW);
            updateIntent.setDataAndType(filepath,
                    "application/vnd.android.package-archive");
            updateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(updateIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }//end-promptInstall

    @Override
    protected void onPause() {
        // Unregister the BroadcastReceiver when the activity pauses
        if (receiver != null) {
            try {
                // Throws IllegalArgumentException if the receiver is not registered; that is
                // printed only in debug builds, and the receiver then stays set.
                unregisterReceiver(receiver);
                receiver = null;
            } catch (IllegalArgumentException e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        super.onPause();
    }//end-onPause

    @Override
    protected void onResume() {
        super.onResume();
        // onPause dropped the receiver: a download that ends after the return is still handled.
        if (receiver == null) {
            initData();
        }
    }

    @Override
    protected void onDestroy() {
        // Same pattern as onPause; after a pause the receiver is already null here unless onResume
        // has registered a new one.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
                receiver = null;
            } catch (IllegalArgumentException e) {
                if (BuildConfig.DEBUG) {
                    e.printStackTrace();
                }
            }
        }
        super.onDestroy();
    }//end-onDestroy

    /**
     * Starts one network thread per call; the thread field is cleared inside run, so it holds the
     * thread only until that thread begins.
     */
    private void GetURL_DL_File_Name() {
        //由後端取得下載檔名
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    // UI changes are posted to the bar so that they run on the main thread.
                    PBar.post(new Runnable()
                    {
                        public void run() {
                            PBar.setVisibility(View.VISIBLE);
                            PBar.setProgress(40);
                        }
                    });

                    thread = null;
                    //取得檔案下載網址與檔名
                    String urlstr = "http://www.vendor.example:8080/VENDOR/App/Admin/view/GET_UPDATE.php?ProductID=先勁雲端盤點";
                    Log.e("GOOGLE", urlstr);
                    URL url = new URL(urlstr);

                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                    InputStream is = connection.getInputStream();
                    // The \\A delimiter makes next() return the whole response as one token; an
                    // empty body makes it throw, and control lands in the catch below.
                    String value = new Scanner(is).useDelimiter("\\A").next();

                    JSONArray jsonArray = new JSONArray(value);

                    // 有一筆資料時組出下載網址
                    if (jsonArray.length() == 1) {
                        String DL_NA=((JSONObject) jsonArray.get(0)).getString("DL_NA");
                        Down_Filename=DL_NA;
                        // For example, a DL_NA of app.apk gives the scheme, then SJEN_Ip_Address,
                        // a slash and app.apk. Any other entry count leaves request null, so the
                        // button does nothing.
                        DownLoad.urlstr="http://" +SJEN_Ip_Address +"/" +Down_Filename;
                        // initRequest runs here on the worker thread, while the button listener
                        // reads the request on the main thread.
                        initRequest();
                        Log.e("GOOGLE", DownLoad.urlstr);
                    }
                    PBar.post(new Runnable()
                    {
                        public void run() {
                            //終止ProgressBar
                            PBar.setProgress(0);
                            PBar.setVisibility(View.GONE);

                        }
                    });


                } catch (Exception e) {
                    // Any failure, from connecting through JSON parsing to a missing DL_NA key,
                    // sends code 0, so mHandler hides the bar and shows the network error dialog.
                    Log.e("Test", String.valueOf(e.getMessage()));
                    // 使用Handle發送錯誤碼
                    Message msg = new Message();
                    msg.what =0;
                    mHandler.sendMessage(msg);
                    thread = null;
                }
            }
        });
        thread.start();
    }
}
