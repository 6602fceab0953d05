/*
 * Loads a list of line items for the TRN_NO passed in by the caller and lets the user set the
 * checked quantity of one line, of all lines, or send the SWT request. onCreate reads TRN_NO,
 * I_FLAT and the server address, then starts the first fetch through GetHttp_Data. GetHttp_Data
 * runs each HTTP GET on a new background thread and picks the URL by operation code. It sends the
 * reply either to the list code (ShowListView, UpQty2ListView) or to mHandler, which shows a
 * message dialog on the UI thread. The fetched array is kept in the static _JsonArray and edited
 * in place, while the static SEQ and the qty fields carry the chosen row and its quantities from
 * the dialogs into the request URL.
 */
package com.calvonor.ht.ht3;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the three buttons itself through onClick, while the list rows and dialogs use anonymous
 * listeners.
 */
public class ACT2 extends AppCompatActivity  implements View.OnClickListener {
    /**
     * Holds the most recent worker started by GetHttp_Data; each call replaces it with a new
     * Thread.
     */
    Thread thread;
    Intent intent = new Intent();
    /**
     * Operation codes passed to GetHttp_Data; each one picks both the request URL and how the
     * reply is handled.
     */
    final int First_OP = 0;
    final int All_Act_OP = 1;
    final int SWT_OP = 2;
    final int PART_OP = 3;
    String TRN_NO,I_FLAT;
    String urlstr;
    String urlstr2,Ip_Address,HQIp_Address;
    ListView listDetl;
    ProgressBar PBar;
    /**
     * Set only by a successful First_OP reply; the All_Act_OP and PART_OP paths and the quantity
     * dialog read and change it in place. If it is still null, UpQty2ListView throws, and inside
     * the worker that shows message 0.
     */
    static JSONArray _JsonArray = null;
    ArrayList<HashMap<String, String>> arraylist;
    /**
     * SEQ of the row the user last picked; it becomes the SEQ parameter of the PART_OP URL and
     * selects which row UpQty2ListView updates.
     */
    static String SEQ ="";
    private Handler mHandler;
    /**
     * qty is the row's ordered QUANTITY and qty1 the checked amount; PART_OP sends qty1 - qty as
     * QTY2 and shows it as the difference. qty2 is not read here.
     */
    double qty = 0, qty1 = 0 ,qty2 = 0;
    protected void onCreate(Bundle savedInstanceState) {

        // Built on the main thread, so handleMessage runs there and may show dialogs while the
        // worker threads post codes to it. Code 0 is a network or parse failure, 1 is no data or
        // bad input, and 2 is a finished SWT_OP.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                String Messages= "";
                switch (msg.what) {
                    case 0:
                        Log.w("GOOGLE", "網路不通");
                        Messages = "網路不通!或是輸入錯誤!找不到相關資料!!!";
                        break;
                    case 1:
                        Log.w("GOOGLE", "找不到相關資料錯誤");
                        Messages = "輸入錯誤!找不到相關資料!!!";
                        break;
                    case 2:
                        Log.w("GOOGLE", "刪除作業成功");
                        Messages = "刪除作業成功!!!";
                        break;
                }
                // One dialog with a no-op OK button is built for each message; any code other than
                // 0 to 2 shows an empty message.
                AlertDialog.Builder builder = new AlertDialog.Builder(ACT2.this);
                builder.setTitle("訊息通知").setMessage(Messages);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        };


        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_act2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The bar starts at 40 of 100 and visible, and the worker raises it to 90 before each
        // request and hides it when the request ends.
        PBar = (ProgressBar)findViewById(R.id.progressBar_ACT2);
        PBar.setMax(100);
        PBar.setProgress(40);
        PBar.setVisibility(View. VISIBLE);

        listDetl = (ListView) findViewById(R.id.ListViewD_ACT2);

        Button buttonHome = (Button) findViewById(R.id.buttonHome_ACT2);
        buttonHome.setOnClickListener(this);
        Button buttonAll = (Button) findViewById(R.id.buttonALL_ACT2);
        buttonAll.setOnClickListener(this);
        Button buttonEnter = (Button) findViewById(R.id.buttonEnter_ACT2);
        buttonEnter.setOnClickListener(this);
        // The launching intent must carry extras with TRN_NO and I_FLAT; without them getExtras
        // gives null and onCreate fails here.
        Bundle bundle = this.getIntent().getExtras();
        TRN_NO=bundle.getString("TRN_NO");
        I_FLAT=bundle.getString("I_FLAT");

        // The application context is cast to GlobalVariable, so the app's manifest must name that
        // class as its Application.
        GlobalVariable GV = (GlobalVariable) getApplicationContext();
        Ip_Address = GV.getIp_Address();
        HQIp_Address= GV.getHQIp_Address();

        // initParameter must run before GetHttp_Data because the request URLs are built from
        // urlstr and urlstr2.
        initParameter();
        GetHttp_Data(First_OP);

    }
    /**
     * First_OP reads from QURX_Handle.php, and all other operations call DbExec_Handle.php on the
     * same host.
     */
    private void initParameter(){
        urlstr = "http://"+Ip_Address+"/SJHT/app/QURX_Handle.php?";
        urlstr2 = "http://"+Ip_Address+"/SJHT/app/DbExec_Handle.php?";
    }
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonHome_ACT2:
                // Returns RESULT_CANCELED with an empty intent, so the caller gets no data back.
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            case R.id.buttonEnter_ACT2:
                 SWT_Handle();
                break;
            case R.id.buttonALL_ACT2:
                 ALL_ACT_Handle();
                break;
        }
    }
    private void ALL_ACT_Handle(){
        GetHttp_Data(All_Act_OP);
    }
    private void SWT_Handle() {
        GetHttp_Data(SWT_OP);

    }
    /**
     * Each call starts a new thread, so several requests can run at once when buttons are tapped
     * quickly; they share the bar and the qty and SEQ fields.
     */
    private void GetHttp_Data(final int iOperation) {
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    thread = null;
                    String requestUrl = "";
                    // TYPE is I_FLAT with a suffix added: for I_FLAT "A", All_Act_OP sends
                    // TYPE=AALL, SWT_OP TYPE=ASWT and PART_OP TYPE=APART.
                    switch (iOperation) {
                        case First_OP:
                            requestUrl = urlstr + "TYPE=" + I_FLAT + "&PUR_DATE1=&PUR_DATE2=&SWT=&TRN_NO=" + TRN_NO;
                            break;
                        case All_Act_OP:
                            requestUrl = urlstr2 + "TYPE=" + I_FLAT + "ALL&TRN_NO=" + TRN_NO;
                            break;
                        case SWT_OP:
                            requestUrl = urlstr2 + "TYPE=" + I_FLAT + "SWT&TRN_NO=" + TRN_NO;
                            break;
                        case PART_OP:
                            // With QUANTITY 10 and an entered 8, qty=10 and qty1=8, so the URL
                            // ends in QTY1=8.0&QTY2=-2.0, since String.valueOf on a double always
                            // adds a decimal part.
                            requestUrl = urlstr2 + "TYPE=" + I_FLAT +
                                    "PART" +
                                    "&TRN_NO=" + TRN_NO + "&SEQ=" + SEQ +
                                    "&QTY1=" + String.valueOf(qty1)+
                                    "&QTY2=" + String.valueOf(qty1-qty);
                            break;
                    }
                    // Views may only be changed on the UI thread, so bar updates from this worker
                    // go through post.
                    PBar.post(new Runnable() {
                        @Override
                        public void run() {
                            PBar.setVisibility(View. VISIBLE);
                            PBar.setProgress(90);
                        }
                    });

                    URL url = new URL(requestUrl);
                    Log.w("GOOGLE", requestUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream is = connection.getInputStream();
                    // The \A delimiter makes the Scanner return the whole body as one token; an
                    // empty body makes next() throw, which ends in message 0.
                    String value = new Scanner(is).useDelimiter("\\A").next();
                    Log.w("GOOGLE", value);

                    // a reply containing "RET:" means the server found no matching data
                    if (value.indexOf("RET:") > 0) {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } else {
                        // Only First_OP parses the reply; the other operations ignore the body and
                        // update the cached array locally or show a notice.
                        switch (iOperation) {
                            // Sets every row's checked quantity to its ordered quantity and its
                            // difference to 0 without reading the server's reply.
                            case All_Act_OP:
                                UpQty2ListView(All_Act_OP);
                                break;
                            case First_OP:
                                // A body that is not a JSON array throws here and the catch below
                                // shows message 0.
                                JSONArray jsonArray = new JSONArray(value);
                                Log.w("GOOGLE", "顯示至:ListView");

                                _JsonArray = jsonArray;
                                ShowListView(jsonArray);
                                break;
                            case PART_OP:
                                Log.w("GOOGLE", "部份驗量輸入:PART_OP");
                                UpQty2ListView(PART_OP);
                                break;
                            // Shows the success notice only; the list is neither reloaded nor
                            // changed.
                            case SWT_OP:
                                Message msg = new Message();
                                msg.what = 2;
                                mHandler.sendMessage(msg);
                                break;
                        }
                    }

                } catch (Exception e) {
                    // Any failure in the request or reply handling, including a
                    // NullPointerException from a missing _JsonArray, is shown to the user as
                    // message 0.
                    Log.e("Test", String.valueOf(e.getMessage()));
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
                // Runs after both success and failure, so the bar is hidden at the end of every
                // request.
                PBar.post(new Runnable() {
                    @Override
                    public void run() {
                        PBar.setVisibility(View. GONE);
                    }
                });
            }
        });
        thread.start();

    }
    /**
     * Callers run on worker threads, so all list work is posted to the UI thread.
     */
    private void ShowListView(final JSONArray jsonArray) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // The adapter is cleared first, so a JSONException for a missing key leaves
                    // the list empty rather than half built.
                    listDetl.setAdapter(null);
                    try {
                        int RowCount = jsonArray.length();
                        String title = "", text = "";
                        arraylist = new ArrayList<HashMap<String, String>>();
                        // Each row is titled from SEQ, NAME, QUANTITY, QUANTITY1 and AVG_COST, the
                        // field the code uses for the difference; the list keeps the array's
                        // order, so a click position is also the array index.
                        for (int i = 0; i < RowCount; i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            title = jsonObject.getString("SEQ") + " "+
                                    jsonObject.getString("NAME") + " ,數量:" +
                                    jsonObject.getString("QUANTITY") + " ,驗量:" +
                                    jsonObject.getString("QUANTITY1") + " ,差異:" +
                                    jsonObject.getString("AVG_COST");
                            text = "商編:" + jsonObject.getString("ITEM_NO");

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("title", title);
                            map.put("text", text);
                            arraylist.add(map);
                        }
                        Log.w("GOOGLE", "顯示listDetl");
                        ListAdapter adapter = new SimpleAdapter(ACT2.this, arraylist, R.layout.content_listtext,
                                new String[]{"title", "text"},
                                new int[]{R.id.textqry_t1, R.id.textqry_t2}
                        );
                        listDetl.setAdapter(adapter);
                        // The listener keeps a reference to this jsonArray, which is the same
                        // object as _JsonArray on every call here, so edits made in place show up
                        // on later clicks.
                        listDetl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                                try {
                                    JSONObject jsonObj = (JSONObject) jsonArray.get(position);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(ACT2.this);
                                    builder.setTitle("訊息通知").setMessage("驗收:"+jsonObj.getString("SEQ")+ " [" + jsonObj.getString("NAME") + "]"+
                                            "\r\n數量:"+ jsonObj.getString("QUANTITY")+ "\r\n請選擇[全驗]/[改量]?");
                                    // Set when the dialog opens, before either choice, so PART_OP
                                    // and UpQty2ListView act on this row.
                                    SEQ = jsonObj.getString("SEQ");

                                    // Shows the quantity dialog and at once sets a new adapter
                                    // over the current arraylist. The changed values appear only
                                    // after the PART_OP reply calls UpQty2ListView.
                                    builder.setPositiveButton("改量", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                                PBar.setVisibility(View. GONE);
                                                thread = null;

                                                Log.w("GOOGLE", "改量作業");

                                                listDetl.setAdapter(null);
                                                UpQty2Dialog(jsonObj);
                                                ListAdapter adapter = new SimpleAdapter(ACT2.this, arraylist, R.layout.content_listtext,
                                                        new String[]{"title", "text"},
                                                        new int[]{R.id.textqry_t1, R.id.textqry_t2}
                                                );

                                                listDetl.setAdapter(adapter);
                                            }
                                    });
                                    builder.setNegativeButton("全驗", new DialogInterface.OnClickListener() {
                                        // Copied when the dialog is built so the confirm step uses
                                        // this row's values even if SEQ is changed by another
                                        // click in the meantime.
                                        final String SEQ1= jsonObj.getString("SEQ");
                                        final String QUANTITY= jsonObj.getString("QUANTITY");
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // A second confirmation is asked before any request is
                                            // sent; choosing No does nothing.
                                            AlertDialog.Builder builder1 = new AlertDialog.Builder(ACT2.this);
                                            builder1.setTitle("訊息通知").setMessage("再問一次,是否[全驗]?");

                                            builder1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // Only this line is checked in full: its checked
                                                    // quantity becomes its quantity.
                                                    SEQ = SEQ1;
                                                    // With QUANTITY "10", qty and qty1 both become 10.0,
                                                    // so the request sends QTY2=0.0 and the row shows a
                                                    // difference of 0.0.
                                                    qty = qty1 = Double.parseDouble(QUANTITY);
                                                    GetHttp_Data(PART_OP);
                                                }
                                            });
                                            builder1.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {

                                                }
                                            });
                                            AlertDialog dialog1 = builder1.create(); dialog1.show();
                                        }

                                    });

                                    AlertDialog dialog = builder.create(); dialog.show();


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
    }
    /**
     * Edits the cached array in place and then redraws it. All_Act_OP changes every row, while
     * PART_OP changes only rows whose SEQ equals the static SEQ, and duplicate SEQ values all get
     * the new quantities.
     */
    private void UpQty2ListView(int iOperation) {
        int RowCount = _JsonArray.length();
        JSONObject jsonObject = null;
        for (int i = 0; i < RowCount; i++) {
            try {
                jsonObject = (JSONObject) _JsonArray.get(i);
                switch(iOperation){
                    case All_Act_OP:
                        jsonObject.put("QUANTITY1", jsonObject.getString("QUANTITY"));
                        jsonObject.put("AVG_COST", "0");
                        break;
                    case PART_OP:
                        if(SEQ.equals(jsonObject.getString("SEQ"))){
                            jsonObject.put("QUANTITY1", String.valueOf(qty1));
                            jsonObject.put("AVG_COST", String.valueOf(qty1 - qty));
                        }
                        break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // ShowListView posts to the UI thread, so this method may be called from the worker.
        ShowListView(_JsonArray);

    }
    /**
     * Only builds and shows the dialog and returns at once. Its Yes handler then sends PART_OP and
     * updates the cached rows.
     */
    private void UpQty2Dialog(final JSONObject jsonObj){
        try {
            final EditText qtyInput = new EditText(this);
                // The box starts with the row's current checked quantity, and qty is set to the
                // ordered quantity so that qty1 - qty gives the difference.
                qtyInput.setText(jsonObj.getString("QUANTITY1"));
                // A QUANTITY that is not a number throws NumberFormatException here, which the
                // JSONException catch below does not handle.
                qty = Double.parseDouble(jsonObj.getString("QUANTITY"));



            AlertDialog.Builder builder = new AlertDialog.Builder(this);

                    builder.setTitle("驗收通知").setView(qtyInput).setMessage("驗收:" + jsonObj.getString("SEQ") + " [" + jsonObj.getString("NAME") + "]" +
                            "\r\n數量:" + jsonObj.getString("QUANTITY") + "\r\n請輸入[驗量] \r\n選擇[確定]/[放棄]?");

                    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                // Blank or non-numeric input shows message 1 and sends nothing.
                                qty1 = Double.parseDouble(qtyInput.getText().toString());
                            } catch (NumberFormatException e) {
                                Message msg = new Message();
                                msg.what = 1;
                                mHandler.sendMessage(msg);
                                return;
                            }
                            // Sends the request on its own thread, so the loop below runs without
                            // waiting for the reply.
                            GetHttp_Data(PART_OP);
                            JSONObject jsonObject = null;
                            // Updates every row with the same ITEM_NO as the chosen row, unlike
                            // UpQty2ListView, which matches on SEQ. arraylist is rebuilt but not
                            // given to an adapter here.
                            int RowCount = _JsonArray.length();
                            String title = "", text = "";
                            arraylist = new ArrayList<HashMap<String, String>>();
                            for (int i = 0; i < RowCount; i++) {
                                try {
                                    jsonObject = (JSONObject) _JsonArray.get(i);
                                    if (jsonObject.getString("ITEM_NO").equals(jsonObj.getString("ITEM_NO"))) {
                                        Log.w("GOOGLE", "顯示ITEM_NO= " + jsonObj.getString("ITEM_NO") + " > " + jsonObject.getString("ITEM_NO"));
                                        jsonObject.put("QUANTITY1", String.valueOf(qty1));
                                        jsonObject.put("AVG_COST", String.valueOf(qty1 - qty));
                                        Log.w("GOOGLE", "驗量:" + jsonObject.getString("QUANTITY1"));
                                        Log.w("GOOGLE", "差異:" + jsonObject.getString("AVG_COST"));
                                    }
                                    // If a key is missing, the catch keeps the title and text of
                                    // the previous row, so that row's text is added again.
                                    title = jsonObject.getString("SEQ") + " " +
                                            jsonObject.getString("NAME") + " ,數量:" +
                                            jsonObject.getString("QUANTITY") + " ,驗量:" +
                                            jsonObject.getString("QUANTITY1") + " ,差異:" +
                                            jsonObject.getString("AVG_COST");
                                    text = "商編:" + jsonObject.getString("ITEM_NO");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                HashMap<String, String> map = new HashMap<String, String>();
                                map.put("title", title);
                                map.put("text", text);
                                arraylist.add(map);
                            }

                        }
                    });
                    builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
}
