/*
 * Runs a document search on the server and lets the user choose one result. onCreate reads the
 * filters from the starting intent and the server address from GlobalVariable, shows a progress
 * bar and starts a worker thread. The worker builds a query URL with every filter URL-encoded,
 * reads the whole reply and parses it as a JSON array. On success ShowListView fills the list on
 * the UI thread; on failure a code goes to mHandler, which shows a dialog. Tapping a row returns
 * RESULT_OK with that row's TRN_NO and the I_FLAT it was queried with, while Home returns
 * RESULT_CANCELED.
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the documents that match the filters INV or ACT passed in, and returns the tapped one's
 * TRN_NO and I_FLAT.
 */
public class QRY_INV extends AppCompatActivity implements View.OnClickListener {
    /**
     * One result intent serves both the Home button and the row tap, and it carries extras only
     * after a row is chosen.
     */
    Intent intent = new Intent();
    /**
     * The filter values are kept as fields so that both the worker thread and the row click can
     * read them.
     */
    String I_FLAT, PUR_DATE1, PUR_DATE2, FACT_CODE, EMP_NO, SWT, TRN_NO, Ip_Address;
    String urlstr;
    Thread thread;
    ProgressBar PBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qry_inv);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button B1 = (Button) findViewById(R.id.buttonHome_QRY);
        B1.setOnClickListener(this);
        // INV sends no PUR_DATE2 and ACT no FACT_CODE: a missing filter goes out empty.
        Bundle bundle = getIntent().getExtras();
        I_FLAT = bundle.getString("I_FLAT", "");
        PUR_DATE1 = bundle.getString("PUR_DATE1", "");
        PUR_DATE2 = bundle.getString("PUR_DATE2", "");
        FACT_CODE = bundle.getString("FACT_CODE", "");
        EMP_NO = bundle.getString("EMP_NO", "");
        SWT = bundle.getString("SWT", "");
        TRN_NO = bundle.getString("TRN_NO", "");
        GlobalVariable GV = (GlobalVariable) getApplicationContext();
        Ip_Address = GV.getIp_Address();
        // Base of the query, ending in a question mark so that GetHttp_Data can append the
        // parameters. With an empty saved address the host part is empty.
        urlstr = "http://" + Ip_Address + "/SJHT/app/QURX_Handle.php?";
        PBar = (ProgressBar) findViewById(R.id.progressBar_QRY);
        PBar.setMax(100);
        // The bar sits at a fixed 40 of 100 while the request runs. It never advances and is only
        // hidden when the worker ends.
        PBar.setProgress(40);
        PBar.setVisibility(View.VISIBLE);
        GetHttp_Data();
    }

    private void GetHttp_Data() {
        thread = new Thread(new Runnable() {
            public void run() {
                try {
                    thread = null;
                    // Every parameter is sent even when empty, so for ACT the query starts TYPE=21
                    // and carries FACT_CODE= with no value. Encoding keeps spaces, ampersands and
                    // non-ASCII text from breaking the query string.
                    String Url1 = urlstr + "TYPE=" + encodeParam(I_FLAT) + "&PUR_DATE1=" + encodeParam(PUR_DATE1)
                            + "&PUR_DATE2=" + encodeParam(PUR_DATE2) + "&FACT_CODE=" + encodeParam(FACT_CODE)
                            + "&EMP_NO=" + encodeParam(EMP_NO) + "&SWT=" + encodeParam(SWT) + "&TRN_NO=" + encodeParam(TRN_NO);
                    Log.e("GOOGLE", Url1);
                    HttpURLConnection connection = (HttpURLConnection) new URL(Url1).openConnection();
                    InputStream is = connection.getInputStream();
                    // The \\A delimiter matches only the start of input, so next() returns the
                    // whole reply as one string. An empty reply makes next() throw, which lands in
                    // the catch as code 0.
                    String value = new Scanner(is).useDelimiter("\\A").next();
                    // Parsing runs before the RET: check, so a reply that is not a JSON array goes
                    // to the catch and shows the code-0 dialog.
                    JSONArray jsonArray = new JSONArray(value);
                    // A RET: marker at any position after the first character of a parsable reply
                    // is reported as code 1, nothing found.
                    if (value.indexOf("RET:") > 0) {
                        Message msg0 = new Message();
                        msg0.what = 1;
                        mHandler.sendMessage(msg0);
                    } else {
                        ShowListView(jsonArray);
                    }
                } catch (Exception e) {
                    Log.e("Test", String.valueOf(e.getMessage()));
                    Message msg0 = new Message();
                    msg0.what = 0;
                    mHandler.sendMessage(msg0);
                }
                // Hiding is posted to the bar so it runs on the UI thread. It runs after both
                // success and failure, since it sits outside the try.
                PBar.post(new Runnable() {
                    public void run() {
                        PBar.setVisibility(View.GONE);
                    }
                });
            }
        });
        thread.start();
    }

    /**
     * UTF-8 form encoding turns spaces into plus signs and other reserved or non-ASCII characters
     * into %XX bytes. The declared exception cannot occur for UTF-8, but it puts the caller's code
     * inside a try.
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(value, "UTF-8");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonHome_QRY:
                // Cancelling returns the shared intent with no extras.
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
        }
    }

    /**
     * Called from the worker thread, but all view work goes through runOnUiThread because views
     * may only be touched from the main thread.
     */
    private void ShowListView(final JSONArray jsonArray) {
        runOnUiThread(new Runnable() {
            public void run() {
                ListView listQry = (ListView) findViewById(R.id.ListViewQRY);
                try {
                    ArrayList<HashMap<String, String>> arraylist = new ArrayList<HashMap<String, String>>();
                    for (int row = 0; row < jsonArray.length(); row++) {
                        JSONObject jsonObject = (JSONObject) jsonArray.get(row);
                        HashMap<String, String> map = new HashMap<String, String>();
                        // getString throws when a key is missing, which drops the whole list into
                        // the catch below. FACT_CODE uses optString instead and becomes empty when
                        // absent.
                        map.put("title", jsonObject.getString("TRN_NO") + " 日期:" + jsonObject.getString("PUR_DATE"));
                        map.put("text", "客戶:" + jsonObject.optString("FACT_CODE") + " 員工:" + jsonObject.getString("EMP_NO")
                                + " 確認:" + jsonObject.getString("SWT"));
                        arraylist.add(map);
                    }
                    // SimpleAdapter copies the title and text keys, in that order, into the two
                    // text views of each row.
                    ListAdapter listAdapter = new SimpleAdapter(QRY_INV.this, arraylist, R.layout.content_listtext,
                            new String[]{"title", "text"}, new int[]{R.id.textqry_t1, R.id.textqry_t2});
                    listQry.setAdapter(listAdapter);
                    listQry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            try {
                                Bundle bundle = new Bundle();
                                // The position indexes the same array the rows were built from, so
                                // row n returns the nth document's TRN_NO.
                                bundle.putString("TRN_NO", ((JSONObject) jsonArray.get(position)).getString("TRN_NO"));
                                // I_FLAT goes back unchanged alongside the chosen number.
                                bundle.putString("I_FLAT", I_FLAT);
                                intent.putExtras(bundle);
                                setResult(RESULT_OK, intent);
                                finish();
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
     * Worker results on the main thread: 0 network or parse failure, 1 nothing found.
     */
    private Handler mHandler = new Handler() {
        // Builds one alert whatever the code, and an unknown code leaves the message empty. OK
        // only dismisses the alert, so the list stays empty until the user leaves with Home.
        public void handleMessage(Message msg) {
            String Messages = "";
            switch (msg.what) {
                case 0:
                    Log.e("GOOGLE", "網路不通");
                    Messages = "網路不通!或是輸入錯誤!找不到相關資料!!!";
                    break;
                case 1:
                    Log.e("GOOGLE", "找不到相關資料錯誤");
                    Messages = "輸入錯誤!找不到相關資料!!!";
                    break;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(QRY_INV.this);
            builder.setTitle("訊息通知").setMessage(Messages);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };
}
