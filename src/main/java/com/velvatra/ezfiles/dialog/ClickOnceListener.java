/*
 * Lets a dialog button act only on its first click: onClick passes the first call to handleClick
 * and sets the flag, and later calls only send a one-time debug report naming the concrete
 * listener class.
 */
package com.velvatra.ezfiles.dialog;

import android.content.DialogInterface;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

public abstract class ClickOnceListener implements DialogInterface.OnClickListener {

    boolean clicked=false;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if(!clicked){
            handleClick(dialog,which);
            // The flag is set after handleClick returns, so if handleClick throws, the next click
            // runs it again.
            clicked =true;
        }else{
            ReportBuilder reportBuilder= Reporter.create();
            reportBuilder.setOnce();
            reportBuilder.debug("onClick called more than once");
            reportBuilder.setData(getClass().getName());
            reportBuilder.send();
        }
    }

    public abstract void handleClick(DialogInterface dialog,int which);
}
