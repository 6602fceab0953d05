/*
 * Shows a JSON array of items, passed in through the "jsonString" extra, as a tappable list and
 * hands the chosen item back to the caller. onCreate turns each element into a display line plus
 * its ITEM_NO and binds both through a SimpleAdapter. A tap calls ReturnFG, which returns the item
 * number and the display line with RESULT_OK and finishes. The home button returns RESULT_CANCELED
 * instead. If parsing throws, the error is only logged and the list is left without an adapter.
 */
package com.calvonor.ht.ht3;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FG2 extends AppCompatActivity implements View.OnClickListener {
 ListView listView;
    /**
     * Sent back by the home button with RESULT_CANCELED; it carries no extras.
     */
    Intent intent = new Intent();
    String xType="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fg2);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        Button B1 = (Button)findViewById(R.id.buttonHome_FG2);
        B1.setOnClickListener(this);
        Intent  bundle = getIntent();
        // The caller must supply a "jsonString" extra; HT puts the JSON array text there before
        // starting this screen.
        String  jsonStr =bundle.getExtras().getString("jsonString");
        try {
             JSONArray jsonArray = new JSONArray(jsonStr);
            int RowCount = jsonArray.length();
            // These are two arrays kept in step by row: title holds the display line and text
            // holds ITEM_NO. The click listener reads both at the tapped position, so both must
            // stay aligned with the adapter rows.
            final String title[] = new String[RowCount];
            final String text[] = new String[RowCount];
            JSONObject jsonObject;
            for (int row=0; row<RowCount; row++)
            {
                jsonObject = (JSONObject) jsonArray.get(row);
                // Each element needs ITEM_NO, NAME, PRICE, QUANTITY, UNIT and DRUGID, because
                // getString throws JSONException on a missing key and that aborts the whole list.
                // For example, ITEM_NO A1, NAME X, PRICE 10, QUANTITY 5 and UNIT box give "A1
                // ,品名:X ,售價:10 ,存量:5 ,(box)".
                title[row]=jsonObject.getString("ITEM_NO")+" ,品名:"+jsonObject.getString("NAME")
                    +" ,售價:"+jsonObject.getString("PRICE")+" ,存量:"+jsonObject.getString("QUANTITY")
                    +" ,(" +jsonObject.getString("UNIT")+")";
                // The DRUGID part is added only when that field is non-empty.
                if(!jsonObject.getString("DRUGID").isEmpty())
                {
                    title[row]=title[row]+" ,健保碼:"+jsonObject.getString("DRUGID");
                }
                text[row] = jsonObject.getString("ITEM_NO");
            }
            listView =(ListView)findViewById(R.id.ListViewFG2);
            ArrayList<HashMap<String, String>> AList =new ArrayList<HashMap<String, String>>();
            for(int i=0; i<RowCount; i++)
            {
                HashMap<String, String> hashMap = new HashMap<String, String>();
                hashMap.put("title", title[i]);
                hashMap.put("text", text[i]);
                AList.add(hashMap);
            }
            // The "title" and "text" keys of each map are bound to text1 and text2 of the row, in
            // that order.
            ListAdapter listAdapter = new SimpleAdapter(this, AList, android.R.layout.select_dialog_item,
                    new String[]{"title","text"},   // key ，String[]資料型態
                    new int[]{android.R.id.text1, android.R.id.text2}); //view id
            listView.setAdapter(listAdapter);
            listView.setOnItemClickListener(new ListView.OnItemClickListener(){
                public void onItemClick(AdapterView<?> parent, View view, int position, long id){
                    // position matches the array index because AList was filled in row order.
                    ReturnFG(text[position],title[position]);

                }
            });
         } catch (JSONException e) {
           Log.e("GOOGLE", e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns the item number under ITEM_NO and the whole display line, not the bare NAME field,
     * under NAME. HT's onActivityResult reads both for request code fromFG.
     */
    private void ReturnFG(String Item_no,String Namex)
    {
        Intent i = new Intent();
        Bundle b = new Bundle();
        b.putString("ITEM_NO", Item_no );
        b.putString("NAME", Namex);
        i.putExtras(b);
        setResult(RESULT_OK, i);
        finish();// 必需有這行才能結束此Activity!!!

    }


    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.buttonHome_FG2:
                // Passing the empty intent instead of null matters here. HT's onActivityResult
                // ignores null data, so this is what lets it reach its RESULT_CANCELED branch.
                setResult(RESULT_CANCELED,intent);
                finish();// 必需有這行才能結束此Activity!!!
                break;
        }
    }

}
