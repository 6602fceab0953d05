/*
 * Looks up a product by barcode or drug ID on the store server and opens a detail screen for it.
 * onCreate reads the server address and user from GlobalVariable, builds the two query URLs in
 * initParameter, and wires the buttons and the Done key of both inputs to chkBarCodeRepeat. That
 * method queries HT2X_Handle.php on a worker thread. Exactly one row goes straight to HT2_Handler,
 * which queries HT1X_Handle.php and opens HT2; any other row count opens FG2 for picking.
 * onActivityResult sends a pick back into HT2_Handler, and failures reach mHandler, which shows a
 * dialog.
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
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public class HT extends AppCompatActivity implements View.OnClickListener {

    public Intent intent =new Intent();
    String Ip_Address;
    String HQIp_Address;
    String USER_ID;
    String USER_NAME;
    ProgressBar PBar;
    /**
     * Set to each new worker just before start(); the workers and the FG button set it back to
     * null.
     */
    Thread thread =null;
    String urlstr="";
    String urlstr2="";
    /**
     * These are request codes that onActivityResult switches on. fromHT2 tags the detail screen,
     * and fromFG tags pickers whose result carries ITEM_NO and NAME.
     */
    final int fromHT2=0;
    final int fromFG=1;

    /**
     * The handler is created while the activity is built on the main thread, so messages sent from
     * worker threads are handled there. That is where views can be changed and dialogs shown. A
     * what of 0 means the request or parsing failed, and 1 means the detail reply contained
     * "RET:".
     */
    private Handler mHandler = new Handler() { // 建立Handler
        @Override
        public void handleMessage(Message msg) {
            PBar.setProgress(0);
            PBar.setVisibility(View.GONE);
            // Any other what value leaves the message empty, so the dialog shows only its title.
            String Messages="";
            switch (msg.what)
            {
                case 0:
                    Log.e("GOOGLE", "網路不通");
                    Messages="網路不通!或是輸入錯誤!找不到相關資料!!!";
                    break;
                case 1:
                    Log.e("GOOGLE", "輸入條碼錯誤");
                    Messages="輸入條碼錯誤!找不到相關資料!!!";
                    break;
            }
            AlertDialog.Builder builder0 = new AlertDialog.Builder(HT.this);
            builder0.setTitle("訊息通知")
                    .setMessage(Messages);
            // The OK button does nothing beyond the default dismissal.
            builder0.setPositiveButton("OK", new DialogInterface.OnClickListener(){
                public void onClick(DialogInterface dialog, int id){
                }
            });
            AlertDialog dialog0 = builder0.create();
            dialog0.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ht);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The cast only works because GlobalVariable is the app's Application class.
        GlobalVariable GV =(GlobalVariable)getApplicationContext();
        // Ip_Address must be set before this screen opens, since initParameter builds both query
        // URLs from it.
        Ip_Address=GV.getIp_Address();
        Log.e("getIp_Address",Ip_Address);
        HQIp_Address=GV.getHQIp_Address();
        USER_ID= GV.getUSER_ID();
        USER_NAME= GV.getUSER_NAME();
        Button B1 = (Button) findViewById(R.id.buttonEnter_HT);
        B1.setOnClickListener(this);
        Button B2 = (Button) findViewById(R.id.buttonFG);
        B2.setOnClickListener(this);
        Button B3 = (Button) findViewById(R.id.buttonCLR_HT);
        B3.setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        TextView TextBC = (TextView) findViewById(R.id.editBarCode);
        TextView T2 = (TextView)findViewById(R.id.textMessageHT);
        T2.setText("訊息區:請輸入國際條碼 或 商品編號" );
        TextView T3 = (TextView)findViewById(R.id.textViewEMP_NA_HT);

        T3.setText("盤點人: "+USER_ID+" . "+USER_NAME);
        Date date1 = new Date();
        // The timestamp is taken once when the screen is created and is not refreshed.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        String DT1=dateFormat.format(date1);
        TextView T4 = (TextView)findViewById(R.id.textViewDT1_HT);
        T4.setText("日期時間: "+DT1);
        // This must come after the address is read above, because the URLs are built only here and
        // never rebuilt.
        initParameter();
        PBar = (ProgressBar)findViewById(R.id.progressBar_HT);
        // The bar stays hidden until a lookup starts; the workers show it at 40 and hide it again
        // when done.
        PBar.setMax(100);    // Progress Dialog Max Value 設PBar物件Max值
        PBar.setProgress(0);
        PBar.setVisibility(View.GONE);
        TextBC.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                //取消鍵盤 歸位
                if ( actionId == EditorInfo.IME_ACTION_DONE )
                {
                    // Views are looked up again inside the listener. Returning false below leaves
                    // the event unconsumed, so the default Done action still runs.
                    TextView TextBC = (TextView) findViewById(R.id.editBarCode);
                    TextView TextDRUGID = (TextView) findViewById(R.id.editDRUGID);
                    TextView T2 = (TextView)findViewById(R.id.textMessageHT);
                    chkBarCodeRepeat(TextBC,TextDRUGID,T2);
                }
                return false;
            }
        });

        TextView TextDRUGID = (TextView) findViewById(R.id.editDRUGID);
        // Pressing Done on the drug ID field starts the same lookup as the barcode field.
        TextDRUGID.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction( TextView v, int actionId, KeyEvent event )
            {
                if ( actionId == EditorInfo.IME_ACTION_DONE )
                {
                    TextView TextBC = (TextView) findViewById(R.id.editBarCode);
                    TextView TextDRUGID = (TextView) findViewById(R.id.editDRUGID);
                    TextView T2 = (TextView)findViewById(R.id.textMessageHT);
                    chkBarCodeRepeat(TextBC,TextDRUGID,T2);
                }
                return false;
            }
        });

    }

    public void run() { }

    /**
     * Reads the search term from the barcode input. Depending on the drug ID checkbox, it sends
     * the term either as DRUGID or as both TRN_CODE and BARCODE, and leaves the other parameter
     * empty. For example, "4710 " with the box unchecked becomes TRN_CODE=4710&BARCODE=4710 with
     * DRUGID empty.
     */
    private void chkBarCodeRepeat(TextView TextBC,TextView TextDRUGID,final TextView T2) {

        String BarCode2 = "";
        String DrugID2 = "";
        CheckBox isDrugID = (CheckBox)findViewById(R.id.checkBoxＤrugID);
        if (isDrugID.isChecked()){ DrugID2 =TextBC.getText().toString().trim(); }
        else{ BarCode2 =TextBC.getText().toString().trim(); }
        // These final copies let the anonymous Runnable capture the values.
        final String DrugID=DrugID2;
        final String BarCode=BarCode2;
        thread  = new Thread(new Runnable() {
            public void run() {
                try {
                    // Progress updates are posted to the bar because views may only be changed on
                    // the main thread.
                    PBar.post(new Runnable() {
                        public void run() {
                            PBar.setVisibility(View.VISIBLE);
                            PBar.setProgress(40);
                        }
                    });
                    thread =null;
                    // URL-encoding in UTF-8 keeps spaces and non-ASCII text valid in the query;
                    // for example, "A B" becomes "A+B".
                    String BarCodeParam = URLEncoder.encode(BarCode, "UTF-8");
                    String DrugIDParam = URLEncoder.encode(DrugID, "UTF-8");
                    URL url =new URL(urlstr2+ "NAME=&TRN_CODE="+BarCodeParam+"&SN2=&LOCAL=&ITEM_NO=&BARCODE="+BarCodeParam+"&DRUGID="+DrugIDParam);

                    // This log line shows the raw, unencoded values.
                    Log.e("GOOGLE", urlstr2+ "&TRN_CODE="+BarCode+"&BARCODE="+BarCode+"&DRUGID="+DrugID);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream is = connection.getInputStream();

                    // The \A delimiter matches only at the start of input, so next() returns the
                    // whole response body as one token. An empty body makes next() throw, which
                    // ends up in the catch.
                    String value = new Scanner(is).useDelimiter("\\A").next();
                    Log.e("GOOGLE", value);
                    JSONArray jsonArray = new JSONArray(value);
                    int RowCount=jsonArray.length();
                    // A single match skips the picker and runs the detail query with its ITEM_NO.
                    // Zero or several rows open FG2 with the whole array.
                    if (RowCount==1){
                        JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                        String Item_No= jsonObject.getString("ITEM_NO");
                        Log.e("GOOGLE", "只有一筆就帶入"+Item_No);
                        TextView T21 = (TextView)findViewById(R.id.textMessageHT);
                        // This is called from this worker thread, and HT2_Handler starts its own
                        // thread for the second request.
                        HT2_Handler(Item_No,T21);
                    }else
                    {
                        Intent intent = new Intent();
                        intent.setClass(HT.this, FG2.class);
                        Bundle b = new Bundle();
                        b.putString("Init", "HT");
                        b.putString("jsonString", jsonArray.toString());
                        intent.putExtras(b);
                        Log.e("GOOGLE", "xType= HT");
                        // FG2 replies with ITEM_NO and NAME, which are handled under fromFG in
                        // onActivityResult.
                        startActivityForResult(intent, fromFG);
                    }

                    PBar.post(new Runnable() {
                        public void run() {
                            PBar.setProgress(0);
                            PBar.setVisibility(View.GONE);
                        }
                    });

                } catch (final Exception e) {
                    // Any failure lands here, such as a connection error, an HTTP error status, an
                    // empty body or JSON that won't parse. It hides the bar, writes the error text
                    // into the message area and sends what 0 so mHandler shows the dialog.
                    PBar.post(new Runnable() {
                        public void run() {
                            PBar.setProgress(0);
                            PBar.setVisibility(View.GONE);
                        }
                    });
                    Log.e("Test", String.valueOf(e.getMessage()));
                    T2.post(new Runnable() {
                        public void run() {
                            T2.setText("訊息區:1.輸入錯誤!找不到相關資料! 2.或是網路不通!");
                        }
                    });
                    Message msg0 = new Message();
                    msg0.what = 0;
                    mHandler.sendMessage(msg0);
                    thread = null;
                }
            }

        });
        thread.start();

    }
    /**
     * Queries HT1X_Handle.php by item number on a worker thread. Unless the reply contains "RET:",
     * it opens HT2 with the whole JSON array under "jsonString".
     */
    private void HT2_Handler(String Item_No,final TextView T2)
    {
        // The item number is trimmed, so an ITEM_NO coming back from a picker with stray spaces
        // still matches.
        final String BarCode=Item_No.trim();
        Log.e("GOOGLE", "商品編號"+BarCode);

        thread  = new Thread(new Runnable() {
            public void run() {
                try {
                    PBar.post(new Runnable() {
                        public void run() {
                            PBar.setVisibility(View.VISIBLE);
                            PBar.setProgress(40);
                        }
                    });
                    thread =null;
                    URL url =new URL(urlstr+ "BARCODE="+URLEncoder.encode(BarCode, "UTF-8"));
                    Log.e("GOOGLE", urlstr+ "BARCODE="+BarCode);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream is = connection.getInputStream();

                    String value = new Scanner(is).useDelimiter("\\A").next();
                    Log.e("HttpValue:", value);

                    JSONArray jsonArray = new JSONArray(value);
                    // An empty array throws here and is reported through the catch as what 0.
                    JSONObject object = (JSONObject) jsonArray.get(0);
                    thread =null;
                    // A reply that parsed as an array begins with '[' (after any whitespace), so
                    // "RET:" can't sit at index 0. Any occurrence therefore sends what 1, and
                    // mHandler hides the bar.
                    if (value.indexOf("RET:")>0 ){
                        Log.e("RET:", value);
                        Message msg0 = new Message();
                        msg0.what = 1;
                        mHandler.sendMessage(msg0);
                    }else {
                        Log.e("jsonArray", jsonArray.toString());
                        PBar.post(new Runnable() {
                            public void run() {
                                PBar.setProgress(0);
                                PBar.setVisibility(View.GONE);
                            }
                        });
                        thread =null;
                        Intent intent = new Intent();
                        intent.setClass(HT.this, HT2.class);
                        Bundle b = new Bundle();
                        b.putString("jsonString", jsonArray.toString());
                        intent.putExtras(b);
                        // HT2 replies under fromHT2; a RESULT_OK that carries data clears the
                        // inputs.
                        startActivityForResult(intent, fromHT2);
                    }

                } catch (final Exception e) {
                    PBar.post(new Runnable() {
                        public void run() {
                            PBar.setProgress(0);
                            PBar.setVisibility(View.GONE);
                        }
                    });
                    Log.e("Test", String.valueOf(e.getMessage()));
                    T2.post(new Runnable() {
                        public void run() {
                            T2.setText("訊息區:1.輸入錯誤!找不到相關資料! 2.或是網路不通!");
                        }
                    });
                    Message msg0 = new Message();
                    msg0.what = 0;
                    mHandler.sendMessage(msg0);
                    thread = null;
                }
            }

        });
        thread.start();

    }
    @Override
    public void onClick(View v) {

        // Views are looked up fresh on every click.
        TextView TextBC = (TextView)findViewById(R.id.editBarCode);
        TextView TextDRUGID = (TextView)findViewById(R.id.editDRUGID);
        TextView T2 = (TextView)findViewById(R.id.textMessageHT);
        switch (v.getId())
        {
            case R.id.buttonEnter_HT:
                chkBarCodeRepeat(TextBC,TextDRUGID,T2);
                break;
            case R.id.buttonFG:
                // FG is opened under the same request code as FG2, so both results go through the
                // fromFG branch.
                thread  = null;
                // The field intent is reused on each click, and putExtras overwrites the same
                // "Init" key each time.
                intent.setClass(HT.this, FG.class);
                Bundle b = new Bundle();
                b.putString("Init", "HT");
                intent.putExtras(b);
                startActivityForResult(intent, fromFG);
                break;
            case R.id.buttonCLR_HT:
                // Resets both inputs, the checkbox and the message area; the progress bar is left
                // as it is.
                TextBC.setText("");
                TextDRUGID.setText("");
                CheckBox BoxDRUGID = (CheckBox)findViewById(R.id.checkBoxＤrugID);
                BoxDRUGID.setChecked(false);
                T2.setText("訊息區:請輸入國際條碼 或 商品編號" );
                break;
        }
    }

    /**
     * Both URLs end in '?', so chkBarCodeRepeat and HT2_Handler append name=value pairs directly
     * after it.
     */
    private void initParameter() {
        // 組出查詢用的網址
        urlstr= "http://"+Ip_Address+"/SJHT/app/HT1X_Handle.php?";
        urlstr2= "http://"+Ip_Address+"/SJHT/app/HT2X_Handle.php?";
    }

    /**
     * Results with null data are ignored entirely, which is why FG2 returns an empty intent on
     * cancel. A fromHT2 RESULT_OK resets the screen. A fromFG RESULT_OK puts the picked item
     * number in the input, shows NAME in the message area and runs the detail query.
     */
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        String ITEM_NO="";
        String Namex="";

        if (data != null) {
            Log.e("GOOGLE", "onActivityResult 防止data=null ");
            TextView TextBC = (TextView)findViewById(R.id.editBarCode);
            TextView TextDRUGID = (TextView)findViewById(R.id.editDRUGID);
            TextView T2 = (TextView)findViewById(R.id.textMessageHT);
            switch (requestCode) {
                case fromHT2:
                    switch (resultCode) {
                        case RESULT_OK:
                            TextBC.setText("");
                            TextDRUGID.setText("");
                            PBar.setProgress(0);
                            PBar.setVisibility(View.GONE);
                            T2.setText("訊息區:請輸入國際條碼 或 商品編號");
                            break;
                        case RESULT_CANCELED:
                            break;
                    }
                    break;
                case fromFG:
                    switch (resultCode) {
                        case RESULT_OK:
                            Log.e("GOOGLE", "成功回傳條碼或商編 ");
                            try {
                                // If the result has no extras, getExtras() returns null. The
                                // exception is caught below with no further action, and the screen
                                // stays as it was.
                                ITEM_NO =data.getExtras().getString("ITEM_NO");
                                Namex = data.getExtras().getString("NAME");
                                TextBC.setText(ITEM_NO);
                                T2.setText("訊息區:"+Namex );
                                // When the pick came from FG2, NAME is its full display line, so
                                // the message area shows number, name, price and stock.
                                HT2_Handler(ITEM_NO,T2);
                            } catch(Exception e2) { }
                            break;
                        case RESULT_CANCELED:
                            Log.e("GOOGLE", "回上一頁成功ESULT_CANCELED");
                            break;
                    }
            }
        }
    }
}
