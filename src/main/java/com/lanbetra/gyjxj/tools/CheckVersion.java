/*
 * Reads the integer versionCode from the app's string resources through the supplied Context; text
 * that is not an integer after trimming throws NumberFormatException.
 */
package com.lanbetra.gyjxj.tools;

import android.content.Context;

import com.lanbetra.gyjxj.R;

public class CheckVersion {
   private Context context=null;
   public CheckVersion(Context context){
	   
	   this.context=context;
   }
   public int getVersion(){
	   String v=context.getString(R.string.versionCode);
	   return Integer.parseInt(v.trim());
   }
   
}
