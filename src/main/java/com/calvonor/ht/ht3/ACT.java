/*
 * Collects a start date, an end date and a three-way filter, opens QRY_INV to run a query, and
 * when that screen returns OK, opens ACT2 with the TRN_NO and I_FLAT it sent back. onCreate binds
 * all four buttons to onClick, which switches on the view id. The two Date buttons fill the date
 * fields from a picker, the clear button empties them, and Enter turns both dates into yyyyMMdd
 * and packs them into the extras. onActivityResult forwards the returned values to ACT2, with Init
 * set to "ACT".
 */
package com.calvonor.ht.ht3;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * The activity is its own click listener, so every button registered in onCreate lands in the
 * single onClick switch.
 */
public class ACT extends AppCompatActivity implements View.OnClickListener{					// 調整作業

	/**
	 * Set to today each time a Date button is pressed, only to seed the picker's first selection;
	 * nothing else reads them.
	 */
	private int mYear, mMonth, mDay;
	/**
	 * Declared as TextView but bound to the layout's EditText views; they hold the typed or picked
	 * dates that Enter reads and CLR_FIELD empties.
	 */
	private TextView dateText, dateText2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_act);
	    
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	    // setSupportActionBar must run first, or getSupportActionBar would have no toolbar to
	    // return here.
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

//**************************************************************************************************		
//	 設定按鈕 Button
//**************************************************************************************************
	    Button B2 = (Button) findViewById(R.id.buttonCLR_ACT);					//取出 清除按鈕
	    B2.setOnClickListener(this);												//產生監聽物件
//**************************************************************************************************
	    Button B1 = (Button) findViewById(R.id.buttonEnter_ACT);						//取出 Enter按鈕
	    B1.setOnClickListener(this);												//產生監聽物件
//**************************************************************************************************		
	    /*-----------------------*/
	    Button B3 = (Button) findViewById(R.id.buttonINV_Date_ACT);		//取出 Date按鈕
	    B3.setOnClickListener(this);												//產生監聽物件
	    /*-----------------------*/
	    Button B4 = (Button) findViewById(R.id.buttonINV_Date2_ACT);		//取出 Date按鈕
	    B4.setOnClickListener(this);												//產生監聽物件
	    /*-----------------------*/
	    dateText = (EditText) findViewById(R.id.editPUR_DATE1_ACT);  					//產生物件
	    // Both fields must be bound here before any click, since onClick, CLR_FIELD and the picker
	    // callbacks use them directly.
	    dateText2 = (EditText) findViewById(R.id.editPUR_DATE2_ACT);		
	}
//**************************************************************************************************	
//		處理按鍵
//**************************************************************************************************
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			
		case R.id.buttonCLR_ACT:									//點擊 清除
			CLR_FIELD();												//呼叫清除畫面副程式
			break;	
			
		case R.id.buttonEnter_ACT:									//點擊 Enter
/*------------------------------------------------------------------------------------------------*/
			String D1 = dateText.getText().toString();					//取入起始日期
			String D2 = dateText2.getText().toString();					//取入結束日期
			
			// 日期無法解析時沿用今天
			SimpleDateFormat sdFormat = new SimpleDateFormat("yyyy/MM/dd");
			// Each Date starts as the current time, so it is the fallback value for its own field.
			java.util.Date date1 = new java.util.Date();
			java.util.Date date2 = new java.util.Date();
			try {
				// The default dates stay in force when parsing fails, each date on its own, so a
				// bad D1 does not keep a good D2 from being read. An empty field also fails to
				// parse and falls back to today.
				date1 = sdFormat.parse(D1);
			}catch(ParseException e) {
				e.printStackTrace();
			}
			try {
				date2 = sdFormat.parse(D2);
			}catch(ParseException e) {
				e.printStackTrace();
			}
			
			// The pattern accepts one-digit months and days, so a picked value of 2024/3/5 parses,
			// formats back as 2024/03/05 and is stripped to 20240305.
			D1 = sdFormat.format(date1).replace("/", "");		//將 yyyy/MM/dd -> yyyyMMdd
			D2 = sdFormat.format(date2).replace("/", "");
/*------------------------------------------------------------------------------------------------*/			
			RadioButton rb;
			// SWT becomes "" for the SWT0 button, "1" for SWT1 and "0" for SWT2, and it stays ""
			// when none is checked; each later check overwrites an earlier one.
			String SWT = "";
			rb=(RadioButton)findViewById(R.id.radioButtonSWT0_ACT);
			if (rb.isChecked()) SWT="";
			rb=(RadioButton)findViewById(R.id.radioButtonSWT1_ACT);//ON
			if (rb.isChecked()) SWT="1";
			rb=(RadioButton)findViewById(R.id.radioButtonSWT2_ACT);//OFF
			if (rb.isChecked()) SWT="0";
/*------------------------------------------------------------------------------------------------*/
			Intent intent = new Intent();
	    	intent.setClass(ACT.this, QRY_INV.class);
	    	Bundle bundle = new Bundle();
	    	bundle.putString("Init", "ACT");						//資料傳遞
	    	bundle.putString("PUR_DATE1", D1);
	    	bundle.putString("PUR_DATE2", D2);
	    	// EMP_NO and TRN_NO are sent empty, so this screen passes no employee or transaction
	    	// number to the query.
	    	bundle.putString("EMP_NO", "");
	    	bundle.putString("SWT", SWT);
	    	bundle.putString("TRN_NO", "");
	    	
	    	bundle.putString("I_FLAT", "21");
	    	
	        intent.putExtras(bundle);
	    	// Request code 0 is used here and again for ACT2, and onActivityResult does not check
	    	// it.
	    	startActivityForResult(intent,0);
	        break;
/*------------------------------------------------------------------------------------------------*/
	    case R.id.buttonINV_Date2_ACT:								//調整作業 按下Date按鈕
	    	Calendar c2 = Calendar.getInstance();
	    	mYear = c2.get(Calendar.YEAR);
	    	// Calendar.MONTH is zero-based, as DatePickerDialog expects, so it goes in unchanged;
	    	// the listener adds 1 when writing the text.
	    	mMonth = c2.get(Calendar.MONTH);
	    	mDay = c2.get(Calendar.DAY_OF_MONTH);
	    	new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
	    		@Override
	    		public void onDateSet(DatePicker view ,int year,int monthOfYear,int dayOfMonth) {
	    			// Writes y/M/d without zero padding. For example, year 2024, monthOfYear 2 and
	    			// day 5 give "2024/3/5", which the Enter branch still parses.
	    			dateText2.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
	    		}
	    	},mYear,mMonth,mDay).show();
	    	break;
	    /*--------------------------------------------------------------------*/
	    case R.id.buttonINV_Date_ACT:								//調整作業 按下Date按鈕
	    	Calendar c = Calendar.getInstance();
	    	mYear = c.get(Calendar.YEAR);
	    	mMonth = c.get(Calendar.MONTH);
	    	mDay = c.get(Calendar.DAY_OF_MONTH);
	    	new DatePickerDialog(this,new DatePickerDialog.OnDateSetListener() {
	    		@Override
	    		public void onDateSet(DatePicker view ,int year,int monthOfYear,int dayOfMonth) {
	    			dateText.setText(year + "/" + (monthOfYear + 1) + "/" + dayOfMonth);
	    		}
	    	},mYear,mMonth,mDay).show();
	    	break;
		}
	}
//**************************************************************************************************	
//		清除 
//**************************************************************************************************
	private void CLR_FIELD() {
    	
    	// With both fields empty, a following Enter falls back to today for each date.
    	dateText.setText("");
    	dateText2.setText("");
	}

//**************************************************************************************************	
//		接收回傳的資料
//**************************************************************************************************
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Any other result code, such as a cancel, does nothing and leaves this screen showing.
	    if(resultCode == RESULT_OK) {											//查詢成功回傳
	    	Log.w("GOOGLE", "QRY->成功執行查詢作業");

	    	// getExtras() is used without a check, so a RESULT_OK reply must carry extras.
	    	String TRN_NO = data.getExtras().getString("TRN_NO");
	    	String I_FLAT = data.getExtras().getString("I_FLAT");
            
/*------------------------------------------------------------------------------------------------*/		    
        	Intent intent = new Intent();							//處理新頁面 (ACT2)
	    	intent.setClass(ACT.this, ACT2.class);					//將選取的 TRN_NO資料傳到ACT2
	    	Bundle bundle = new Bundle();
	    	bundle.putString("Init", "ACT");
	    	bundle.putString("TRN_NO", TRN_NO);
        	bundle.putString("I_FLAT", I_FLAT);
	        intent.putExtras(bundle);
	    	// Because requestCode is ignored, a RESULT_OK from ACT2 also arrives here and reopens
	    	// ACT2 with the TRN_NO and I_FLAT that ACT2 returned.
	    	startActivityForResult(intent,0);
	    	
          Log.w("GOOGLE", "startActivityForResult");
	    }
	}	
/*------------------------------------------------------------------------------------------------*/
}
