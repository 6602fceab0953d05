/*
 * Shows one inventory item passed in as JSON and uploads a stock count for it to a server script.
 * onCreate fills the screen from the first array element. InputQty_Handle turns the entered count
 * into a difference against the shown quantity. It then writes at once, or, when the item's STATUS
 * is "1", asks through QueryDialogx whether to merge with or overwrite the earlier count.
 * doWriteHT snapshots the shared quantity fields and iOper, sends an HTTP GET on a worker thread
 * and reports back through mHandler, which closes the screen with RESULT_OK on success.
 */
package com.calvonor.ht.ht3;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All four buttons share this activity as their click listener, and onClick dispatches on the view
 * id.
 */
public class HT2 extends AppCompatActivity implements View.OnClickListener {
    Button B2;
    JSONArray jsonArr;
    JSONObject jsonObject;
    ProgressBar PBar;
    Intent intent = new Intent();
    /**
     * System quantity, read from TextQty01 when a count is entered; each difference is taken
     * against it.
     */
    double qty = 0;
    /**
     * Count sent as QTY02; under merge option 2 it already includes the previous count.
     */
    double qty1 = 0;
    /**
     * Difference qty1 - qty, sent as QTY03 and shown in TextQty03.
     */
    double qty2 = 0;
    /**
     * Previous count parsed from D03, added under merge option 2 and shown in the merge dialog.
     */
    double qty3 = 0;
    TextView TextQty01;
    EditText EditQty02;
    TextView TextQty03;
    String ITEM_NO;
    String LOCAL;
    Thread thread = null;
    /**
     * Write mode sent as STATUS: 0 for a direct write, or 5, 6 or 2 for the three dialog choices;
     * it is not reset between writes.
     */
    int iOper = 0;
    String Ip_Address;
    String HQIp_Address;
    String USER_ID;
    String USER_NAME;
    String EMP_NO;
    /**
     * A value of "1" routes the write through QueryDialogx instead of writing at once.
     */
    String STATUSx = "";
    String urlstr = "";
    String urlstr2 = "";
    /**
     * Raw D13 value; doWriteHT clears it unless it is exactly 8 characters long, and when nonempty
     * together with a nonzero qty5 it enables the three-choice dialog.
     */
    String FLAG3D = "";
    /**
     * Parsed from D14 and shown in the three-choice dialog next to the previous count.
     */
    double qty5 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ht2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        Intent intentx = this.getIntent();
        Bundle data = intentx.getExtras();
        // The starting intent must carry a jsonString extra holding a JSON array.
        String jsonStr = data.getString("jsonString");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //to create button
        Button B1 = (Button) findViewById(R.id.buttonHome_HT2);
        B1.setOnClickListener(this);
        B2 = (Button) findViewById(R.id.buttonEnter_HT2);
        B2.setText("輸入盤點量");
        B2.setOnClickListener(this);
        Button B3 = (Button) findViewById(R.id.buttonUNDO_HT2);
        B3.setOnClickListener(this);
        Button B4 = (Button) findViewById(R.id.buttonStorage_HT2);
        B4.setOnClickListener(this);

        //to create textview
        TextView ITEM_NO2;
        ITEM_NO2 = (TextView) findViewById(R.id.textITEM_NO1);

        TextView BARCODE;
        BARCODE = (TextView) findViewById(R.id.textBARCODE1);

        TextView LOCAL2;
        LOCAL2 = (TextView) findViewById(R.id.textLOCAL2);

        TextView TRN_CODE;
        TRN_CODE = (TextView) findViewById(R.id.textTRN_CODE2);

        TextView NAME1;
        NAME1 = (TextView) findViewById(R.id.textNAME2);

        TextQty01 = (TextView) findViewById(R.id.textQTY20);

        EditQty02 = (EditText) findViewById(R.id.editQTY02);

        TextQty03 = (TextView) findViewById(R.id.textQTY23);

        TextView T3;
        T3 = (TextView) findViewById(R.id.textQTY22);

        TextView T4;
        T4 = (TextView) findViewById(R.id.textPrevHT_Date);

        // The application object is cast to GlobalVariable to read the shared server address and
        // user.
        GlobalVariable GV = (GlobalVariable) getApplicationContext();

        Ip_Address = GV.getIp_Address();
        Log.e("IpAddress:", Ip_Address);

        HQIp_Address = GV.getHQIp_Address();
        USER_ID = GV.getUSER_ID();
        USER_NAME = GV.getUSER_NAME();
        // EMP_NO takes the global user id before initParameter replaces USER_ID with the
        // preferences value, so uploads carry the global id.
        EMP_NO = USER_ID;

        // Must run after Ip_Address is set, because it builds the request base URL from it.
        initParameter();

        PBar = (ProgressBar) findViewById(R.id.progressBar_HT2);
        PBar.setMax(100);
        PBar.setProgress(0);
        // The progress bar stays hidden until a write starts.
        PBar.setVisibility(View.GONE);

        TextView T2 = (TextView) findViewById(R.id.textMessageHT2);
        T2.setText("訊息區:請輸入盤點數量.");


        try {
            // Only the first element of the passed array is used. A missing key or an unparsable
            // D03/D14 stops filling the rest of the fields and shows the error message.
            jsonArr = new JSONArray(jsonStr);
            jsonObject = (JSONObject) jsonArr.get(0);

            ITEM_NO = jsonObject.getString("ITEM_NO");

            LOCAL = jsonObject.getString("LOCAL");

            qty3 = Double.parseDouble(jsonObject.getString("D03"));
            ITEM_NO2.setText("商編: " + ITEM_NO);
            BARCODE.setText("條碼: " + jsonObject.getString("BARCODE"));
            // A nonempty DRUGID replaces the barcode line with that value under a different label.
            if (!jsonObject.getString("DRUGID").isEmpty()) {
                BARCODE.setText("健保碼: " + jsonObject.getString("DRUGID"));
            }
            LOCAL2.setText("儲位: " + LOCAL);
            TRN_CODE.setText("貨號: " + jsonObject.getString("TRN_CODE"));
            NAME1.setText("商品名稱: " + jsonObject.getString("NAME"));
            TextQty01.setText(jsonObject.getString("QUANTITY"));
            // %1$9s right-aligns the raw D03 text in nine columns, so "4" becomes eight spaces
            // followed by "4".
            T3.setText("前次盤點:" + String.format("%1$9s", jsonObject.getString("D03")));
            STATUSx = jsonObject.getString("STATUS");
            T4.setText("前次盤點日期: " + jsonObject.getString("LAST_DATE"));
            FLAG3D = jsonObject.getString("D13");
            qty5 = Double.parseDouble(jsonObject.getString("D14"));
        } catch (JSONException | NumberFormatException e) {
            T2.setText("訊息區:網路不通!或是輸入錯誤!找不到相關資料");
        }

        // The keyboard's Done action takes the same path as the Enter button; returning false
        // leaves the default Done handling in place.
        EditQty02.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    InputQty_Handle();
                    return false;
                }
                return false;

            }
        });

    }       //on_create

    /**
     * Sets the base URL that doWriteHT appends query parameters to, and reloads USER_ID from the
     * DATA preferences, using "999" when none is stored.
     */
    private void initParameter() {
        urlstr2 = "http://" + Ip_Address + "/SJHT/app/HT3X_Handle.php?";
        final SharedPreferences myPre = getSharedPreferences("DATA", MODE_PRIVATE);

        USER_ID = myPre.getString("USER_ID", "");

        if (USER_ID.isEmpty()) {
            USER_ID = "999";
        }
    }

    /**
     * Created on the UI thread, so messages from the worker are handled there. Message 0 means a
     * network or parse failure, 1 a server-reported failure, and 2 success, which returns
     * RESULT_OK and closes the activity; each case first hides the progress bar.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            PBar.setProgress(0);
            PBar.setVisibility(View.GONE);
            switch (msg.what) {
                case 0:
                    Log.e("GOOGLE", "網路不通");
                    showDialog("網路不通!或是輸入錯誤!找不到相關資料!!!");
                    break;
                case 1:
                    Log.e("GOOGLE", "寫入盤點單-作業失敗");
                    showDialog("寫入盤點單-作業失敗!!!");
                    break;
                case 2:
                    Log.e("GOOGLE", "寫入盤點單:");
                    // qty1 here is the value that was sent, so after merge option 2 it includes
                    // the previous count.
                    Toast.makeText(HT2.this, "OK 寫入盤點單," + String.valueOf(qty1) + "!!! ", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK, intent);
                    finish();
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonEnter_HT2:
                InputQty_Handle();
                break;
            // Undo resets the entry to 0, so the difference becomes minus the system quantity
            // (quantity 12 gives -12.0), and the Enter button gets back its first label; nothing
            // is sent.
            case R.id.buttonUNDO_HT2:
                qty = Double.parseDouble(TextQty01.getText().toString());
                qty1 = 0;
                EditQty02.setText(Integer.toString(0));
                qty2 = qty1 - qty;
                TextQty03.setText(String.valueOf(qty2));
                B2.setText("輸入盤點量");
                break;
            case R.id.buttonHome_HT2:
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
            case R.id.buttonStorage_HT2:
                Storage_Handle();
                break;
        }
    }//OncClick

    /**
     * Parses both quantities, so system 10 and entered 7 give a difference of -3.0, and then
     * either writes or asks first. Any failure, such as an empty or non-numeric entry, only shows
     * a toast and nothing is sent.
     */
    private void InputQty_Handle() {
        try {
            qty = Double.parseDouble(TextQty01.getText().toString());

            qty1 = Double.parseDouble(EditQty02.getText().toString());

            qty2 = qty1 - qty;

            TextQty03.setText(String.valueOf(qty2));
            B2.setText("確認寫入盤點");

            if (STATUSx.equals("1")) {
                Log.e("GOOGLE", "檢查是否已經盤點過狀態=" + STATUSx);
                QueryDialogx();
            } else {
                doWriteHT();
            }
        } catch (Exception e) {
            Toast.makeText(HT2.this, "盤點數量:=空白錯誤!!!! ", Toast.LENGTH_LONG).show();
        }//end try

    }

    /**
     * Copies item, location and the three quantities into finals before the thread starts, so the
     * request carries the values of this moment. Quantities go out as Double.toString text such as
     * 7.0 without encoding; the text values pass through encodeParam.
     */
    private void doWriteHT() {
        final String Item_no2 = ITEM_NO;
        final String Local2 = LOCAL;
        final String Q1 = Double.toString(qty);
        final String Q2 = Double.toString(qty1);
        final String Q3 = Double.toString(qty2);

        TextView T3 = (TextView) findViewById(R.id.textMessageHT2);

        PBar.setVisibility(View.VISIBLE);
        PBar.setProgress(40);

        T3.setText("訊息區:寫入盤點單作業中,請稍候...");

        thread = new Thread(new Runnable() {
            @Override
            public void run() {
//上傳資料
                if (FLAG3D.length() != 8) {
                    FLAG3D = "";
                }

                HttpURLConnection connection = null;

                try {
                    String qItem = encodeParam(Item_no2);
                    String qLocal = encodeParam(Local2);
                    String qEmp = encodeParam(EMP_NO);
                    String qFlag = encodeParam(FLAG3D);
                    URL url = new URL(
                            urlstr2 +
                                    "ITEM_NO=" + qItem + "&LOCAL=" + qLocal +
                                    "&QTY01=" + Q1 + "&QTY02=" + Q2
                                    + "&QTY03=" + Q3 + "&STATUS=" + String.valueOf(iOper) + "&EMP_NO=" + qEmp + "&FLAG3D=" + qFlag
                    );

                    Log.e("GOOGLE",
                            urlstr2 +
                                    "ITEM_NO=" + qItem + "&LOCAL=" + qLocal +
                                    "&QTY01=" + Q1 + "&QTY02=" + Q2
                                    + "&QTY03=" + Q3 + "&STATUS=" + String.valueOf(iOper) + "&EMP_NO=" + qEmp + "&FLAG3D=" + qFlag
                    );


                    connection = (HttpURLConnection) url.openConnection();

                    // getInputStream performs the request; an HTTP error status or a network
                    // failure throws and ends in the catch as message 0.
                    InputStream is = connection.getInputStream();
                    // The \\A delimiter makes next() return the whole body as one token; an empty
                    // body throws NoSuchElementException, which is also reported as message 0.
                    String JSonStr = new Scanner(is).useDelimiter("\\A").next();

                    Log.e("GOOGLE", JSonStr);
                    JSONObject jsonObject2 = new JSONObject(JSonStr);
                    // Only SUCCESS equal to "-1" counts as a failure and any other value as
                    // success; a missing key throws JSONException.
                    String sG = jsonObject2.getString("SUCCESS");
                    if (sG.equals("-1")) {
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Log.e("Test", String.valueOf(e.getMessage()));
                    // Views may only be changed on the UI thread, so the message area is updated
                    // through post.
                    final TextView T2 = (TextView) findViewById(R.id.textMessageHT2);
                    T2.post(new Runnable() {
                        @Override
                        public void run() {
                            T2.setText("訊息區:網路不通!或是輸入錯誤!找不到相關資料");
                        }
                    });
                    Message msg = new Message();
                    msg.what = 0;
                    mHandler.sendMessage(msg);
                } finally {
                    connection.disconnect();
                }
                // Cleared once the worker has finished, whatever the outcome.
                thread = null;
            }
        });
        thread.start();
    }

    /**
     * Applies UTF-8 form encoding, so spaces become + and non-ASCII characters are
     * percent-escaped; String.valueOf turns null into the text "null".
     */
    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Reached only when STATUS is "1". With FLAG3D nonempty and qty5 nonzero it offers three
     * choices, otherwise two. Each choice sets iOper and calls doWriteHT.
     */
    private void QueryDialogx() {
        String Mesx1 = "";
        String Mesx2 = "2.[合併數量]";
        // The non-short-circuit & evaluates both sides, but the result matches &&.
        boolean bFlag3D = (!FLAG3D.isEmpty()) & (qty5 != 0);

        if (bFlag3D) {
            Mesx1 = "已經盤點是否:\r\n" + "1.[合併門市盤量],庫房(扣POS量)" + "\r\n" + "2.[合併倉庫盤量],(不扣POS量)" + "\r\n" + "3.[覆蓋取代]" + " ?";

        } else {
            Mesx1 = "已經盤點是否:\r\n" + "2.[合併數量]" + "\r\n" + "3.[覆蓋取代]" + " ? ";
        }

        Log.e("GOOGLE", "詢問:2.[合併數量]/3.[覆蓋取代]");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        if (bFlag3D) {
            // %s prints each double in Double text form, so 4 appears as 4.0.
            builder.setTitle("訊息通知").setMessage
                    (String.format(Mesx1 + "\r\n" + "前次盤點:%s \r\n上次盤點後交易量:%s", qty3, qty5));
        } else {
            builder.setTitle("訊息通知").setMessage
                    (String.format(Mesx1 + "\r\n" + "前次盤點:%s", qty3));

        }
        if (bFlag3D) {
            // Option 1 re-reads the entry and sends it without adding the previous count; only
            // STATUS=5 marks it apart from an overwrite.
            builder.setPositiveButton("1.合併門市盤量", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Log.d("Test", "1.[合併門市盤量]");
                    qty1 = Double.parseDouble(EditQty02.getText().toString());
                    qty2 = qty1 - qty;
                    TextQty03.setText(String.valueOf(qty2));
                    EditQty02.setText(String.valueOf(qty1));
                    iOper = 5;
                    doWriteHT();

                }
            });
            // The second button gets this different label only in the three-choice layout.
            Mesx2 = "2.合併倉庫盤量";
        }
        // Option 2 (iOper 6) adds the previous count locally before sending, e.g. previous 4 plus
        // entered 3 sends QTY02=7.0. The field keeps the entered 3, so a retry after a failed
        // write adds the previous count once, not twice.
        builder.setNegativeButton(Mesx2, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d("Test", "2.[合併倉庫盤量]");
                qty1 = Double.parseDouble(EditQty02.getText().toString());
                EditQty02.setText(String.valueOf(qty1));
                qty1 = qty1 + qty3;
                qty2 = qty1 - qty;
                TextQty03.setText(String.valueOf(qty2));
                iOper = 6;
                doWriteHT();
            }
        });
        // Overwrite sends the values computed in InputQty_Handle unchanged, marked with STATUS=2.
        builder.setNeutralButton("3.覆蓋取代", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d("Test", "3.[覆蓋取代]");
                iOper = 2;
                doWriteHT();

            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Fills the dialog with the current location by cutting the four-character prefix "儲位: " from
     * the label, so "儲位: A01" gives "A01".
     */
    private void Storage_Handle() {

        Log.e("GOOGLE", "輸入儲位:");
        final TextView LOCAL2 = (TextView) findViewById(R.id.textLOCAL2);
        final String StorageLOCAL = LOCAL2.getText().toString().substring(4).trim();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("訊息通知").setMessage("輸入儲位:");
        final EditText input = new EditText(this);
        input.setText(StorageLOCAL);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d("Test", "OK");
                // The new location is only kept in memory and goes to the server with the next
                // count write; an empty entry is refused and LOCAL keeps its old value.
                String newLOCAL = input.getText().toString().trim().toUpperCase();
                if (!newLOCAL.isEmpty()) {
                    LOCAL = newLOCAL;
                    LOCAL2.setText("儲位: " + LOCAL);
                    Toast.makeText(HT2.this, "儲位=" + LOCAL + " ,必需盤點後才寫入!!!! ", Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(HT2.this, "儲位=空白錯誤!!!! ", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("放棄", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Log.d("Test", "放棄");
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Shows a single-button alert and copies the same text into the message area, replacing any
     * text the worker posted there just before.
     */
    private void showDialog(String Messages) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("訊息通知").setMessage(Messages);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        TextView T2 = (TextView) findViewById(R.id.textMessageHT2);
        T2.setText("訊息區:" + Messages);
    }

}
