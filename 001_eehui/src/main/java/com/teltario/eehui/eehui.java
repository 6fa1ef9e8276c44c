/*
 * Shows a crash notice when the activity is started with action "com.teltario.ssr.ui". The int
 * extra "type" picks a title from SSR_TITLE, and only types 0, 2 and 4 open an alert whose message
 * is the current local time. Pressing CLOSE finishes the activity, and onDestroy then ends the
 * whole process.
 */
package com.teltario.eehui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class eehui extends Activity {

  /**
   * Indexed by type; only the even crash titles are ever shown by this class.
   */
  private static final String[] SSR_TITLE = {"Modem Crash", //0
                                             "Modem Restart Finish",//1
                                             "Pronto Crash",//2
                                             "Pronto Restart Finish",//3
                                             "LPASS Crash",//4
                                             "LPASS Restart Finish"};//5
  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	Intent intent = getIntent();
	if("com.teltario.ssr.ui".equals(intent.getAction())){
	    // A missing extra gives -1, which reaches the default branches, so no dialog appears.
	    int type = intent.getIntExtra("type",-1);
	    openOptionsDialog(type);
	}
    }

    private static String localtime(){
	Calendar cal = Calendar.getInstance();
	SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	return sdf.format(cal.getTime());
    }
    
    protected void onDestroy() {
      super.onDestroy();
      // Ends the entire app process, not just this activity.
      android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Types 0, 2 and 4 get a timestamp; any other value gets "error type", which openOptionsDialog
     * never displays.
     */
    private static String DisplayMessage(int type){
	String Message;
	switch (type){
	case 0:
	case 2:
	case 4:
	     Message = localtime();
	     break;
	default:
	     Message = "error type";
	     break;
	}     
       return Message;
    }
    private void openOptionsDialog(int type) {
      String Message = DisplayMessage(type);
      switch (type){
      case 0:
      case 2:
      case 4:
	// Type indexes SSR_TITLE directly, so this case list must stay within indices 0 to 5.
	new AlertDialog.Builder(this)
	.setTitle(SSR_TITLE[type])
	.setMessage(Message)
	.setPositiveButton("CLOSE",
			   new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialoginterface, int i) {
			       finish();
			     }
			   })
	      .show();  
	break;
      default:
	break;
      }

    }    
}
