/*
 * Lets the user search for items by up to seven fields, then either shows a single match or passes
 * several matches to a list screen, and returns a chosen item to whichever screen opened this one.
 * The caller's Init extra is kept in xType, and the server address from GlobalVariable forms
 * urlstr in initParameter. Query2Http_Item sends the filled fields from a worker thread and reacts
 * to the JSON array it gets back. One element goes through mHandler to a details dialog, while
 * more than one opens FG2 so the user can choose. onActivityResult takes that choice and,
 * depending on xType, either returns it to the caller or repeats the search with the chosen item
 * number.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FG extends AppCompatActivity implements View.OnClickListener {
    /**
     * Empty result intent sent back when the home button cancels.
     */
    Intent intent =new Intent();
    String urlstr="";
    String  ITEM_NO="";
    String Ip_Address;
    String HQIp_Address;
    ProgressBar  PBar;
    /**
     * Request codes for FG2, one per caller type; onActivityResult decides by xType rather than by
     * these codes.
     */
    static int fromHT=0;
    static int fromMain =1;
    static int fromINV3=3;
    /**
     * Caller type taken from the Init extra; the code handles HT, INV3 and Main, and the value
     * chooses how results travel back.
     */
    String xType="";
    Thread thread = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fg);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        //取得傳入的參數
        Bundle bundle = getIntent().getExtras();
        xType=bundle.getString("Init");
        //按鈕

        Button B1=(Button) findViewById(R.id.buttonHome_FG);
        B1.setOnClickListener(this);
        Button B2=(Button) findViewById(R.id.buttonEnter_FG);
        B2.setOnClickListener(this);
        Button B3=(Button) findViewById(R.id.buttonCLR_FG);
        B3.setOnClickListener(this);

        //Global 參數
        GlobalVariable GV = (GlobalVariable) getApplicationContext();
        Ip_Address = GV.getIp_Address();
        HQIp_Address=GV.getHQIp_Address();
        //參數設定
        initParameter();
        PBar=(ProgressBar) findViewById(R.id.progressBar_FG);
        PBar.setMax(100);
        PBar.setProgress(0);
        PBar.setVisibility(View.GONE);
    }//end-onCreate

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.buttonCLR_FG:
                CLR_Fields();
                break;
            case R.id.buttonEnter_FG:
                Query2Http_Item();
                break;
            case R.id.buttonHome_FG:
                setResult(RESULT_CANCELED,intent);
                finish();
                break;
        }
    }

    /**
     * Builds the query prefix ending in a question mark, so Query2Http_Item can append the
     * parameters directly; onCreate calls this after reading Ip_Address.
     */
    private void initParameter() {
        //呼叫查詢商品基本資料版本
        urlstr="http://"+Ip_Address+"/SJHT/app/HT2X_Handle.php?";
    }
    private void Query2Http_Item() {
        //參數欄位的取得
        String NAMEX,TRN_CODE,SN2,LOCAL,ITEM_NO,BARCODE,DRUGID;
        String filter="";
        NAMEX=((EditText) findViewById(R.id.editSerach_NA1)).getText().toString();
        TRN_CODE=((EditText) findViewById(R.id.editSerach_TRN_CODE2)).getText().toString();
        SN2=((EditText) findViewById(R.id.editSerach_NO2)).getText().toString();
        LOCAL=((EditText) findViewById(R.id.editSerach_LOCAL2)).getText().toString();
        ITEM_NO=((EditText) findViewById(R.id.editITEM_NO2)).getText().toString();
        BARCODE=((EditText) findViewById(R.id.editBARCODE2)).getText().toString();
        DRUGID=((EditText) findViewById(R.id.editDRUGID2)).getText().toString();
        // Concatenating the fields only tests whether any of them is non-empty; when all are
        // empty, no request is sent.
        filter=NAMEX +TRN_CODE +SN2+LOCAL+ITEM_NO+BARCODE+DRUGID;
        //選擇的商品明細表的內容取得
        if (!filter.equals("")){
            thread = new Thread(new Runnable() {
                public void run() {
                    // thread is cleared at the start of run, so it refers to the worker only until
                    // that worker begins.
                    thread = null;
                    try {
                        PBar.post(new Runnable()
                        {
                            public void run() {
                                PBar.setVisibility(View.VISIBLE);
                                PBar.setProgress(40);
                            }
                        });
                        // Every field is sent, even an empty one, and each is encoded as UTF-8 so
                        // that spaces and non-ASCII text survive in the query string.
                        String urlstr2 = urlstr+"NAME=" +URLEncoder.encode(NAMEX, "UTF-8") +"&TRN_CODE="+URLEncoder.encode(TRN_CODE, "UTF-8") +"&SN2=" + URLEncoder.encode(SN2, "UTF-8") +
                                "&LOCAL=" +URLEncoder.encode(LOCAL, "UTF-8") +"&ITEM_NO=" +URLEncoder.encode(ITEM_NO, "UTF-8") +"&BARCODE=" +URLEncoder.encode(BARCODE, "UTF-8") +"&DRUGID=" +URLEncoder.encode(DRUGID, "UTF-8");
                        Log.e("GOOGLE", urlstr2);
                        URL url = new URL(urlstr2);

                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                        InputStream is = connection.getInputStream();
                        String value = new Scanner(is).useDelimiter("\\A").next();

                        Log.e("GOOGLE", value);
                        JSONArray JArray = new JSONArray(value);

                        // 有一筆資料
                        if (JArray.length() == 1) {
                            Message msg = new Message();
                            // A single element whose text contains both a RET: marker and -1 past
                            // its first character is treated as a server error. Otherwise the raw
                            // text is kept in jsonString2 for ShowItemDialog, and code 2 asks the
                            // handler to show it.
                            if (value.indexOf("RET:")>0 & value.indexOf("-1")>0){
                                msg.what = 0;
                            }else {
                                jsonString2 = value;
                                msg.what = 2;
                            }
                            mHandler.sendMessage(msg);
                        }
                        // 有两笔以上資料
                        if (JArray.length() > 1) {
                            // Several matches go to FG2 as the array's JSON text, together with
                            // the caller type; the request code is picked by xType, and an xType
                            // outside the three cases opens nothing.
                            Intent intent = new Intent();
                            intent.setClass(FG.this, FG2.class);
                            Bundle bundle = new Bundle();
                            // 在跳頁前将set-up的参数傳递给intent
                            bundle.putString("Init", xType);
                            bundle.putString("jsonString", JArray.toString());
                            intent.putExtras(bundle);
                            switch (xType) {
                                case "HT":
                                    startActivityForResult(intent, fromHT);
                                    break;
                                case "INV3":
                                    startActivityForResult(intent, fromINV3);
                                    break;

                                case "Main":
                                    startActivityForResult(intent, fromMain);
                                    break;
                            }
                        }

                        // An empty array reaches only this step, so the bar is hidden and no
                        // message is shown.
                        PBar.post(new Runnable()
                        {
                            public void run() {
                                //終止ProgressBar
                                PBar.setProgress(0);
                                PBar.setVisibility(View.GONE);
                            }
                        });

                    } catch (Exception e) {
                        PBar.post(new Runnable()
                        {
                            public void run() {
                                //終止ProgressBar
                                PBar.setProgress(0);
                                PBar.setVisibility(View.GONE);
                            }
                        });
                        Log.e("Test", String.valueOf(e.getMessage()));

                        // The error text is posted to the message view so that it is set on the
                        // main thread, in addition to the dialog raised by code 0.
                        final TextView T2 =  (TextView) findViewById(R.id.textMessageHT);
                        T2.post(new Runnable() {
                            public void run()
                            {
                                T2.setText("訊息區:網路不通!或是輸入錯誤!找不到相關資料");
                            }
                        });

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
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled; any other result code from FG2 leaves this screen as it is.
        if (resultCode== RESULT_OK) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The returned data must carry the ITEM_NO and NAME extras.
            String ITEM_NO=data.getExtras().getString("ITEM_NO");
            String Namex=data.getExtras().getString("NAME");
            Log.e("GOOGLE","requestCode =" +String.valueOf(requestCode));
            Log.e("GOOGLE","xType= " + xType);
            //依呼叫來源決定返回方式
            switch (xType) {
                case "HT":
                    Log.e("GOOGLE", "將點選商品編號傳回去跳回上一作業");
                    bundle.putString("ITEM_NO", ITEM_NO);
                    bundle.putString("NAME", Namex);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case "INV3":
                    //將訊息內容NAME解析 ex. 商品:-4710縫紉線定長白/光3號(穿線式)-40碼 ,售價:50.00,存量:10,銷:0,強:0
                    String PRE = "0";
                    //取得售價的開始與結束位置
                    if (Namex.indexOf("售價:") > 0) {
                        // The start index skips the three-character price label, and the end is
                        // measured from the last stock label; PRE stays 0 when the price label is
                        // missing or sits at the very start of NAME.
                        int priceStart = Namex.indexOf("售價:") + 3;
                        int priceEnd = Namex.lastIndexOf(",存量") - 1;
                        PRE = Namex.substring(priceStart, priceEnd);
                    }
                    Log.e("GOOGLE", "跳回INV3 pre= " + PRE);
                    bundle.putString("ITEM_NO", ITEM_NO);
                    bundle.putString("NAME", Namex);
                    bundle.putString("PRICE", PRE);
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
                case "Main":
                    // Main callers stay on this screen: the fields are cleared, the chosen item
                    // number is filled in, and the search runs again, which with a single match
                    // shows the details dialog.
                    CLR_Fields();
                    final EditText ITEM_NO2 =(EditText) findViewById(R.id.editITEM_NO2);
                    ITEM_NO2.setText(ITEM_NO);
                    Query2Http_Item();
                    break;


            }
        }//end if
    }//end-onActivityResult()

    /**
     * Fills the given builder with a title and seven lines built from the first object in
     * jsonString2; handleMessage creates and shows the dialog afterwards. If any key is missing,
     * the JSONException is printed and the builder keeps only its title.
     */
    private void ShowItemDialog(AlertDialog.Builder builder0) {
        try {
            builder0.setTitle("基本商品資料");
            JSONArray JArray = new JSONArray(jsonString2);
            JSONObject json1 = (JSONObject) JArray.get(0);
            Log.e("GOOGLE", "顯示基本商品資料");
            String[] Items = new String[]{
                    "商編:" + json1.getString("ITEM_NO")
                    , "品名:" + json1.getString("NAME") + "  單位:" + json1.getString("UNIT")
                    , "條碼:" + json1.getString("BARCODE") + " 貨號:" + json1.getString("TRN_CODE")
                    , "健保碼:" + json1.getString("DRUGID") + " 儲位:" + json1.getString("LOCAL")
                    , "存量:" + json1.getString("QUANTITY")
                    , "售價:" + json1.getString("PRICE") + " ,促銷:" + json1.getString("V_PRICE")
                    , "批發:" + json1.getString("H_PRICE")
            };
            // The item listener is empty, so tapping a line only closes the dialog.
            builder0.setItems(Items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder0.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }//end-ShowItemDialog
    // This function handles any messages the execution MIGHT send back
    private Handler mHandler = new Handler() {
        // Runs on the main thread, and every code ends with a dialog being shown, with an empty
        // message for any code other than 0, 1 and 2. Unlike the handler in the download screen,
        // it leaves the progress bar to the worker.
        public void handleMessage(Message msg) {
            String Messages = "";
            AlertDialog.Builder builder = new AlertDialog.Builder(FG.this);
            builder.setTitle("訊息通知");
            switch (msg.what) {
                case 0:
                    Log.e("GOOGLE", "網路不通");
                    Messages = "網路不通!或是輸入錯誤!找不到相關資料!!!";
                    builder.setMessage(Messages);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    });
                    break;
                case 1:
                    Log.e("GOOGLE", "輸入條碼錯誤");
                    Messages = "輸入條碼錯誤!找不到相關資料!!!";
                    builder.setMessage(Messages);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    break;
                case 2:
                    // jsonString2 was set on the worker thread before code 2 was sent.
                    ShowItemDialog(builder);
                    break;

            }
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };
    /**
     * Clears the same seven fields that Query2Http_Item reads.
     */
    private void CLR_Fields() {
        //清除查詢欄位
        ((EditText) findViewById(R.id.editSerach_NA1)).setText("");
        ((EditText) findViewById(R.id.editSerach_TRN_CODE2)).setText("");
        ((EditText) findViewById(R.id.editSerach_NO2)).setText("");
        ((EditText) findViewById(R.id.editSerach_LOCAL2)).setText("");
        ((EditText) findViewById(R.id.editITEM_NO2)).setText("");
        ((EditText) findViewById(R.id.editBARCODE2)).setText("");
        ((EditText) findViewById(R.id.editDRUGID2)).setText("");

    }
    /**
     * Raw single-match response, written on the worker thread and read by ShowItemDialog when code
     * 2 arrives.
     */
    String jsonString2;

}
