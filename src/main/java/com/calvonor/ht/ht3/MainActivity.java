/*
 * Works as the launcher. On creation it copies four saved settings from the private "DATA"
 * preferences into the application-wide GlobalVariable, then sends all seven buttons to one click
 * handler. Six buttons open their screen straight away. The stock-count button first opens LOGIN
 * for a result, and HT opens only when onActivityResult sees a successful sign-in. The later
 * screens read the server address from GlobalVariable, so the settings must be loaded before any
 * of them opens.
 */
package com.calvonor.ht.ht3;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;

/**
 * Launcher menu: copies the saved settings into GlobalVariable, then opens one screen per button.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code that tags the LOGIN launch, so onActivityResult can tell that answer apart from
     * others.
     */
    final int fromLOGIN = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Loads the saved settings each time the launcher is created, before any button can start
        // a screen.
        doReadDb();
        int[] ids = {R.id.buttonHT_MAIN, R.id.buttonFG_MAIN, R.id.buttonINV_MAIN, R.id.buttonACT_MAIN,
                R.id.buttonDownLoad_MAIN, R.id.buttonIPSet_MAIN, R.id.buttonSetting_MAIN};
        for (int id : ids) {
            ((Button) findViewById(id)).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.buttonHT_MAIN:
                intent.setClass(this, LOGIN.class);
                intent.putExtra("Init", "HT");
                // Returns instead of breaking, so the shared startActivity below is skipped and HT
                // waits for LOGIN's answer.
                startActivityForResult(intent, fromLOGIN);
                return;
            case R.id.buttonFG_MAIN:
                intent.setClass(this, FG.class);
                // FG is told it was opened from the menu, and FGTest shows that the pick list it
                // opens carries the same Init value.
                intent.putExtra("Init", "Main");
                break;
            case R.id.buttonINV_MAIN:
                intent.setClass(this, INV.class);
                break;
            case R.id.buttonACT_MAIN:
                intent.setClass(this, ACT.class);
                break;
            case R.id.buttonDownLoad_MAIN:
                intent.setClass(this, DownLoad.class);
                break;
            case R.id.buttonIPSet_MAIN:
                intent.setClass(this, IPSet.class);
                break;
            case R.id.buttonSetting_MAIN:
                intent.setClass(this, Setting.class);
                break;
        }
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // LOGIN's RESULT_OK means the user is signed in: the count screen opens.
        if (requestCode == fromLOGIN && resultCode == RESULT_OK) {
            startActivity(new Intent(this, HT.class));
        }
    }

    private void doReadDb() {
        SharedPreferences settings = getSharedPreferences("DATA", MODE_PRIVATE);
        GlobalVariable GV = (GlobalVariable) getApplicationContext();
        // A missing key reads as an empty string, never null. The user name is stored under the
        // key USER_NA.
        GV.setIp_Address(settings.getString("IP_Address", ""));
        GV.setHQIp_Address(settings.getString("HQIP_Address", ""));
        GV.setUSER_ID(settings.getString("USER_ID", ""));
        GV.setUSER_NAME(settings.getString("USER_NA", ""));
    }
}
