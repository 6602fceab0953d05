/*
 * Edits one detail line of a transaction and saves it back to the server. onCreate parses the row
 * JSON handed over by INV2 into the static jsonObj1 and fills the form through getItemDb. The item
 * button opens FG, and onActivityResult writes the pick into the form with a quantity of 1. Enter
 * reads the form, recomputes the total, writes the values into jsonObj1 and has GetHttp_Data send
 * them on a new thread as a TYPE=32U request to DbExec_Handle.php. On an accepted reply the
 * activity returns jsonObj1 to INV2 with RESULT_OK and finishes; failures are shown as dialogs
 * through mHandler.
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
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class INV3 extends AppCompatActivity implements View.OnClickListener {
    /**
     * Reused both to launch FG and to carry the RESULT_OK reply back to INV2.
     */
    Intent intent = new Intent();
     String ITEM_NO,SEQ,TRN_NO,SPEC;
     /**
      * These hold the values last taken from the row, the FG pick or the form; GetHttp_Data sends
      * them, not the form text.
      */
     float TOTAL=0;
     int QTY1=0;
     float PRE=0;
     String Ip_Address,USER_ID,USER_NAME,HQIp_Address;
     String urlstr;
    ProgressBar PBar;
    Thread  thread;
    /**
     * Request code for FG; onActivityResult handles only this code.
     */
    final int fromINV3=3;
    /**
     * The row being edited. onCreate replaces it with INV2's row and Enter overwrites the edited
     * keys, while the rest, such as TRN_NO and SEQ, go back to INV2 unchanged.
     */
    static JSONObject jsonObj1 = new JSONObject();
    EditText E_QTY,E_PRE,E_TOTAL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inv3);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Bundle bundle = getIntent().getExtras();
        // INV2 puts the tapped row here as JSON text.
        String jsonStr = bundle.getString("jsonString");

        //函式類
        Button B1 = (Button) findViewById(R.id.buttonITEM_NO_INV3);
        B1.setOnClickListener(this);
        Button B2 = (Button) findViewById(R.id.buttonEnter_INV3);
        B2.setOnClickListener(this);
        Button B3 = (Button) findViewById(R.id.buttonCLR_INV3);
        B3.setOnClickListener(this);
        Button B4 = (Button) findViewById(R.id.buttonHome_INV3);
        B4.setOnClickListener(this);
        E_QTY= (EditText) findViewById(R.id.editQTY_INV3);
        E_PRE = (EditText) findViewById(R.id.editTextPRICE_INV3);
        E_TOTAL = (EditText) findViewById(R.id.editTOTAL_INV3);
        // Defaults shown until getItemDb fills the form; CLR_FIELD restores the same values.
        E_QTY.setText("0");
        E_PRE.setText("0.0");
        E_TOTAL.setText("0.0");

        GlobalVariable GV = (GlobalVariable)getApplicationContext();
        Ip_Address =  GV.getIp_Address();
        HQIp_Address = GV.getHQIp_Address();
        USER_ID = GV.getUSER_ID();
        USER_NAME = GV.getUSER_NAME();
        initParameter();
        //啟動進度條
        PBar =(ProgressBar) findViewById(R.id.progressBar_INV3);
        PBar.setMax(100);
        PBar.setVisibility(View.VISIBLE);
        PBar.setProgress(40);

        try {
            // If the text is not a JSON object, the form keeps its defaults and jsonObj1 keeps its
            // previous value.
            jsonObj1 = new JSONObject(jsonStr);
            getItemDb(jsonObj1);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }


    private void initParameter(){
        // Saves go to a different handler from the one INV2 reads the list from.
        urlstr = "http://"+ Ip_Address +"/SJHT/app/DbExec_Handle.php?" ;
    }
    @Override
    public void onClick(View v) {
        // Read on every click, so Enter sends the item number shown at that moment, including one
        // typed by hand.
        ITEM_NO = ((EditText)findViewById(R.id.editITEM_NO_INV3)).getText().toString();
        switch (v.getId()) {

                case R.id.buttonITEM_NO_INV3:
                    thread = null;
                    intent.setClass(INV3.this, FG.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("Init","INV3");
                    intent.putExtras(bundle);
                    // The "Init" extra tells FG that INV3 opened it; the pick comes back in
                    // onActivityResult.
                    startActivityForResult(intent, fromINV3);
                    break;
                case R.id.buttonEnter_INV3:
                    try {
                        // Empty or non-numeric input throws NumberFormatException, which is
                        // caught below, so nothing is sent.
                        QTY1 =Integer.parseInt(((EditText)findViewById(R.id.editQTY_INV3)).getText().toString());
                        PRE = Float.parseFloat(((EditText)findViewById(R.id.editTextPRICE_INV3)).getText().toString()) ;
                        TOTAL = Float.parseFloat(((EditText)findViewById(R.id.editTOTAL_INV3)).getText().toString()) ;
                        SPEC = ((EditText)findViewById(R.id.editTextSPEC_INV3)).getText().toString();
                        // On Enter the total is recomputed as quantity times price, replacing what
                        // was typed. Example: quantity 3 and price 12.5 give 37.5, which is also
                        // written back to the form; the parse above still rejects a non-numeric
                        // total.
                        TOTAL = (QTY1 *PRE);
                        E_TOTAL.setText(String.valueOf(TOTAL));
                        // After a pick from FG the name line holds FG2's whole line, where the
                        // item's name stands between "品名:" and " ,售價".
                        String NAME = ((TextView)findViewById(R.id.textViewName_INV3)).getText().toString();
                        int nameStart = NAME.indexOf("品名:");
                        int nameEnd = NAME.indexOf(" ,售價");
                        if (nameStart > 0 && nameEnd > nameStart) {
                            // 3 is the length of "品名:". Example: "A01 品名:Tea ,售價:10" yields "Tea";
                            // a name lacking either marker, or starting with "品名:", is kept whole.
                            NAME = NAME.substring(nameStart + 3, nameEnd);
                        }
                        jsonObj1.put("ITEM_NO", ITEM_NO); //商編
                        jsonObj1.put("NAME", NAME); //品名
                        // QUANTITY, P_PRICE and TOTAL are stored as numbers rather than text; INV2
                        // reads them back with getString.
                        jsonObj1.put("QUANTITY", QTY1); //數量
                        jsonObj1.put("P_PRICE", PRE);    //售價
                        jsonObj1.put("TOTAL", TOTAL);    //合計
                        jsonObj1.put("SPEC", SPEC);    //規格
                        GetHttp_Data();
                    } catch (JSONException | NumberFormatException e) {
                        e.printStackTrace();
                    }
                    break;
                case R.id.buttonCLR_INV3:
                    CLR_FIELD();
                    break;
                case R.id.buttonHome_INV3:
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();
                    break;
            }
    }

    /**
     * Resets only the form; jsonObj1, TRN_NO and SEQ keep the loaded row, so Enter after a clear
     * still updates the same line.
     */
    private void CLR_FIELD() {
        ((EditText)findViewById(R.id.editITEM_NO_INV3)).setText("");
        ((TextView)findViewById(R.id.textViewName_INV3)).setText("");
        ((EditText)findViewById(R.id.editQTY_INV3)).setText("0");
        ((EditText)findViewById(R.id.editTextPRICE_INV3)).setText("0.0");
        ((EditText)findViewById(R.id.editTOTAL_INV3)).setText("0.0");
        ((EditText)findViewById(R.id.editTextSPEC_INV3)).setText("");
        PBar.setVisibility(View.GONE);
    }

    private void GetHttp_Data() {
        thread = new Thread(new Runnable() {

            public void run() {
                try {
                 PBar.post(new Runnable(){
                        public void run(){
                        PBar.setVisibility(View.VISIBLE);
                        PBar.setProgress(40);
                        }
                    });
                 thread = null;
                 // TRN_NO and SEQ come from the row loaded in getItemDb; the numbers are appended
                 // unencoded in Java's default text form, for example 12.5 and 37.5.
                 String Url1 = urlstr+ "TYPE=32U&TRN_NO="+ encodeParam(TRN_NO) +"&SEQ=" +encodeParam(SEQ)+ "&ITEM_NO="+encodeParam(ITEM_NO)+"&QUANTITY="+QTY1+"&P_PRICE="+PRE+"&TOTAL="+TOTAL+"&SPEC="+encodeParam(SPEC);
                 URL url =new URL(Url1);
                 Log.e("GOOGLE", Url1);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    InputStream is = connection.getInputStream();
                    // Read the whole response as one token; an empty body throws, and the catch
                    // below hides the progress bar and reports the failure.
                    String value = new Scanner(is).useDelimiter("\\A").next();
                    PBar.post(new Runnable(){
                        public void run(){
                            PBar.setVisibility(View.GONE);
                        }
                    });
                    Log.e("GOOGLE",value);
                    // The save reply must be a single JSON object; anything else throws and shows
                    // code 0.
                    JSONObject object1 = new JSONObject(value);
                    Log.e("GOOGLE","value.indexOf(\"RET:\")");
                    // As in INV2, only a "RET:" found after the first character counts as a
                    // refusal (code 1), and the form stays open.
                    if(value.indexOf("RET:")>0){
                        Message msg0 = new Message();
                        msg0.what = 1;
                        mHandler.sendMessage(msg0);

                    }else {
                        Log.e("GOOGLE","切換回到:INV2傳回去跳回上一作業");
                        //切換回到:INV2傳回去跳回上一作業
                        Bundle bundle = new Bundle();
                        // INV2 replaces its row with this object, matched by the SEQ it stored
                        // when the row was tapped.
                        bundle.putString("jsonString", jsonObj1.toString());

                        intent.putExtras(bundle);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }catch(Exception e){
                    PBar.post(new Runnable(){
                        public void run(){
                             PBar.setProgress(0);
                             PBar.setVisibility(View.GONE);
                    }

                    });
                    // getMessage() may be null, which Log.e rejects, so it is logged as text.
                    Log.e("Test",String.valueOf(e.getMessage()));
                    Message msg0 = new Message();
                    msg0.what = 0;
                    mHandler.sendMessage(msg0);

                }


            }

        });

        thread.start();
    }

    private static String encodeParam(String value) throws UnsupportedEncodingException {
        return URLEncoder.encode(String.valueOf(value), "UTF-8");
    }

    /**
     * Every key read here must be present; a missing one stops at that key and leaves the later
     * fields unset. QUANTITY must be a whole number, and P_PRICE and TOTAL must parse as floats.
     */
    private void getItemDb(JSONObject jsonObject) {
        try {
            PBar.setVisibility(View.GONE);
            TRN_NO = jsonObject.getString("TRN_NO")  ;
            SEQ =jsonObject.getString("SEQ");
            ITEM_NO = jsonObject.getString("ITEM_NO");
            QTY1 = Integer.parseInt(jsonObject.getString("QUANTITY"));
            PRE = Float.parseFloat(jsonObject.getString("P_PRICE"));
            TOTAL = Float.parseFloat(jsonObject.getString("TOTAL"));
            SPEC = jsonObject.getString("SPEC");

            ((TextView) findViewById(R.id.textViewSEQ_INV3)).setText(SEQ);

            ((EditText)findViewById(R.id.editITEM_NO_INV3)).setText(ITEM_NO);
            ((TextView)findViewById(R.id.textViewName_INV3)).setText(jsonObject.getString("NAME"));
            E_QTY.setText(String.valueOf(QTY1));
            E_PRE.setText(String.valueOf(PRE));
            E_TOTAL.setText(String.valueOf(TOTAL));
            ((EditText)findViewById(R.id.editTextSPEC_INV3)).setText(SPEC);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //從FG選取商品回來
        if(data!=null){
            if (requestCode == fromINV3 && resultCode == RESULT_OK)
            {
                String ITEM_NO = data.getExtras().getString("ITEM_NO");
                String  Namex  = data.getExtras().getString("NAME");
                // A new pick starts at quantity 1 and its total is rounded to a whole number, so a
                // price of 12.5 gives 13.0; Enter later recomputes 12.5 without rounding.
                QTY1 =1;
                PRE = Float.parseFloat(data.getExtras().getString("PRICE")) ;
                TOTAL = Math.round(QTY1 * PRE);

                ((EditText)findViewById(R.id.editITEM_NO_INV3)).setText(ITEM_NO);
                ((TextView)findViewById(R.id.textViewName_INV3)).setText(Namex);
                ((EditText)findViewById(R.id.editQTY_INV3)).setText(String.valueOf(QTY1));
                ((EditText)findViewById(R.id.editTextPRICE_INV3)).setText(String.valueOf(PRE));
                ((EditText)findViewById(R.id.editTOTAL_INV3)).setText(String.valueOf(TOTAL));
                PBar.setProgress(0);
                PBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows worker results on the main thread: code 0 for a failed request, 1 for a refused item.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg) {
            String Messages="";
            AlertDialog.Builder builder = new AlertDialog.Builder(INV3.this);
            builder.setTitle("訊息通知");
            switch (msg.what){
                case 0:
                    Log.e("GOOGLE","網路不通");
                    Messages="網路不通!或是輸入錯誤!找不到相關資料!!!";
                    break;
                case 1:
                    Log.e("GOOGLE","輸入條碼錯誤");
                    Messages="輸入條碼錯誤!找不到相關資料!!!";
                    break;
            }
           builder.setMessage(Messages);
           builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int id) {

            }
            });
             AlertDialog dialog1 = builder.create();
             dialog1.show();

        }
    };


}
