/*
 * Provides a login screen that checks an employee number and password against a server and can
 * look up employees by number. onCreate builds the base query URL from the IP held in
 * GlobalVariable, then loads the saved user ID, name and server addresses from the "DATA"
 * preferences into the views and GlobalVariable. Both requests run on their own worker threads,
 * read the whole reply as a JSON array, and reach the screen by posting to views or by sending a
 * message code to mHandler, which shows it in an alert. When a check succeeds and the activity was
 * opened with "Init" set to "HT", the user is stored in GlobalVariable and returned in a RESULT_OK
 * intent, and the activity finishes.
 */
package com.calvonor.ht.ht3;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LOGIN extends AppCompatActivity implements View.OnClickListener  {
    /**
     * Sent as the TYPE query value by the employee lookup and matched in its switch; being a final
     * int initialised with a constant lets it serve as a case label.
     */
    final int fromEmploy = 3;
    String HQIp_Address ;
    /**
     * Holds the most recently started worker; each worker sets it back to null when it ends, and a
     * new request overwrites it.
     */
    Thread thread = null;
    ToggleButton TB ;
    ProgressBar PBar ;
    String Ip_Address ;
    EditText TextEMP_NO ;
    EditText TextPASS_WORD ;
    TextView tNAME ;
    String USER_ID ;
    String USER_NAME;
    String PASS_WORD;
    String urlstr  ;
    private SharedPreferences settings ;
    /**
     * Filled from the "Init" extra; only the value "HT" makes a successful login return a result
     * and close the screen.
     */
    String xSource ="";
    // App Indexing API client
    private GoogleApiClient client;
    /**
     * Written by the login worker thread; PASS_90 reads it right after starting that thread, so
     * its return value is whatever the flag holds at that moment.
     */
    public boolean pass01 = false;
    /**
     * Reused as the result intent passed to setResult on a successful "HT" login.
     */
    public Intent intent = new Intent();
    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle bundle = this.getIntent().getExtras();
        // The "Init" extra decides what a successful password check does later (see the switch in
        // GetHttp_ChkPASS).
        xSource    = bundle.getString("Init");  //全域變數初始化
        // Runs before doReadDb, so urlstr uses the IP that GlobalVariable already held, not the
        // one doReadDb loads from preferences below.
        initParameter();
        Button B1 = (Button) findViewById(R.id.buttonEnter_LOGIN);
        B1.setOnClickListener(this);//加入B1監聽器
        Button B2 = (Button) findViewById(R.id.buttonCLR_LOGIN);
        B2.setOnClickListener(this);//加入B2監聽器
        Button B3 = (Button) findViewById(R.id.buttonEMP_NO_LOGIN);
        B3.setOnClickListener(this);//加入B3監聽器
        Button B4 = (Button) findViewById(R.id.buttonHome_LOGIN);
        B4.setOnClickListener(this);//加入B4監聽器
        tNAME  = (TextView) findViewById(R.id.textView_NAME_LOGIN);

        TextEMP_NO = (EditText) findViewById(R.id.editTextEMP_NO_LOGIN) ;
        TextPASS_WORD = (EditText) findViewById(R.id.editText_PASS_LOGIN);
        // Pressing Done on the password keyboard saves the fields and starts the check, just as
        // the Enter button does; returning false leaves the event unconsumed so the default IME
        // handling still runs.
        TextPASS_WORD.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override                       //ACTION_DONE: returned when the Done button is pressed
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //實作收合鍵盤事件
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    doWriteHandle();
                    // Passes the raw text here, while the Enter button passes trimmed text.
                    PASS_90(TextEMP_NO.getText().toString(),TextPASS_WORD.getText().toString()); }
                return false;
            }
        });
        // Must come after TextEMP_NO and tNAME are bound, because it writes saved values into
        // them.
        doReadDb();
        PBar = (ProgressBar) findViewById(R.id.progressBar_LOGIN);
        PBar.setMax(100);
        //把 PBar的值設為0.
        PBar.setProgress(0);
        // The bar stays hidden until a worker thread shows it at 40 percent.
        PBar.setVisibility(View.GONE);

        // Built here and connected in onStart, disconnected in onStop.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();


    }

    /**
     * Starts the asynchronous check and returns at once; the outcome arrives later through
     * mHandler or the result intent.
     */
    private boolean PASS_90(String xUSER,String xPASS) {
        Log.e("GOOGLE","GetHttp_Data-LOGIN");
        GetHttp_ChkPASS(xUSER,xPASS);
        return pass01;
    }

    /**
     * Resets pass01, then on a worker thread requests TYPE=PASS_90 with U1 and P1 and acts on the
     * reply: a "RET:" marker sends code 1, a single row whose PASS is "-1" sends code 98, any
     * other single row counts as a successful login, and any exception sends code 0.
     */
    private void GetHttp_ChkPASS(String xUSER,String xPASS) {
        // Do an asynchronous HTTP Request
        pass01 = false;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                   PBar.post(new Runnable() {
                        @Override
                       public void run() {
                            PBar.setVisibility(View.VISIBLE);
                            PBar.setProgress(40);
                        }
                    });
                    // Both values are URL-encoded as UTF-8, so for example a user "A B" is sent as
                    // U1=A+B; urlstr already ends in "?", so the parameters follow it directly.
                    URL url = new URL(urlstr + "TYPE=PASS_90&U1=" + URLEncoder.encode(xUSER, "UTF-8") + "&P1=" + URLEncoder.encode(xPASS, "UTF-8"));
                    // The log line leaves out the password parameter.
                    Log.e("GOOGLE", urlstr + "TYPE=PASS_90&U1=" + xUSER);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream is = connection.getInputStream();
                    // The "\\A" delimiter matches only the start of input, so next() returns the
                    // whole body as one token; an empty body throws and ends in the code 0 alert.
                    String value = new Scanner(is).useDelimiter("\\A").next();
                    Log.e("GOOGLE",value);
                    // Parsing comes before the marker test, so any reply that is not a JSON array
                    // throws and produces code 0 even if it contains "RET:".
                    JSONArray jsonArray = new JSONArray(value);
                    // The test is greater than 0 rather than not -1; after a successful parse the
                    // body starts with "[", so the marker can never sit at index 0 anyway.
                    if (value.indexOf("RET:") > 0) {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                        PBar.post(new Runnable() {
                            @Override
                            public void run() {
                                PBar.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        // Only a reply of exactly one row is acted on; zero or several rows send
                        // no message.
                        if (jsonArray.length() == 1) {
                            JSONObject jsonObj = (JSONObject) jsonArray.get(0);
                            Log.e("GOOGLE", "PASS = " + jsonObj.getString("PASS"));
                            // A PASS value of "-1" marks a rejected user or password and triggers
                            // alert code 98.
                            if (jsonObj.getString("PASS").equals("-1")) {
                                PBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PBar.setVisibility(View.GONE);
                                    }
                                });
                                Message msg = new Message();
                                msg.what = 98;
                                mHandler.sendMessage(msg);
                                pass01 = false;
                            } else {
                                pass01 = true;
                                PASS_WORD = xPASS;
                                // Any source other than "HT" only sets pass01 and PASS_WORD and
                                // leaves the screen open.
                                switch (xSource) {
                                    case "HT": //選單進入
                                        USER_NAME = jsonObj.getString("NAMEX");
                                        GlobalVariable GV = ((GlobalVariable) getApplicationContext());
                                        GV.setUSER_NAME(USER_NAME);
                                        GV.setUSER_ID(xUSER);
                                        GV.setPASS_WORD(xPASS);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("USER_ID", xUSER);
                                        bundle.putString("USER_NAME", USER_NAME);
                                        bundle.putString("PASS_WORD", xPASS);
                                        // setResult must be called before finish so the caller
                                        // receives RESULT_OK together with USER_ID, USER_NAME and
                                        // PASS_WORD.
                                        intent.putExtras(bundle);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                        Log.e("GOOGLE", "關閉activity ");
                                        break;

                                    default:
                                        break;
                                }

                            }
                        }
                    }
                } catch (Exception e) {
                    // Network errors, bad JSON and missing keys all end here: the bar is reset and
                    // alert code 0 is shown.
                    PBar.post(new Runnable() {
                        @Override
                        public void run() {
                            PBar.setProgress(0);
                            PBar.setVisibility(View.GONE);
                        }
                    });
                    Log.e("Test", String.valueOf(e.getMessage()));
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);

                }
                // Cleared when the worker ends, whether it succeeded or failed.
                thread = null;
            }
        });
        thread.start();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Views are looked up again and their text trimmed before use.
        TextEMP_NO = (EditText) findViewById(R.id.editTextEMP_NO_LOGIN) ;
        TextPASS_WORD = (EditText) findViewById(R.id.editText_PASS_LOGIN);
        String EMP_NO  = TextEMP_NO.getText().toString().trim();
        String PASS_WORD  = TextPASS_WORD.getText().toString().trim();
        switch (id) {
            // Clear empties the ID and the shown name but leaves the password field untouched.
            case R.id.buttonCLR_LOGIN:
                TextEMP_NO.setText("");
                tNAME.setText("");
                break;
            case R.id.buttonEnter_LOGIN:
                // Saves the typed ID, name and password to preferences before the check, so they
                // are stored whatever the server answers.
                doWriteHandle();
                PASS_90(EMP_NO,PASS_WORD);
                break;
            case R.id.buttonEMP_NO_LOGIN:
                Log.e("GOOGLE", "GetHttp_Data-SET");
                // Looks up employees by the typed number; the reply fills the ID and name or opens
                // a chooser.
                GetHttp_EmployData(fromEmploy,TextEMP_NO.getText().toString().trim());
                break;
            case R.id.buttonHome_LOGIN:
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Requests TYPE=<xType>&ID=<id> on a worker thread and hides the bar as soon as the body is
     * read, before parsing; errors are reported the same way as in the login check.
     */
    private void GetHttp_EmployData(int xType,String ID) {
        // Do an asynchronous HTTP Request
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    PBar.post(new Runnable() {
                        @Override
                        public void run() {
                            PBar.setVisibility(View.VISIBLE);
                            PBar.setProgress(40);
                        }
                    });
                    URL url = new URL(urlstr+"TYPE="+String.valueOf(xType)+"&ID="+URLEncoder.encode(ID, "UTF-8"));
                    Log.e("GOOGLE",urlstr+"TYPE="+String.valueOf(xType)+"&ID="+ID);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    InputStream is = connection.getInputStream();
                    String value = new Scanner(is).useDelimiter("\\A").next();
                    PBar.post(new Runnable() {
                        @Override
                        public void run() {
                            PBar.setVisibility(View.GONE);
                        }
                    });
                    Log.e("GOOGLE",value);
                    JSONArray jsonArray = new JSONArray(value);
                    // This test matches "RET" without the colon used by the login check.
                    if (value.indexOf("RET")>0) {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    }
                    else {
                        Log.e("GOOGLE", jsonArray.toString()) ;

                        // Only the fromEmploy type is handled; any other xType parses the reply
                        // and does nothing more.
                        switch (xType) {
                            case fromEmploy:
                                // Exactly one row fills the ID and name straight away; any other
                                // count, including zero, goes to the chooser dialog.
                                if (jsonArray.length() == 1) {
                                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                                    Log.e("GOOGLE", jsonObject.getString("NAME"));
                                    final String  EmpNo =  jsonObject.getString("EMP_NO");
                                    final String Names = jsonObject.getString("NAME") ;
                                    // Views may only be changed on the UI thread, so the update is
                                    // posted through TextEMP_NO.
                                    TextEMP_NO.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            TextEMP_NO.setText(EmpNo);
                                            tNAME.setText(Names);

                                        }
                                    });

                                } else {
                                    ShowEMPLOYDialog(jsonArray);
                                }
                                break;
                        }

                    }
                } catch (Exception e) {
                    PBar.post(new Runnable() {
                        @Override
                        public void run() {
                            PBar.setProgress(0);
                            PBar.setVisibility(View.GONE);
                        }
                    });
                    Log.e("Test",String.valueOf(e.getMessage()));
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);

                }
                thread = null;
            }
        });
        thread.start();
    }



    /**
     * Called from a worker thread, so the dialog is built inside runOnUiThread; a JSONException
     * while reading rows only prints the stack trace and shows no dialog.
     */
    private void ShowEMPLOYDialog(final JSONArray jsonArray) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(LOGIN.this);
                try {
                    builder.setTitle("員工資料");
                    int RowCount = jsonArray.length() ;
                    final String[] Employs = new String[RowCount];
                    final String[] Names = new String[RowCount];
                    Log.e("GOOGLE", "顯示員工資料") ;
                    for (int row = 0; row < RowCount; row++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(row);
                        Names[row] = jsonObject.getString("NAME");
                        // Each entry reads "<EMP_NO> 姓名:<NAME>", while Names keeps the bare name
                        // at the same index for use when a row is picked.
                        Employs[row] = jsonObject.getString("EMP_NO")+" 姓名:"+jsonObject.getString("NAME");
                    }
                    builder.setItems(Employs, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Takes the first three characters of the chosen entry as the employee
                            // number; for the entry "E05 姓名:..." this gives "E05".
                            TextEMP_NO.setText(Employs[which].substring(0,3));
                            tNAME.setText(Names[which]);
                        }
                    });
                    // The OK button only dismisses the list.
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Builds the base query URL from GlobalVariable's IP; it ends in "?" so the request methods
     * can append parameters directly.
     */
    private void initParameter() {

        GlobalVariable GV = ((GlobalVariable) getApplicationContext());
        Ip_Address = GV.getIp_Address();
        urlstr = "http://" + Ip_Address + "/SJHT/app/QURX_Handle.php?";
    }

    /**
     * commit() writes the preferences synchronously, so the values are stored before the request
     * starts; GlobalVariable receives the ID and name here, and the password is not copied to it.
     */
    private void doWriteHandle() {
        settings = getSharedPreferences("DATA", MODE_PRIVATE);
        settings.edit()
                .putString("USER_ID", TextEMP_NO.getText().toString())
                .putString("USER_NA", tNAME.getText().toString())
                .putString("PASS_WORD",TextPASS_WORD.getText().toString().trim() )
                .commit();
        //以下是全域變數
        GlobalVariable GV = ((GlobalVariable) getApplicationContext());
        GV.setUSER_ID(TextEMP_NO.getText().toString());
        GV.setUSER_NAME(tNAME.getText().toString());

    }

    /**
     * On first run every key is missing and falls back to "", so the fields and GlobalVariable
     * start out empty.
     */
    private void doReadDb() {
        settings = getSharedPreferences("DATA", MODE_PRIVATE);
        TextEMP_NO.setText(settings.getString("USER_ID", ""));
        tNAME.setText(settings.getString("USER_NA", ""));
        Ip_Address =  settings.getString("IP_Address","");
        HQIp_Address =  settings.getString("HQIP_Address","");
        USER_ID = settings.getString("USER_ID", "");
        USER_NAME = settings.getString("USER_NA", "");

               //以下是全域變數
        GlobalVariable GV = ((GlobalVariable) getApplicationContext());
        GV.setUSER_ID(USER_ID);
        GV.setUSER_NAME(USER_NAME);
        GV.setIp_Address(Ip_Address);
        GV.setHQIp_Address(HQIp_Address);
    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * uses the main looper and can show dialogs for messages sent from the worker threads.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            String Messages = "";
            // The workers in this activity send codes 0, 1 and 98; any code not listed leaves
            // Messages empty, giving an alert with only a title.
            switch (msg.what) {
                case 0://網路不通
                    Log.e("GOOGLE", "網路不通");
                    Messages = "網路不通!或是輸入錯誤!找不到相關資料!!!";
                    break;
                case 197:
                    Log.e("GOOGLE", "");
                    Messages = "Message";
                    break;
                case 198:
                    Log.e("GOOGLE", "");
                    Messages = "傳回:員工編號!!!";
                    break;
                case 199:
                    Log.e("GOOGLE", "!");
                    Messages = "關閉activity!!!";
                    break;
                case 1://找不到對檔
                    Log.e("GOOGLE", "找不到相關資料錯誤");
                    Messages = "輸入錯誤!找不到相關資料!!!";
                    break;
                case 98:
                    Log.e("GOOGLE", "使用者與密碼錯誤");
                    Messages = "輸入錯誤!使用者與密碼錯誤!!!"; //顯示使用者與密碼錯誤
                    break;
                case 99://密碼已存入
                    Log.e("GOOGLE", "資料已存入,作業成功!");
                    Messages = "資料已存入,作業成功!!!"; //資料已存入,
                    break;

            }

            AlertDialog.Builder builder = new AlertDialog.Builder(LOGIN.this);
            builder.setTitle("訊息通知").setMessage(Messages);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {


                }
            });

            // 建立並顯示對話盒
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * Describes this screen as a completed view action for the App Indexing calls in onStart and
     * onStop.
     */
    public Action getIndexApiAction() {
        Thing object = new Thing.Builder()
                .setName("LOGIN Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The client is connected before the indexing start call uses it.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }

    @Override
    public void onStop() {
        super.onStop();

        // The indexing end call runs while the client is still connected, before disconnect.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());
        client.disconnect();
    }
}
