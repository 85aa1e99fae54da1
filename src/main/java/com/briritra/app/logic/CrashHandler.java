/*
 * Handles uncaught exceptions by building a text report, passing it on, and then ending the
 * process. The report holds the throwable's message, its stack frames and its direct cause's
 * frames, and is handed to pho.sendCrashInfo with the app version. uncaughtException then waits
 * half a second and calls handleException, which kills the current process.
 */
package com.briritra.app.logic;

import android.util.Log;

import com.briritra.app.BriritraApplication;

import java.util.HashMap;

public class CrashHandler  implements Thread.UncaughtExceptionHandler{

    private BriritraApplication app = null;

    private PengyouHttpOperate pho;
    public CrashHandler(BriritraApplication app){
        this.app = app;
        pho = new PengyouHttpOperate(this.app);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        ex.printStackTrace(); 
        //发送错误报告到服务器 
        sendCrashReport(ex); 
        try { 
            // Puts 500 ms between the report call and the process kill. An interrupt only cuts the
            // wait short.
            Thread.sleep(500); 
        } 
        catch (InterruptedException e) { 

        } 
        //退出程序 
        handleException(); 
    }

    private void sendCrashReport(Throwable ex){
        StringBuffer exceptionstr = new StringBuffer();
        exceptionstr.append(ex.getMessage());
        // Only the immediate cause is included and deeper causes are not walked. A null cause
        // gives an empty array, so the cause loop adds nothing.
        StackTraceElement causeStackTrace[] = ex.getCause() != null ? ex.getCause().getStackTrace() : new StackTraceElement[0];
        StackTraceElement stackTrace[] = ex.getStackTrace();
       
        for(int i=0;i<stackTrace.length;i++){
            exceptionstr.append(stackTrace[i].toString()+"\n");
            Log.i("crash",stackTrace[i].toString());
        }
        // This marker is appended even when there is no cause.
        exceptionstr.append("cause by:\n\n");
        for(int i=0;i<causeStackTrace.length;i++){
            exceptionstr.append(causeStackTrace[i].toString()+"\n");
            Log.i("crash", "cause"+causeStackTrace[i].toString());
        }

        HashMap<String,String> map = new HashMap<String,String>();

        map.put("info", exceptionstr.toString());  
        //获取程序版本号 
        map.put("appVersion", app.getVersion());

        // Any exception from sending is only logged, so uncaughtException still goes on to end the
        // process.
        try {
            Log.e("crash","in crash"+exceptionstr);
            pho.sendCrashInfo(map);
        }
        catch (Exception e) {
            e.printStackTrace(); 
            Log.d("crash","in e"+exceptionstr);
        }
    }

    private void handleException(){
        //退出程序 
        android.os.Process.killProcess(android.os.Process.myPid()); 
        System.exit(10); 
    }
}
