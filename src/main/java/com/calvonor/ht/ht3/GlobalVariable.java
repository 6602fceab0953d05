/*
 * Acts as the app's Application object and carries values shared across screens: the store and
 * headquarters server addresses and the user's id, password and name. Each value has its own
 * setter and getter. Screens reach it by casting getApplicationContext(), as HT does. Every field
 * is null until something sets it.
 */
package com.calvonor.ht.ht3;

import android.app.Application;

public class GlobalVariable extends Application {
    private  String Ip_Address;  //門市Id_Address
    private  String HQIp_Address;  //總部Id_Address
    private  String USER_ID;
    private  String PASS_WORD;
    private  String USER_NAME;
    public void setIp_Address(String Ip_Address)
    {
        this.Ip_Address=Ip_Address;
    }

    public String getIp_Address(){
        return Ip_Address;
    }
    public void setHQIp_Address(String HQIp_Address)
    {
        this.HQIp_Address=HQIp_Address;
    }
    public String getHQIp_Address(){return HQIp_Address;}
    public void setUSER_ID(String USER_ID)
    {
        this.USER_ID=USER_ID;
    }
    public String getUSER_ID(){return USER_ID;}
    public void setPASS_WORD(String PASS_WORD)
    {
        this.PASS_WORD=PASS_WORD;
    }
    public String getPASS_WORD(){return PASS_WORD;}
    public void setUSER_NAME(String USER_NAME)
    {
        this.USER_NAME=USER_NAME;
    }
    public String getUSER_NAME(){return USER_NAME;}
}
