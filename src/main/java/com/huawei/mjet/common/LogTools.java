/*
 * Static logging helper that sends each call to Logcat and, once switched on, also appends a
 * timestamped line to a per-day text file on external storage. Every public level method funnels
 * into writeLog with a one-letter level. The shared static flags decide what happens there, so
 * nothing is written until switchOn has run. switchOn turns on both Logcat and file output
 * together, and switchOff turns both off and then prunes one old file through delFile.
 */
package com.huawei.mjet.common;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日志工具类
 *
 */
public class LogTools {
	//日志开关,默认为false
    private static Boolean enabled = false;
    // 是否写本地
    private static Boolean fileLogging = false;
    //记录日志级别
    private static char level = 'v';
    //要记录到文件中写到的日志内容路径
    private static String logDir = android.os.Environment.getExternalStorageDirectory().toString() + "/MEAP/";
    
    //保留天数
    private static int keepDays = 7;
    //日志文件名称
    private static String fileName = "Mjet_LogTools.txt";
    
    //时间规则
    private static SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    //日期规则
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * 开启日志调试
     */
    @SuppressWarnings("unused")
	public static void switchOn() {
        // Acts only when logging is currently off, and turns on file output at the same time, so
        // file logging cannot be enabled on its own here.
        if (enabled == false) {
            enabled = true;
            fileLogging = true;
        }
    }
    
    /**
     * 关闭日志调试
     */
    public static void switchOff() {
        if (enabled == true) {
            enabled = false;
            fileLogging = false;
            // Deletes only the file dated exactly keepDays before today; today's file is left in
            // place.
            delFile();
        }
    }
    
    //------------level check begin------------------------------------
    /**
     * 警告
     */
    public static void w( String tag, Object msg, Throwable tr){
        // msg.toString() runs before writeLog checks the enabled flag, so a null msg throws a
        // NullPointerException even while logging is off.
        writeLog(tag, msg.toString() , 'w', tr);
    }
    
    /**
     * 错误
     */
    public static void e( String tag, Object msg, Throwable tr){
        writeLog(tag, msg.toString() , 'e', tr);
    }

    /**
     * 调试信息
     */
    public static void d( String tag, Object msg, Throwable tr){
        writeLog(tag, msg.toString() , 'd', tr);
    }
    
    /**
     * 普通信息
     */
    public static void i( String tag, Object msg, Throwable tr){
        writeLog(tag, msg.toString() , 'i', tr);
    }
    
    /**
     * 全部
     */
    public static void v( String tag, Object msg, Throwable tr){
        writeLog(tag, msg.toString() , 'v', tr);
    }

    /**
     * 警告
     */
    public static void w( String tag, Throwable tr){
        // The Throwable-only variants log an empty message and let Logcat print the stack trace.
        writeLog(tag, "" , 'w', tr);
    }
    
    /**
     * 错误
     */
    public static void e( String tag, Throwable tr){
        writeLog(tag, "" , 'e', tr);
    }

    /**
     * 调试信息
     */
    public static void d( String tag, Throwable tr){
        writeLog(tag, "" , 'd', tr);
    }
    
    /**
     * 普通信息
     */
    public static void i( String tag, Throwable tr){
        writeLog(tag, "" , 'i', tr);
    }
    
    /**
     * 全部
     */
    public static void v( String tag, Throwable tr){
        writeLog(tag, "" , 'v', tr);
    }
    
    /**
     * 警告
     */
    public static void w( String tag, String msg){
        writeLog(tag, msg , 'w', null);
    }

    /**
     * 错误
     */
    public static void e( String tag, String msg){
        writeLog(tag, msg , 'e', null);
    }
    
    /**
     * 调试信息
     */
    public static void d( String tag, String msg){
        writeLog(tag, msg , 'd', null);
    }

    /**
     * 普通信息
     */
    public static void i( String tag, String msg){
        writeLog(tag, msg , 'i', null);
    }

    /**
     * 全部
     */
    public static void v( String tag, String msg){
        writeLog(tag, msg , 'v', null);
    }
    //------------level check end------------------------------------

    private static void writeLog(String tag, String msg, char level, Throwable tr){
        // Does nothing while disabled. With the filter field at 'v', each of e, w, d and i reaches
        // its own branch. Any call that matches no branch still falls through to Log.v instead of
        // being dropped.
        if (enabled) {
        	//输出到LogCat
            if ('e' == level && ('e' == LogTools.level || 'v' == LogTools.level)) {
                Log.e(tag, msg, tr); 
            } else if('w' == level && ('w' == LogTools.level || 'v' == LogTools.level)){
                Log.w(tag, msg, tr);
            } else if ('d' == level && ('d' == LogTools.level || 'v' == LogTools.level)) {
                Log.d(tag, msg, tr);
            } else if ('i' == level && ('d' == LogTools.level || 'v' == LogTools.level)) {
                Log.i(tag, msg, tr);     
            } else {
                Log.v(tag, msg, tr); 
            }
            if (fileLogging) {
                //以文件名yyyy-MM-dd_Mjet_LogTools.txt格式存放
            	Date consDate = new Date();
                // One file per calendar day, named as the yyyy-MM-dd date, then an underscore,
                // then fileName.
                String fileNameDate = dateFormat.format(consDate) + "_";
                // The fields are separated by four spaces, and the Throwable is not written to the
                // file, only to Logcat.
                String fileText = "[" + timeFormat.format(consDate) + "]"+"    "+"[" + level + "]" + "    "+ tag + "    "  + msg;
                File logFile = new File(logDir, fileNameDate + fileName);
                File dir = new File(logFile.getParent());
                // Creates the directory on the first write so that FileWriter does not fail on a
                // missing path.
                if(!dir.exists()){
                	dir.mkdirs();
                }
                
                FileWriter filerWriter;
    			try {
    				// Append mode keeps earlier entries. Each call opens and closes the file
    				// again, so every line is flushed at once.
    				filerWriter = new FileWriter(logFile, true);
    				BufferedWriter bufWriter = new BufferedWriter(filerWriter);
                    bufWriter.write(fileText);  
                    bufWriter.newLine();
                    bufWriter.close();
                    filerWriter.close();
    			} catch (IOException e) {
    				// Write failures are only printed, so a logging error never reaches the
    				// caller.
    				e.printStackTrace();
    			}  
            }
        }
        
    }
    
    /**
     * 删除n天以前文件
     */
    public static void delFile() {
        String saveDay;
        Date date = new Date();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar is lenient by default, so a negative day rolls back. For example, day 3 minus 7
		// gives -4, which becomes the date seven days earlier in the previous month.
		calendar.set(Calendar.DAY_OF_MONTH, calendar.get(Calendar.DAY_OF_MONTH)
				- keepDays);
		saveDay = dateFormat.format(calendar.getTime());
		// Only the file for that one exact date is removed, so files older than keepDays stay on
		// disk.
		File logFileTagDir = new File(logDir, saveDay + "_" + fileName);
		if(logFileTagDir.exists()){
			logFileTagDir.delete();
		}
    }
}
