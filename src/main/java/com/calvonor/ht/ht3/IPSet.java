/*
 * Lets the user edit two server addresses, store them, and check whether each host answers. On
 * start, the values saved in the "DATA" preferences are loaded into the two fields and copied to
 * the application's GlobalVariable, and saving writes the fields back to both places. Each test
 * button starts a background thread that requests a test page on the typed host, and a reply that
 * parses as a JSON array counts as success. Results reach the screen in two ways: through
 * mHandler, which shows a dialog and hides the progress bar, and through posts to a message
 * TextView.
 */
package com.calvonor.ht.ht3;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONArray;

public class IPSet extends AppCompatActivity implements View.OnClickListener {

    private SharedPreferences settings;
    private EditText IP;
    private EditText HQIP;

    /**
     * Returned unchanged with RESULT_CANCELED when the home button closes the activity; no extras
     * are put in it here.
     */
    public Intent intent=new Intent();

    TextView ipAddressView;
    TextView hqIpAddressView;



    /**
     * Shown when a test starts, and hidden by mHandler whenever any message arrives, including the
     * save confirmation.
     */
    ProgressBar PBar;

    //執行續
    Thread thread;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ipset);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Both fields must be found before doReadDb runs, because it writes the stored values into
        // them.
        IP =(EditText) this.findViewById(R.id.editIP);
        HQIP =(EditText) this.findViewById(R.id.editHQIP);
        //初始化  讀取註冊檔
        doReadDb();
        // These look up the same views as IP and HQIP, so a test uses whatever is typed at that
        // moment, even if it has not been saved.
        ipAddressView = (TextView) this.findViewById(R.id.editIP);
        hqIpAddressView = (TextView) this.findViewById(R.id.editHQIP);

        Button B1=(Button)findViewById(R.id.buttonEnterIPSet);
        B1.setOnClickListener(this);
        Button B2=(Button)findViewById(R.id.buttonHome_IPSet);
        B2.setOnClickListener(this);
        Button BT1=(Button)findViewById(R.id.buttonTestIP);
        BT1.setOnClickListener(this);
        Button BT2=(Button)findViewById(R.id.buttonTestHQIP);
        BT2.setOnClickListener(this);

        // Starts hidden; after this only its visibility is changed.
        PBar = (ProgressBar) this.findViewById(R.id.progressBar4);
        PBar.setMax(100);
        PBar.setProgress(0);
        PBar.setVisibility(View.GONE);


    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        switch (id) {
            case R.id.buttonTestIP:
                testIP(); //測試連線
                break;
            case R.id.buttonTestHQIP:
                testHQIP();  //測試連線
                break;
            case R.id.buttonEnterIPSet:
                // The preferences are committed synchronously before the message is queued. The
                // handler runs after onClick returns, so the confirmation dialog appears only once
                // the values are stored.
                doWriteHandle();
                //訊息對話窗
                Message newMessage = new Message();
                newMessage.what = 2;
                mHandler.sendMessage(newMessage);
                break;
            case R.id.buttonHome_IPSet:
                // Closes the screen without saving; any edits still in the fields are dropped.
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            default:
                break;
        }
    }

    /* JSON測試 Handler */
    private Handler mHandler = new Handler() {

        private int visible;

        // what is 0 from a failed test, 1 from a successful test and 2 from a save. Any other
        // value leaves Messages empty, but a dialog is still shown.
        public void handleMessage(Message msg) {

            String Messages="";
            switch (msg.what) {
                case 0:
                    Log.w("GOOGLE", "\u7db2\u8def\u4e0d\u901a");
                    Messages="\u7db2\u8def\u4e0d\u901a!\u6216\u662f\u8f38\u5165\u932f\u8aa4!\u627e\u4e0d\u5230\u76f8\u95dc\u8cc7\u6599!!!";
                    break;
                case 1:
                    Log.w("GOOGLE", "\u7db2\u8def\u66a2\u901a");
                    Messages="\u7db2\u8def\u66a2\u901a!";
                    break;
                case 2:
                    Log.w("GOOGLE", "\u5b58\u5165\u8cc7\u6599");
                    Messages="\u8cc7\u6599\u5df2\u5b58\u5165!";
                    break;
                default:
                    break;
            }
            /* Alter Dialog 彈出視窗 */
            AlertDialog.Builder builder = new AlertDialog.Builder(IPSet.this);
            builder.setTitle("\u8a0a\u606f\u901a\u77e5").setMessage(Messages);
            builder.setPositiveButton("OK",new DialogInterface.OnClickListener(){
                //點了OK後要處理的內容寫在這裡，沒有要的話就空著！
                public void onClick(DialogInterface dialog1, int id1){
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();

            // Runs for every message, so a save also hides a bar left visible by a test still
            // running.
            PBar.setVisibility(View.GONE);



        }
    };

    /* JSON測試 */
    private void testIP() {

        // Kept final so the worker thread can post UI changes through it, because the views may
        // only be changed on the main thread.
        final TextView T12=(TextView)findViewById(R.id.textMessageIP);
        T12.setText("");
        PBar.setVisibility(View.VISIBLE);

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String line="";
                // The URL is rebuilt from the field's current text on every test, in this thread's
                // own urlstr, so a test of the other address running at once cannot change it.
                String urlstr="http://"+ipAddressView.getText().toString()+"/SJHT/app/TEST_IP.php?";
                try {
                    URL url =new URL(urlstr+"BA00=00030");
                    Log.w("GOOGLE", urlstr+"BA00=00030");
                    // Any exception ends in the catch below and is reported as a failure,
                    // including a host string that makes a bad URL or an error status that makes
                    // getInputStream throw.
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream is = connection.getInputStream();
                    // The "\\A" delimiter makes the scanner return the whole body as one token. An
                    // empty body makes next() throw, which counts as a failure. The JSONArray
                    // parse that follows checks the format, so a reply that is not an array also
                    // fails.
                    line = new Scanner(is).useDelimiter("\\A").next();
                    Log.w("GOOGLE", line);
                    //收到的line是[][][]型態(JSON Array的型態)-->一定要在肯定資料型態為JSON才可以用
                    JSONArray json = new JSONArray(line);

                    //換ui,要改變顯示事
                    T12.post(new Runnable() {
                        public void run() {
                            T12.setText("\u8a0a\u606f\u5340:\u7db2\u8def\u66a2\u901a!");
                        }
                    });
                    /* 傳遞 mHandler 訊息 */
                    Message newMessage = new Message();
                    newMessage.what = 1;
                    mHandler.sendMessage(newMessage);

                    // Clears the shared field once this test is done; testHQIP assigns and clears
                    // the same field.
                    thread = null;
                }
                catch (Exception e) {
                    // String.valueOf turns a null exception message into the text "null" before it
                    // is logged.
                    Log.e("Test", String.valueOf(e.getMessage()));
                    /* 傳遞 mHandler 訊息 */
                    Message newMessage = new Message();
                    newMessage.what = 0;
                    mHandler.sendMessage(newMessage);
                    thread = null;

                    //換ui,要改變顯示事
                    T12.post(new Runnable() {
                        public void run() {
                            T12.setText("\u8a0a\u606f\u5340:\u7db2\u8def\u4e0d\u901a!\u6216\u662f\u8f38\u5165\u932f\u8aa4!\u627e\u4e0d\u5230\u76f8\u95dc\u8cc7\u6599");
                        }
                    });

                }
            }
        });
        thread.start();

    }

    /* JSON測試 */
    private void testHQIP() {

        // Follows the same steps as testIP but reads hqIpAddressView, and it logs the parsed array
        // before reporting success.
        final TextView T21=(TextView)findViewById(R.id.textMessageIP);
        T21.setText("");
        PBar.setVisibility(View.VISIBLE);

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String line="";
                String urlstr="http://"+hqIpAddressView.getText().toString()+"/SJHT/app/TEST_IP.php?";
                try {
                    URL url =new URL(urlstr+"BA00=00030");
                    Log.w("GOOGLE", urlstr+"BA00=00030");
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream is = connection.getInputStream();
                    line = new Scanner(is).useDelimiter("\\A").next();
                    Log.w("GOOGLE", line);
                    //收到的line是[][][]型態(JSON Array的型態)-->一定要在肯定資料型態為JSON才可以用
                    JSONArray json = new JSONArray(line);
                    // Logs the array serialized again from the parsed JSON, which shows what was
                    // actually parsed.
                    Log.w("GOOGLE", json.toString());

                    /* 傳遞 mHandler 訊息 */
                    Message newMessage = new Message();
                    newMessage.what = 1;
                    mHandler.sendMessage(newMessage);

                    thread = null;

                    //換ui,要改變顯示事
                    T21.post(new Runnable() {
                        public void run() {
                            T21.setText("\u8a0a\u606f\u5340:\u7db2\u8def\u66a2\u901a!");
                        }
                    });

                }
                catch (Exception e) {
                    Log.e("Test", String.valueOf(e.getMessage()));
                    /* 傳遞 mHandler 訊息 */
                    Message newMessage = new Message();
                    newMessage.what = 0;
                    mHandler.sendMessage(newMessage);
                    thread = null;

                    //換ui,要改變顯示事
                    T21.post(new Runnable() {
                        public void run() {
                            T21.setText("\u8a0a\u606f\u5340:\u7db2\u8def\u4e0d\u901a!\u6216\u662f\u8f38\u5165\u932f\u8aa4!\u627e\u4e0d\u5230\u76f8\u95dc\u8cc7\u6599");
                        }
                    });
                }
            }
        });
        thread.start();

    }

    /**
     * Stores both fields under the keys that doReadDb reads. It then updates GlobalVariable so the
     * in-memory copy matches what was saved.
     */
    private void doWriteHandle(){
        // 指定作用Preferences檔名為DATA
        settings = getSharedPreferences("DATA", MODE_PRIVATE);
        settings.edit()
                //設定字串資料
                .putString("IP_Address",IP.getText().toString())
                .putString("HQIP_Address",HQIP.getText().toString())
                //確定add資料
                .commit();

        //Save
        GlobalVariable GV=(GlobalVariable)getApplicationContext();
        GV.setIp_Address(IP.getText().toString());
        GV.setHQIp_Address(HQIP.getText().toString());

    }

    /**
     * A key that was never saved gives an empty string, so both fields can start blank.
     * GlobalVariable receives the same values, so it matches the preferences from the moment the
     * screen is created.
     */
    private void doReadDb(){
        // 指定作用Preferences檔名為DATA
        settings = getSharedPreferences("DATA", MODE_PRIVATE);

        // 編輯資料內容
        IP.setText(settings.getString("IP_Address",""));
        HQIP.setText(settings.getString("HQIP_Address",""));


        //Save
        GlobalVariable GV=(GlobalVariable)getApplicationContext();
        GV.setIp_Address(IP.getText().toString());
        GV.setHQIp_Address(HQIP.getText().toString());

    }

    /**
     * Writes both addresses as labelled text to a file in an SJHT folder on external storage.
     */
    private  void WriteSD()
    {
        String status= Environment.getExternalStorageState();
        // Only the MEDIA_REMOVED state skips the write. In any other state the write is attempted,
        // and an IOException is caught and printed.
        if (!status.equals(Environment.MEDIA_REMOVED))
        {
            try
            {
                File SDCardpath=Environment.getExternalStorageDirectory();

                File DataPath=new File(SDCardpath.getAbsolutePath()+"/SJHT");
                // mkdirs also creates any missing parent folders; if it fails, the FileWriter
                // below throws an IOException that the catch handles.
                if(!DataPath.exists()) DataPath.mkdirs();
                // Without the append flag, FileWriter replaces any existing config.txt instead of
                // adding to it.
                FileWriter myFile =
                        new FileWriter(
                                SDCardpath.getAbsolutePath()+
                                        "/SJHT/config.txt");

                myFile.write("IP_Address:"+ IP.getText().toString());
                myFile.write("HQIP_Address:"+ HQIP.getText().toString());

                // Closing flushes the buffered text to the file. If a write above throws, this
                // line is skipped.
                myFile.close();

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

}
