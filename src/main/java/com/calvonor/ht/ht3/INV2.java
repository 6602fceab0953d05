/*
 * Shows the detail lines of one transaction and lets the user change or delete each one. onCreate
 * reads TRN_NO and I_FLAT from the launching intent, builds the QURX_Handle.php base address from
 * the shared server address and starts the first load. GetHttp_Data runs each request on a new
 * thread and parses the JSON reply. It then either redraws the list through ShowListView or posts
 * a result code to mHandler, which shows a dialog on the main thread. Tapping a row stores its
 * SEQ, then either opens INV3 with the row's JSON, whose result onActivityResult writes back into
 * _JsonArray, or sends a delete request for that SEQ.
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

public class INV2 extends AppCompatActivity implements View.OnClickListener {
    /**
     * Handed back with RESULT_CANCELED when Home is pressed.
     */
    Intent intent = new Intent();
    String TRN_NO,I_FLAT,Ip_Address,USER_ID,USER_NAME,HQIp_Address;
    String urlstr;
    /**
     * SEQ of the row last tapped. It is set before either choice is made, so the delete request
     * and onActivityResult both look the row up by it; being static it is shared by every
     * instance.
     */
    static String SEQ="";
    /**
     * Holds the rows from the first load; onActivityResult replaces one row in place, a delete
     * removes one, and each redraws the list from it.
     */
    static JSONArray _JsonArray=  null;
    /**
     * Holds the worker for the current request; the worker clears it as soon as it starts running.
     */
    Thread  thread;
    ProgressBar PBar;
    /**
     * Selects the request built in GetHttp_Data: the first load sends TRN_NO, update sends only
     * I_FLAT with a "U" suffix, and delete sends I_FLAT with a "D" suffix, TRN_NO and SEQ.
     */
    final int First_OP=0,Update_OP=1,Delete_OP=2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inv2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button B1 = (Button) findViewById(R.id.buttonHome_INV2);
        B1.setOnClickListener(this);
        Button B2 = (Button) findViewById(R.id.buttonCLR_INV2);
        B2.setOnClickListener(this);
        Button B3 = (Button) findViewById(R.id.buttonEnter_INV2);
        B3.setOnClickListener(this);
        Bundle bundle = getIntent().getExtras();
        // getExtras() must be non-null here, since both values are read from the launching
        // intent's bundle.
        TRN_NO = bundle.getString("TRN_NO");
        I_FLAT = bundle.getString("I_FLAT");
        // The application object must be a GlobalVariable, which supplies the server addresses and
        // the user.
        GlobalVariable GV = (GlobalVariable)getApplicationContext();
        Ip_Address =  GV.getIp_Address();
        HQIp_Address = GV.getHQIp_Address();
        USER_ID = GV.getUSER_ID();
        USER_NAME = GV.getUSER_NAME();

        // Must run before GetHttp_Data, which puts urlstr in front of every request.
        initParameter();
        //啟動進度條
        PBar =(ProgressBar) findViewById(R.id.progressBar_INV2);
        // The bar shows 40 until the request address is built, then 90, and the worker hides it
        // when it ends.
        PBar.setMax(100);
        PBar.setProgress(40);
        PBar.setVisibility(View.VISIBLE);
        GetHttp_Data(First_OP);


    }

    private void GetHttp_Data(final int iOperation) {
        thread = new Thread(new Runnable() {

            public void run() {
                try {
                    thread = null;
                    String Url1="";
                    switch (iOperation){
                        case First_OP: //首次執行
                            // Example: I_FLAT "3" and TRN_NO "A01" give urlstr +
                            // "TYPE=3&PUR_DATE1=&FACT_CODE=&EMP_NO=&SWT=&TRN_NO=A01"; the other
                            // filters are sent as empty values.
                            Url1= urlstr+ "TYPE="+ encodeParam(I_FLAT) + "&PUR_DATE1=&FACT_CODE=&EMP_NO=&SWT=&TRN_NO="+ encodeParam(TRN_NO);
                            break;
                        case Update_OP:
                            Url1= urlstr+ "TYPE="+ encodeParam(I_FLAT + "U");
                            break;
                        case Delete_OP:
                            Url1= urlstr+ "TYPE="+ encodeParam(I_FLAT + "D") + "&TRN_NO=" + encodeParam(TRN_NO) + "&SEQ=" + encodeParam(SEQ);
                            break;
                    }
                    // The progress bar belongs to the main thread, so the worker changes it
                    // through post.
                    PBar.post(new Runnable(){
                        public void run(){
                            PBar.setVisibility(View.VISIBLE);
                            PBar.setProgress(90);
                        }
                    });


                    URL url =new URL(Url1);
                    Log.e("GOOGLE",Url1);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream is = connection.getInputStream();
                    // The "\\A" delimiter makes next() return the whole body as one token; an
                    // empty body throws NoSuchElementException and ends in the code 0 message.
                    String value = new Scanner(is).useDelimiter("\\A").next();
                    JSONArray jsonArray = new JSONArray(value);
                    // Together with the parse above, a reply that is not a JSON array, or is an
                    // empty one, throws here and shows code 0 instead of an empty list.
                    JSONObject object = (JSONObject) jsonArray.get(0);
                    Message msg0 = new Message();
                    // A reply containing "RET:" anywhere after its first character is taken as a
                    // refusal and shows code 1; a match at index 0 does not count, because the
                    // test is greater than zero.
                    if(value.indexOf("RET:")>0){
                        msg0.what = 1;
                        mHandler.sendMessage(msg0);
                    }else {
                        switch (iOperation) {
                            case First_OP: //首次執行
                                Log.e("GOOGLE","顯示至:ListView");
                                // Kept as the shared copy that onActivityResult and the delete
                                // path later edit in place.
                                _JsonArray= jsonArray;
                                ShowListView(jsonArray);
                                break;
                            case Update_OP:
                                break;
                            case Delete_OP:
                                // The success dialog is queued before the row is removed;
                                // ShowListView then redraws from the shortened array on the main
                                // thread.
                                msg0.what = 2;
                                mHandler.sendMessage(msg0);
                                // The deleted line leaves the list as well.
                                for (int row = 0; row < _JsonArray.length(); row++) {
                                    // Rows are matched by SEQ as text; only the first match is
                                    // removed, and if none matches the list is redrawn unchanged.
                                    if (SEQ.equals(_JsonArray.getJSONObject(row).getString("SEQ"))) {
                                        _JsonArray.remove(row);
                                        break;
                                    }
                                }
                                ShowListView(_JsonArray);
                                break;

                        }
                    }

                }catch(Exception e){
                    // getMessage() can be null, which Log.e rejects, so it is logged as text.
                    Log.e("Test",String.valueOf(e.getMessage()));
                    // Any failure, from building the address to parsing the reply, sends code 0.
                    Message msg0 = new Message();
                    msg0.what = 0;
                    mHandler.sendMessage(msg0);

                }
                // Reached after both the success and the caught-failure paths, so the bar is
                // hidden once the request is over.
                PBar.post(new Runnable(){
                    public void run(){
                        PBar.setVisibility(View.GONE);
                    }
                });

            }

        });

        thread.start();
    }

    private void initParameter(){
        // Every request appends its parameters straight after the trailing question mark.
        urlstr = "http://"+ Ip_Address +"/SJHT/app/QURX_Handle.php?" ;
    }

    private static String encodeParam(String value) throws UnsupportedEncodingException {
        // String.valueOf turns a null into the text "null", so a missing extra is sent as "null"
        // instead of throwing; URLEncoder writes non-ASCII text as UTF-8 percent escapes and
        // spaces as plus signs.
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonEnter_INV2:
                break;
            case R.id.buttonCLR_INV2:
                CLR_FIELD();
                break;
            case R.id.buttonHome_INV2:
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
        }
    }

    private void CLR_FIELD() {



    }

    /**
     * Redraws the whole list from jsonArray on the main thread. The array captured here is also
     * what a tap indexes into, so tap positions match the rows drawn.
     */
    private void ShowListView(final JSONArray jsonArray) {
        runOnUiThread(new Runnable() {
            public void run() {
                ListView listDetl;
                listDetl = (ListView) findViewById(R.id.ListViewD_INV2);
                // The old adapter is dropped first, so if a row lacks one of the keys read below,
                // the JSONException leaves the list empty.
                listDetl.setAdapter(null);

                try {
                    int RowCount = jsonArray.length();
                    JSONObject jsonObject;
                    ArrayList<HashMap<String, String>> arraylist = new ArrayList<HashMap<String, String>>();
                    for(int row=0; row<RowCount ;row++)  {
                        jsonObject = (JSONObject) jsonArray.get(row);
                        // Example: SEQ "1", NAME "Tea", P_PRICE "10", QUANTITY "2" and TOTAL "20"
                        // give "1 Tea ,售價:10 ,數量:2 ,小計:20"; getString also turns numbers, such as
                        // those INV3 stores, into text.
                        String title = jsonObject.getString("SEQ") +" "+ jsonObject.getString("NAME")+" ,售價:"+jsonObject.getString("P_PRICE")+" ,數量:"+jsonObject.getString("QUANTITY")+" ,小計:"+jsonObject.getString("TOTAL");
                        String text = "商編:"+jsonObject.getString("ITEM_NO");
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("title", title);
                        map.put("text", text);
                        arraylist.add(map);
                    }
                    // The keys "title" and "text" are mapped in order onto the two text views of
                    // each list item.
                    ListAdapter listAdapter2= new SimpleAdapter(INV2.this,arraylist,R.layout.content_listtext, new String[]{"title", "text"}, new int[]{R.id.textqry_t1, R.id.textqry_t2});
                    listDetl.setAdapter(listAdapter2);
                    listDetl.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view,
                                                int position, long id) {

                            final JSONObject jsonObj ;

                            try {
                                jsonObj =(JSONObject) jsonArray.get(position);
                                // Taken as text now, so INV3 receives the row as it stands at the
                                // time of the tap.
                                final String jsonStr = jsonObj.toString();
                                AlertDialog.Builder builder = new AlertDialog.Builder(INV2.this);
                                builder.setTitle("訊息通知")
                                        .setMessage(jsonObj.getString("SEQ") +" [" +jsonObj.getString("NAME") + "]\r\n請選擇[更改]/[刪除]?");
                                // Set as soon as the dialog is built, before either button is
                                // pressed, so onActivityResult can find the row INV3 edited.
                                SEQ=jsonObj.getString("SEQ");
                                builder.setPositiveButton("更改", new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        PBar.setVisibility(View.GONE);
                                        thread = null;
                                        Intent intent = new Intent();
                                        intent.setClass(INV2.this,INV3.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("jsonString", jsonStr);
                                        intent.putExtras(bundle);
                                        // Request code 0; onActivityResult checks only the result
                                        // code, not this code.
                                        startActivityForResult(intent, 0);
                                    }
                                });
                                builder.setNegativeButton("刪除", new DialogInterface.OnClickListener() {
                                   // Captured when this dialog is built, so the delete uses this
                                   // row's SEQ even if SEQ has changed by the time Yes is pressed.
                                   final String SEQ1 = jsonObj.getString("SEQ");
                                    public void onClick(DialogInterface dialog, int id) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(INV2.this);
                                        builder.setTitle("訊息通知")
                                                .setMessage("再問一次,是否[刪除]?");
                                        builder.setPositiveButton("Yes",  new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                // The delete request names the line by TRN_NO and
                                                // this row's SEQ.
                                                SEQ = SEQ1;
                                                GetHttp_Data(Delete_OP);
                                            }
                                        });
                                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                    }
                                        });
                                        AlertDialog dialog2 = builder.create();
                                        dialog2.show();
                                    }
                                });
                                AlertDialog dialog = builder.create();
                                dialog.show();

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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK carries data; INV3's Home button returns RESULT_CANCELED and leaves the
        // list as it was. Without the rows of a first load (a recreated process loses them) the
        // load that onCreate started shows the server's rows, the change among them.
        if (resultCode == RESULT_OK && _JsonArray != null) {
            Bundle bundle = data.getExtras();
            String jsonStr = bundle.getString("jsonString");
            Log.e("GOOGLE","成功執行INV3-jsonStr="+jsonStr);
            try {
                int RowCount = _JsonArray.length();
                JSONObject jsonObject;
                for(int row=0; row<RowCount ;row++)  {
                     jsonObject = (JSONObject) _JsonArray.get(row);
                    // Example: after tapping SEQ "2", INV3's object replaces the whole row whose
                    // SEQ is "2" and the list is redrawn; if no row matches, nothing changes.
                    if(SEQ.equals(jsonObject.getString("SEQ"))){
                        JSONObject jsonObj = new JSONObject(jsonStr);
                        _JsonArray.put(row,jsonObj);
                        ShowListView(_JsonArray);
                        break;
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * Created on the main thread, so handleMessage runs there and can show dialogs. GetHttp_Data
     * sends codes 0, 1 and 2; any other code would show an empty message.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            String Messages="";
            switch (msg.what){
                case 0:
                    Log.e("GOOGLE","網路不通");
                    Messages="網路不通!或是輸入錯誤!找不到相關資料!!!";
                    break;
                case 1:
                    Log.e("GOOGLE","找不到相關資料錯誤");
                    Messages="輸入錯誤!找不到相關資料!!!";
                    break;
                case 2:
                    Log.e("GOOGLE","刪除作業成功");
                    Messages="刪除作業成功!!!";
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(INV2.this);
            builder.setTitle("訊息通知")
                    .setMessage(Messages);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int id) {

                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();



        }
    };


}
