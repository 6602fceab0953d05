/*
 * Lets the user set a date, a factory code and an employee number, look up the two codes on a
 * server, and then open a query screen with those filters. onCreate reads the server address and
 * user data from the application object, builds the lookup URL and shows today's date, and onClick
 * then routes each button. Lookups run on a background thread in GetHttp_Data. A single match
 * fills the field directly, several matches open a pick list through ShowFACTORYDialog or
 * ShowEMPLOYDialog, and failures post a code to mHandler, which shows an error dialog. When a
 * child screen returns RESULT_OK, onActivityResult opens INV2 with the returned TRN_NO and I_FLAT.
 */
package com.calvonor.ht.ht3;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class INV extends AppCompatActivity implements View.OnClickListener {
    /**
     * Copied from GlobalVariable in onCreate; Ip_Address is the host that initParameter puts into
     * urlstr.
     */
    String Ip_Address, HQIp_Address,  USER_ID,USER_NAME;
    private TextView dateText;
    private TextView TextFACT_CODE;
    private TextView  TextEMP_NO;
    /**
     * Refreshed from the current calendar on each date button tap, so the picker always opens on
     * today rather than on the last picked day.
     */
    private int mYear, mMonth, mDay;
    /**
     * Sent as the TYPE query parameter and used again to pick which field the result fills;
     * employee lookups send 3 and factory lookups send 1.
     */
    final int fromEmploy=3;
    final int fromFactory=1;
    String jsonString2;
    /**
     * Holds the lookup worker only until its first step runs, since both the worker and
     * onActivityResult set it back to null.
     */
    Thread thread;
    /**
     * Base lookup address ending in "?", built once by initParameter; GetHttp_Data appends the
     * TYPE and ID pairs to it.
     */
    String urlstr;
    private DatePickerDialog datePickerDialog;
    ProgressBar PBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inv);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button B1 = (Button) findViewById(R.id.buttonINV_Date);
        B1.setOnClickListener(this);
        Button B2 = (Button) findViewById(R.id.button_INV_INPUT);
        B2.setOnClickListener(this);
        Button B3 = (Button) findViewById(R.id.buttonEMP_NO_INV);
        B3.setOnClickListener(this);

        Button B4 = (Button) findViewById(R.id.buttonEnter_INV);
        B4.setOnClickListener(this);
        Button B5 = (Button) findViewById(R.id.buttonCLR_INV);
        B5.setOnClickListener(this);

        // Starts with today's date in yyyy/MM/dd, the same pattern the Enter button parses.
        dateText = (TextView) findViewById(R.id.editPUR_DATE_INV);
        CharSequence s = DateFormat.format("yyyy/MM/dd", Calendar.getInstance().getTime());
        dateText.setText(s.toString());
        TextFACT_CODE=(TextView)findViewById(R.id.editFACT_CODE_INV);
        TextEMP_NO=(TextView) findViewById(R.id.editEMP_NO_INV);
        GlobalVariable GV=(GlobalVariable)getApplicationContext();
        Ip_Address =GV.getIp_Address();
        HQIp_Address=GV.getHQIp_Address();
        USER_ID=GV.getUSER_ID();
        USER_NAME=GV.getUSER_NAME();
        // Must run after Ip_Address is read above, because urlstr is built from it and every
        // lookup depends on urlstr.
        initParameter();
        PBar=(ProgressBar)findViewById(R.id.progressBar_INV);
        // Hidden until a lookup starts; the worker sets it to 40 while the request runs and hides
        // it again when done.
        PBar.setMax(100);
        PBar.setProgress(0);
        PBar.setVisibility(View.GONE);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonCLR_INV :
                CLS_FIELD();
                break;
            case R.id.buttonINV_Date:
                /*使用Calendar取得年、月、日*/
                final Calendar c = Calendar.getInstance();
                mYear = c.get(Calendar.YEAR); //获取当前年份
                mMonth = c.get(Calendar.MONTH);//获取当前月份
                mDay = c.get(Calendar.DAY_OF_MONTH);//获取当前月份的日期号码
                DatePickerDialog datePickerDialog = new DatePickerDialog(this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear,
                                              int dayOfMonth) {
                            // The picker gives a zero-based month and no padding, so month index 2
                            // and day 5 show as year/3/5; the Enter button reparses this and pads
                            // it.
                            dateText.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
                        }
                            }, mYear, mMonth, mDay);
                datePickerDialog.show();
                break;
            case R.id.button_INV_INPUT:  //檢索客戶檔
                GetHttp_Data(fromFactory,TextFACT_CODE.getText().toString().trim());
                break;
            case R.id.buttonEMP_NO_INV:  //檢索員工
                GetHttp_Data(fromEmploy,TextEMP_NO.getText().toString().trim());
                break;
            case R.id.buttonEnter_INV:
                String D1=dateText.getText().toString();
                // Parsing is lenient on digit count, so both year/3/5 and year/03/05 parse to the
                // same day.
                SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd");
                Date date1 = new Date();
                try {
                    // If the text does not parse, including after the clear button empties it,
                    // date1 keeps its initial value of the current moment, so today's date is
                    // sent.
                    date1 = sdFormat.parse(D1);
                } catch (ParseException e) {
                    Log.e("GOOGLE","日期格式錯誤!");
                    e.printStackTrace();
                }

                D1 = sdFormat.format(date1);
                // Reformatting pads month and day, and dropping the slashes gives an eight-digit
                // yyyyMMdd string, so year/3/5 becomes the year followed by 0305.
                D1=D1.replace("/", "");
                String SWT="";

                RadioButton rBtn0= (RadioButton)findViewById(R.id.radioButtonSWT0);

                // The three checks run in order and each overwrites SWT, so a later checked button
                // wins; with none checked, or only the first, SWT stays empty.
                if (rBtn0.isChecked()) {
                    SWT="";
                }
                RadioButton rBtn1= (RadioButton)findViewById(R.id.radioButtonSWT1);

                if (rBtn1.isChecked()) {
                    SWT="1";
                }
                RadioButton rBtn2= (RadioButton)findViewById(R.id.radioButtonSWT2);

                if (rBtn2.isChecked()) {
                    SWT="0";
                }
                Intent intent = new Intent();
                intent.setClass(this, QRY_INV.class);
                Bundle bundle = new Bundle();
                // QRY_INV reads these keys; TRN_NO is sent empty and I_FLAT is fixed at 32 for
                // this screen.
                bundle.putString("Init", "INV"); //初始化
                bundle.putString("PUR_DATE1", D1);
                bundle.putString("FACT_CODE", TextFACT_CODE.getText().toString());
                bundle.putString("EMP_NO", TextEMP_NO.getText().toString());
                bundle.putString("SWT", SWT);
                bundle.putString("TRN_NO","");
                bundle.putString("I_FLAT","32");
                intent.putExtras(bundle);
                // Request code 0 is shared with the INV2 launch in onActivityResult, which does
                // not check the request code.
                startActivityForResult(intent, 0);
                break;
            default:
                break;
        }
    }
    @Override
    protected void onActivityResult ( int requestCode, int resultCode, Intent data){
        // Any child that finishes with RESULT_OK, whether QRY_INV or INV2, leads here, and its
        // TRN_NO and I_FLAT extras are forwarded to a new INV2 screen; other result codes return
        // to this screen with nothing opened.
        thread = null;
        if (resultCode == RESULT_OK) {
            Log.e("GOOGLE", "QRY->成功執行查詢作業");
            String TRN_NO = data.getExtras().getString("TRN_NO");
            String I_FLAT = data.getExtras().getString("I_FLAT");
            Log.e("GOOGLE", "確定帶入修改= " + TRN_NO);
            Intent intent = new Intent();
            intent.setClass(this, INV2.class);
            Bundle bundle = new Bundle();
            bundle.putString("Init", "INV");
            bundle.putString("TRN_NO",TRN_NO);
            bundle.putString("I_FLAT",I_FLAT);
            intent.putExtras(bundle);

            startActivityForResult(intent, 0);
            Log.e("GOOGLE", "startActivityForResult");
        }
    }
    /**********************  取得HTTP的相關資料 *************************/
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // Runs on the thread that created the activity, so the worker reports errors here
            // instead of touching views; what 0 means the request or parsing failed, what 1 means
            // the server returned an error text, and any other value shows an empty message.
            String Messages="";
            switch (msg.what) {
                case 0:
                    Log.e("GOOGLE","網路不通");
                    Messages="網路不通!或是輸入錯誤!找不到相關資料!!!";
                    break;

                case 1:
                    Log.e("GOOGLE","找不到相關資料錯誤");
                    Messages="輸入錯誤!找不到相關資料!!!";
                    break;

            }
            AlertDialog.Builder builder = new AlertDialog.Builder(INV.this);
            builder.setTitle("訊息通知")
                    .setMessage(Messages);
            // The OK button only closes the dialog; nothing on this screen changes.
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked OK button
                }
            });

            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    };
    /**
     * xType selects the lookup kind and the field to fill; ID is the trimmed text of that field,
     * and an empty ID is still sent.
     */
    private void GetHttp_Data(final int xType,final String ID) {
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Views may only be changed on the UI thread, so every progress bar change
                    // from this worker goes through post.
                    PBar.post(new Runnable() {   //在執行緒中也可以用runOnUIThread
                        public void run() {
                            PBar.setVisibility(View.VISIBLE);
                            PBar.setProgress(40);
                        }
                    });
                    thread=null;   //執行緒變成空值
                    // The ID is URL-encoded as UTF-8 so spaces or non-ASCII characters survive; a
                    // factory lookup with ID A1 ends in TYPE=1&ID=A1. The log line below prints
                    // the ID unencoded.
                    URL url = new URL(urlstr +"TYPE="+String.valueOf(xType)+"&ID="+URLEncoder.encode(ID, "UTF-8"));
                    Log.e("GOOGLE",urlstr +"TYPE="+String.valueOf(xType)+"&ID="+ID);

                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();

                    InputStream is =  connection.getInputStream();
                    // The \A delimiter makes the whole response one token; an empty response makes
                    // next() throw, which lands in the catch block and shows the network error.
                    String value =  new Scanner(is).useDelimiter("\\A").next();
                    PBar.post(new Runnable() {   //在執行緒中也可以用runOnUIThread
                        public void run() {
                            PBar.setVisibility(View.GONE);
                        }
                    });
                    Log.e("GOOGLE",value);
                    //JSON部份
                    JSONArray jsonArray = new JSONArray(value);
                    JSONObject jsonObj = (JSONObject) jsonArray.get(0);
                    // The error marker is only looked for after the text has parsed as an array,
                    // and only counts at a position after index 0.
                    int indexRET = value.indexOf("RET:");
                    if (indexRET > 0) {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } else {
                        switch (xType) {
                            case fromFactory: //處理客戶
                                if (jsonArray.length() == 1) {  //如果只有一個結果直接放入
                                    // This runs on the worker thread, so the field is set on the UI
                                    // thread, as the multi-row case below does with runOnUiThread.
                                    final String FactCode = jsonObj.getString("FACT_CODE");
                                    TextFACT_CODE.post(new Runnable() {
                                        public void run() {
                                            TextFACT_CODE.setText(FactCode);
                                        }
                                    });
                                } else {
                                    // ShowFACTORYDialog switches to the UI thread itself, so it
                                    // can be called from this worker.
                                    ShowFACTORYDialog(jsonArray);
                                }
                                break;
                            case fromEmploy:  //員工
                                if (jsonArray.length() == 1) {  //如果只有一個結果直接放入
                                    final String EmpNo = jsonObj.getString("EMP_NO");
                                    TextEMP_NO.post(new Runnable() {
                                        public void run() {
                                            TextEMP_NO.setText(EmpNo);
                                        }
                                    });
                                } else {
                                    // ShowEMPLOYDialog also switches to the UI thread itself.
                                    ShowEMPLOYDialog(jsonArray);
                                }
                                break;
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the steps above, including I/O, JSON errors and missing keys,
                    // resets the bar and shows the error dialog through mHandler.
                    PBar.post(new Runnable() {
                        public void run() {
                            PBar.setProgress(0);
                            PBar.setVisibility(View.GONE);
                        }
                    });
                    // e.getMessage() can be null, which Log.e rejects, so it is logged as text.
                    Log.e("Test", String.valueOf(e.getMessage()));
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                }
            }
        });
        // Each tap starts its own worker, independent of any lookup still running.
        thread.start();
    }
    //**********************  確定客戶資料之後的事件 *************************//
    private void ShowFACTORYDialog(final JSONArray jsonArray){
        // Builds and shows the list on the UI thread because the caller is the lookup worker.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(INV.this);
                String[]   Factorys;
                JSONObject jsonObject;
                try {
                    builder.setTitle("客戶資料");
                    Log.e("GOOGLE","顯示客戶資料");
                    final int RowCount=jsonArray.length();
                    Factorys=new String[RowCount];
                    for ( int row =0; row < RowCount; row ++) {
                        jsonObject = (JSONObject) jsonArray.get(row);
                        // Each label starts with the code and two spaces, and the tap handler
                        // relies on that when it cuts the code back out.
                        Factorys[row] = jsonObject.getString("FACT_CODE") +"  名稱:" + jsonObject.getString("FACT_NAME");
                    }
                    final String[] FactoryItems = Factorys;
                    builder.setItems(FactoryItems, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int which){
                            // Tapping a row keeps its first eight characters, which is the whole
                            // code when factory codes are eight characters long, and closes the
                            // list.
                            TextFACT_CODE.setText(FactoryItems[which].substring(0, 8));
                        }
                    });
                    // Closes the list without changing the field.
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    Log.e("GOOGLE","show");
                    alertDialog.show();
                } catch (JSONException e) {
                    // A row missing FACT_CODE or FACT_NAME aborts the whole list, so no dialog
                    // appears and the field keeps its text.
                    e.printStackTrace();
                }

            }
        });
    }
    private void ShowEMPLOYDialog(final JSONArray jsonArray){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                AlertDialog.Builder builder = new AlertDialog.Builder(INV.this);
                String[]   Employs;
                JSONObject jsonObject;
                try {
                    builder.setTitle("員工資料");
                    final int RowCount=jsonArray.length();
                    Employs=new String[RowCount];
                    Log.e("GOOGLE","顯示員工資料");
                    for ( int row =0; row < RowCount; row ++) {
                        jsonObject = (JSONObject) jsonArray.get(row);
                        // Labels start with EMP_NO followed by one space and the name.
                        Employs[row] = jsonObject.getString("EMP_NO") +" 姓名:" + jsonObject.getString("NAME");

                    }
                    final String[] EmployItems = Employs;
                    builder.setItems(EmployItems, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog,int which){

                            // The first three characters are taken as the employee number, which
                            // matches the code only when employee numbers are three characters
                            // long.
                            TextEMP_NO.setText(EmployItems[which].substring(0,3));
                        }
                    });

                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // User clicked OK button
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                } catch (JSONException e) {
                    // As in the factory list, one bad row means no dialog is shown.
                    e.printStackTrace();
                }

            }
        });
    }
    private void initParameter() {
        // Only Ip_Address is used here, so lookups go to that host over plain HTTP.
        urlstr = "http://" + Ip_Address + "/SJHT/app/QURX_Handle.php?";
    }
    /**********    清除欄位 ****************/
    private void CLS_FIELD() {
        // Emptying the date means the Enter button falls back to today when parsing fails.
        dateText.setText("");
        TextEMP_NO.setText("");
        TextFACT_CODE.setText("");
    }
}
