/*
 * Lets a user look up an employee number over HTTP, verify a password against the same endpoint,
 * and on success save the id, name, password and an HQ toggle both to the "DATA" SharedPreferences
 * and to the application-wide GlobalVariable. Each HTTP request runs on a new worker Thread.
 * Results reach the main thread through View.post, runOnUiThread and mHandler, whose numeric
 * message codes pick the text of a notice dialog. onCreate builds urlstr through initParameter
 * before any request can start, and it assigns the views before doReadDb fills them from
 * preferences. A separate WebSocket client is created when the websocket button is pressed; it
 * sends the text-box contents and appends every received message to a text view.
 */
package com.calvonor.ht.ht3;

import android.content.DialogInterface;
import android.content.SharedPreferences;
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

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Setting extends AppCompatActivity implements View.OnClickListener {

    /**
     * View references assigned in onCreate; worker threads change them only through post or
     * runOnUiThread.
     */
    EditText TextEMP_NO,TextPASS_WORD;
    TextView tNAME;
    ToggleButton TB;

    ProgressBar PBar;
    /**
     * Holds the request thread started most recently; each worker sets it back to null when its
     * run method ends.
     */
    Thread thread = null;

    private SharedPreferences settings;
    /**
     * Employee id as last loaded from preferences or last saved by doWriteHandle; the Home button
     * compares the field against it to decide whether to warn.
     */
    String old_USER_ID;
    /**
     * Copies of GlobalVariable values. doReadDb first pushes the preference values into
     * GlobalVariable, and onCreate then reads them back from it, so both sources agree at that
     * point.
     */
    String Ip_Address;
    String HQIp_Address;
    String USER_ID;
    String USER_NAME;


    /**
     * Base request URL ending in "?", so each request appends its query parameters directly.
     */
    String urlstr;
    /**
     * TYPE value sent for an employee lookup; GetHttp_Data parses the reply as employee rows only
     * when it receives this value.
     */
    final int fromEmploy = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Runs before doReadDb reloads the IP address from preferences, so urlstr uses the address
        // GlobalVariable held when the activity opened.
        initParameter();

        Button B1 = (Button) findViewById(R.id.buttonEnter_SET);
        B1.setOnClickListener(this);
        Button B2=(Button)findViewById(R.id.buttonCLR_SET);
        B2.setOnClickListener(this);
        Button B3=(Button)findViewById(R.id.buttonEMP_NO_SET);
        B3.setOnClickListener(this);

        Button B4=(Button)findViewById(R.id.buttonWebsocket);
        B4.setOnClickListener(this);
        // Starts disabled; the client's onOpen callback enables it once a connection is open.
        B4.setEnabled(false);

        Button B5=(Button)findViewById(R.id.buttonHome_SET);
        B5.setOnClickListener(this);

        tNAME=(TextView) findViewById(R.id.textView_NAME_SET);
        TextEMP_NO=(EditText)findViewById(R.id.editTextEMP_NO_SET);
        TextPASS_WORD=(EditText)findViewById(R.id.editText_PASS_SET);
        TB=(ToggleButton)findViewById(R.id.toggleButton_HQ_SET);
        // Must come after the view lookups above, because doReadDb writes into TextEMP_NO, tNAME
        // and TB.
        doReadDb();
        GlobalVariable GV=((GlobalVariable)getApplicationContext());
        Ip_Address=GV.getIp_Address();
        HQIp_Address=GV.getHQIp_Address();
        USER_ID=GV.getUSER_ID();
        USER_NAME= GV.getUSER_NAME();

        TextView TV= (TextView)findViewById(R.id.textViewMessages);
        TV.setText("");

        TextEMP_NO.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The Done key on the employee field starts the same lookup as the lookup button.
                // Returning false leaves the event unconsumed, so the keyboard's default Done
                // handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    GetHttp_Data(fromEmploy,TextEMP_NO.getText().toString().trim());
                }
                return false;
            }
        });

        TextPASS_WORD.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId== EditorInfo.IME_ACTION_DONE) {
                    // The boolean result is not used here; the outcome of the check arrives later
                    // as a handler dialog or through doWriteHandle.
                    PASS_90(TextEMP_NO.getText().toString(),TextPASS_WORD.getText().toString());
                }
                return false;
            }
        });

        PBar=(ProgressBar)findViewById(R.id.progressBar_SET);
        // Hidden until a request starts; workers set it to 40 while they wait and hide it again
        // afterwards.
        PBar.setMax(100);
        PBar.setProgress(0);
        PBar.setVisibility(View.GONE);


    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        switch (id){
            case R.id.buttonEnter_SET:
                PASS_90(TextEMP_NO.getText().toString(),TextPASS_WORD.getText().toString());
                break;
            case R.id.buttonCLR_SET:
                TextEMP_NO.setText("");
                tNAME.setText("");
                TextPASS_WORD.setText("");
                break;
            case R.id.buttonEMP_NO_SET:
                Log.w("GOOGLE","GetHttp_Data-SET");
                GetHttp_Data(fromEmploy,TextEMP_NO.getText().toString().trim());
                break;
            case R.id.buttonHome_SET:
                // A changed id that was never saved queues the code 98 warning before the activity
                // finishes. Example: "001" was loaded, "002" was typed and no password check
                // succeeded, so the warning is sent.
                if (!TextEMP_NO.getText().toString().equals(old_USER_ID)){
                    Message msg = new Message();
                    msg.what = 98;
                    mHandler.sendMessage(msg);
                }
                finish();
                break;
            case R.id.buttonWebsocket:
                Log.w("GOOGLE","Websocket");
                // isClose starts true, and onClose and onError set it back, so a press after a
                // disconnect builds a fresh client.
                if (isClose){
                    mWebSocketClient=null;
                    connectWebSocket();
                }

                // connect() returns before the handshake completes. onOpen also sends the box text
                // once the connection is open.
                if (mWebSocketClient!=null){
                    EditText E_WebSocket=(EditText)findViewById(R.id.editTextWebsocket);
                    String MessString = E_WebSocket.getText().toString();
                    Log.i("Websocket", "send:" +MessString );
                    mWebSocketClient.send(MessString);
                }
                break;
            default:break;
        }
    }

    /**
     * Builds a client whose callbacks run on the library's own thread, so every UI change inside
     * them is posted to the main thread. The button is enabled by two posted runnables, one
     * through runOnUiThread and one through the button's post.
     */
    private void connectWebSocket() {
        URI uri;
       final EditText E_WebSocket=(EditText)findViewById(R.id.editTextWebsocket);
        try {
            uri=new URI("ws://echo.websocket.org/");
            Log.w("GOOGLE","ws://echo.websocket.org/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            Log.w("GOOGLE","WebsocketErr= " + e.toString());
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened:");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Button B4=(Button)findViewById(R.id.buttonWebsocket);
                        B4.setEnabled(true);
                    }
                });

                final Button B4=(Button)findViewById(R.id.buttonWebsocket);
                B4.post(new Runnable() {
                    @Override
                    public void run() {
                        B4.setEnabled(true);
                    }
                });

                // Sends whatever the box holds at the moment the handshake finishes, then marks
                // the connection as open.
                String MessString = E_WebSocket.getText().toString();
                Log.i("Websocket", "Opened:" + MessString);
                mWebSocketClient.send(MessString);
                isClose=false;
            }

            @Override
            public void onMessage(String s) {
                final String message = s;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv=(TextView)findViewById(R.id.textViewMessages);
                        // Each message is appended on a new line after the existing log text.
                        tv.setText(tv.getText()+"\n"+message);
                    }
                });
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "Closed " + s);
                // onClose and onError both mark the client as closed, so the next websocket button
                // press reconnects.
                isClose=true;
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());
                isClose=true;
            }
        };
        mWebSocketClient.connect();
        Log.w("GOOGLE","connect");
    }

    /**
     * Takes a View parameter, so it has the shape of a click handler. Posting to the edit box runs
     * the read, send and clear on the main thread. mWebSocketClient must be non-null by then.
     */
    public void sendMessage(View view) {
        Log.w("GOOGLE","sendMessage");
        final EditText E_WebSocket=(EditText)findViewById(R.id.editTextWebsocket);
        E_WebSocket.post(new Runnable() {
            @Override
            public void run() {
                String MessString = E_WebSocket.getText().toString();
                mWebSocketClient.send(MessString);
                E_WebSocket.setText("");
            }
        });
    }


    /**
     * Set to true by the worker only after the server accepts the password.
     */
    public boolean pass01=false;
    /**
     * The check only starts a thread here, so the value returned is the false that GetHttp_ChkPASS
     * has just set. The real outcome is delivered later through mHandler or doWriteHandle.
     */
    private boolean PASS_90(String xUSER,String xPASS) {
        Log.e("GOOGLE","GetHttp_Data-LOGIN");
        GetHttp_ChkPASS(xUSER,xPASS);
        return pass01;
    }

    private void GetHttp_ChkPASS(final String xUSER,final String xPASS) {
        pass01=false;
        thread=new Thread(new Runnable() {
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
                    // The user and password are URL-encoded; the log line below masks the
                    // password.
                    URL url=new URL(urlstr+"TYPE=PASS_90&U1="+URLEncoder.encode(xUSER,"UTF-8")+"&P1="+URLEncoder.encode(xPASS,"UTF-8"));
                    Log.e("GOOGLE",urlstr+"TYPE=PASS_90&U1="+xUSER+"&P1=***");

                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    InputStream is = connection.getInputStream();
                    // The \A delimiter makes Scanner return the whole stream as one token. An
                    // empty body throws, and the catch below turns that into the code 0 dialog.
                    String value = new Scanner(is).useDelimiter("\\A").next();

                    Log.e("GOOGLE",value);

                    // Parsing happens before the RET: test, so a body that is not a JSON array
                    // throws and ends in code 0 even if it contains RET:.
                    final JSONArray jsonArray = new JSONArray(value);

                    // indexOf greater than 0 requires "RET:" somewhere after the first character.
                    // Example: a body of [{"R":"RET:1"}] finds it at index 7, so code 1 is sent.
                    if (value.indexOf("RET:")>0){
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
                        // Only a one-row reply is handled. With zero or several rows nothing is
                        // posted, and the bar stays visible at 40.
                        if (jsonArray.length()==1) {
                            JSONObject jsonObj = (JSONObject) jsonArray.get(0);
                            Log.e("GOOGLE","PASS = "+jsonObj.getString("PASS"));
                            // A PASS value of "-1" counts as a rejected password and sends code
                            // 98.
                            if (jsonObj.getString("PASS").equals("-1")){
                                PBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PBar.setVisibility(View.GONE);
                                    }
                                });

                                Message msg = new Message();
                                msg.what = 98;
                                mHandler.sendMessage(msg);
                                pass01=false;
                            } else {
                                PBar.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        PBar.setVisibility(View.GONE);
                                    }
                                });
                                pass01=true;
                                // GlobalVariable first receives the name from the server and the
                                // id and password as typed. doWriteHandle then overwrites all
                                // three with the current field texts.
                                USER_NAME=jsonObj.getString("NAMEX");
                                GlobalVariable GV=((GlobalVariable)getApplicationContext());
                                GV.setUSER_NAME(USER_NAME);
                                GV.setUSER_ID(xUSER);
                                GV.setPASS_WORD(xPASS);

                                // The check runs on this worker thread: the save, which reads
                                // the views and shows the success dialog, runs on the main one.
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        doWriteHandle();
                                    }
                                });
                            }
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
                    Log.e("Test", String.valueOf(e.getMessage()));
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
                // Cleared on every path, success or exception, once the request is finished.
                thread=null;
            }
        });
        thread.start();
    }



    /**
     * Runs a typed lookup on a worker thread. Only the employee type is interpreted: a single row
     * fills the fields directly, and any other row count opens a chooser dialog.
     */
    private void GetHttp_Data(final int xType,final String ID) {
        thread=new Thread(new Runnable() {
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

                    // Only ID needs encoding; xType is an int and is written as plain digits.
                    URL url=new URL(urlstr+"TYPE="+String.valueOf(xType)+"&ID="+ URLEncoder.encode(ID,"UTF-8"));
                    Log.w("GOOGLE",urlstr+"TYPE="+String.valueOf(xType)+"&ID="+ ID);
                    HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                    InputStream is = connection.getInputStream();
                    String value = new Scanner(is).useDelimiter("\\A").next();

                    // The bar is hidden as soon as the body has been read, before parsing, so
                    // parse errors reach the catch with the bar already gone.
                    PBar.post(new Runnable() {
                        @Override
                        public void run() {
                            PBar.setVisibility(View.GONE);
                        }
                    });

                    Log.w("GOOGLE",value);
                    final JSONArray jsonArray = new JSONArray(value);

                    if (value.indexOf("RET:")>0){
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } else {
                        Log.w("GOOGLE",jsonArray.toString());
                        if (xType==fromEmploy) {
                            if (jsonArray.length()==1)  {
                                JSONObject jsonObj = (JSONObject) jsonArray.get(0);
                                Log.w("GOOGLE", jsonObj.getString("NAME"));

                                final  String EmpNo=jsonObj.getString("EMP_NO");
                                final  String Names=jsonObj.getString("NAME");
                                // Posted through the field because this code runs on the worker
                                // thread.
                                TextEMP_NO.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        TextEMP_NO.setText(EmpNo );
                                        tNAME.setText(Names);
                                    }
                                });
                            } else {
                                // Both an empty result and several matches take this branch; an
                                // empty array produces a dialog with no items.
                                ShowEMPLOYDialog(jsonArray);
                            }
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
                    Log.e("Test", String.valueOf(e.getMessage()));
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
                thread=null;
            }
        });
        thread.start();
    }

    /**
     * Builds the chooser on the main thread from the parsed rows. A JSONException in any row skips
     * the dialog and only prints the stack trace.
     */
    private void ShowEMPLOYDialog(final JSONArray jsonArray ) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
                try {
                    builder.setTitle("員工資料");

                    int RowCount=jsonArray.length();
                    final String Employs[]=new String[RowCount];
                    final String Names[] =new String[RowCount];
                    Log.w("GOOGLE","顯示員工資料");

                    for(int row=0; row <RowCount;row++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(row);
                        Names[row]= jsonObject.getString("NAME");

                        // Each label starts with the employee number, followed by the name, so the
                        // parallel Names array keeps the bare name for the same index.
                        Employs[row]=jsonObject.getString("EMP_NO") +" 姓名:"+jsonObject.getString("NAME");
                    }
                    builder.setItems(Employs, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Takes the first three characters of the label as the employee
                            // number. Example: a label starting "012" yields "012", while a
                            // four-character number "1234" yields "123". The appended name suffix
                            // keeps the label longer than three characters.
                            TextEMP_NO.setText(Employs[which].substring(0,3));
                            tNAME.setText(Names[which]);
                        }

                    });
                    // Closes the chooser without changing the fields.
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    AlertDialog dialog= builder.create();
                    dialog.show();

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds the query base from the IP address in GlobalVariable; later changes to that address
     * do not update urlstr.
     */
    private void initParameter(){
        GlobalVariable gv=((GlobalVariable)Setting.this.getApplicationContext());

        Ip_Address=gv.getIp_Address();
        urlstr="http://" + Ip_Address + "/SJHT/app/QURX_Handle.php?";
    }


    /**
     * Must run on the main thread because it reads the views. It saves the current field texts
     * rather than the values sent for the check, then reports code 99 and records the id so the
     * Home button stops warning.
     */
    private void doWriteHandle(){
        String swt="0";
        if (TB.isChecked()){
            swt="1";
        }
        settings=getSharedPreferences("DATA", MODE_PRIVATE);
        // commit writes synchronously and returns a success flag, which is ignored here.
        settings.edit()
                .putString("USE_HQ",swt)
                .putString("USER_ID",TextEMP_NO.getText().toString())
                .putString("USER_NA",tNAME.getText().toString())
                .putString("PASS_WORD",TextPASS_WORD.getText().toString())
                .commit();

        GlobalVariable gv=((GlobalVariable)Setting.this.getApplicationContext());
        gv.setUSER_ID(TextEMP_NO.getText().toString());
        gv.setPASS_WORD(TextPASS_WORD.getText().toString());
        gv.setUSER_NAME(tNAME.getText().toString());

        Message msg = new Message();
        msg.what = 99;
        mHandler.sendMessage(msg);

        old_USER_ID=TextEMP_NO.getText().toString();
    }

    private void doReadDb() {
        settings=getSharedPreferences("DATA", MODE_PRIVATE);
        // Only "0" unchecks the toggle. A missing key (default "") or any other value leaves it
        // checked.
        String swt=settings.getString("USE_HQ", "");
        old_USER_ID=settings.getString("USER_ID", "");
        TextEMP_NO.setText(old_USER_ID);
        tNAME.setText(settings.getString("USER_NA", ""));
        if (swt.equals("0")){
            TB.setChecked(false);
        } else {
            TB.setChecked(true);
        }
        // The IP keys are read here, but this activity never writes them; the values loaded here
        // replace what GlobalVariable held.
        Ip_Address=settings.getString("IP_Address", "");
        HQIp_Address=settings.getString("HQIP_Address", "");
        USER_ID=settings.getString("USER_ID", "");
        USER_NAME=settings.getString("USER_NA", "");
        GlobalVariable gv=((GlobalVariable)Setting.this.getApplicationContext());
        gv.setUSER_ID(USER_ID);
        gv.setUSER_NAME(USER_NAME);
        gv.setIp_Address(Ip_Address);
        gv.setHQIp_Address(HQIp_Address);
    }

    /**
     * Created while the activity is being constructed on the main thread, so messages are handled
     * on the main looper and the dialog can be shown directly. A code not listed below shows the
     * dialog with an empty message.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            String Messages="";
            switch (msg.what) {
                case 0:
                    Log.w("GOOGLE","網路不通");
                    Messages="網路不通!或是輸入錯誤!找不到相關資料!!!";
                    break;
                case 1:
                    Log.w("GOOGLE","找不到相關資料錯誤");
                    Messages="輸入錯誤!找不到相關資料!!!";
                    break;
                case 99:
                    Log.w("GOOGLE","資料已存入,作業成功!");
                    Messages="資料已存入,作業成功!!!";
                    break;
                case 98:
                    Log.w("GOOGLE","更改使用者ID,密碼錯誤!<作業失敗>");
                    Messages="提醒:更改使用者ID,密碼錯誤!<作業失敗>";
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(Setting.this);
            builder.setTitle("訊息通知").setMessage(Messages);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

            AlertDialog dialog= builder.create();
            dialog.show();
        }
    };


    /**
     * Written from the client callback thread and read on the main thread; connectWebSocket
     * replaces it each time it runs.
     */
    private WebSocketClient mWebSocketClient;
    boolean isClose=true;
}
