/*
 * Shows a restart-finish notice for types 1, 3 and 5, using the same intent action and "type"
 * extra as the crash dialog. The message is a local timestamp followed by every line of the kernel
 * parameter file /sys/module/subsystem_restart/parameters/ssr_reason. The file is read
 * synchronously in onCreate before the dialog opens. Pressing CLOSE finishes the activity, and
 * onDestroy kills the process.
 */
package com.teltario.eehui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class reason extends Activity {

  /**
   * Indexed by type; only the odd restart-finish titles are shown here.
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
	    // A missing extra gives -1, so no dialog is built.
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
      // Ends the whole app process once the activity is destroyed.
      android.os.Process.killProcess(android.os.Process.myPid());
    }

    private static String DisplayMessage(int type){
	String Message;
	switch (type){
	case 1:
	case 3:
	case 5:
	     File file = new File("/sys/module/subsystem_restart/parameters/ssr_reason");
	     Message = "";
	     FileReader in = null;
	     try{
		in = new FileReader(file);
		BufferedReader br = new BufferedReader(in);
		// The timestamp comes first, so a file with two lines yields three lines of message text.
		Message += localtime()+"\n";
		// readLine drops line terminators, so "\n" is added back after each line; the loop stops
		// when readLine returns null at end of file.
		for (String tmp_text; (tmp_text = br.readLine()) != null; ) {
		   Message += tmp_text + "\n";
		}
	     } catch (FileNotFoundException e){
		// A missing file gives this text alone, with no timestamp.
		Message = "FILE NOT EXIT";
		e.printStackTrace();
	     } catch (IOException e){
		// An I/O error partway through keeps the timestamp and any lines already read.
		e.printStackTrace();
	     } finally {
		// The reader is closed on every path.
		try {
		    if (in != null) in.close();
		} catch (IOException e) {
		    e.printStackTrace();
		}
	     }
      	break;
	default:
	     // Even types also land here, but openOptionsDialog shows no dialog for them.
	     Message = "error type";
	     break;
	}     
       return Message;
    }
    private void openOptionsDialog(int type) {
      String Message = DisplayMessage(type);
      switch (type){
      case 1:
      case 3:
      case 5:
	// Type indexes SSR_TITLE directly, so these cases must match DisplayMessage and stay within 0
	// to 5.
	new AlertDialog.Builder(this)
	.setTitle(SSR_TITLE[type])
	.setMessage(Message)
	.setPositiveButton("CLOSE",
			   new DialogInterface.OnClickListener() {
			     public void onClick(DialogInterface dialoginterface, int i) {
			       // Finishing leads to onDestroy, which kills the process.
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
