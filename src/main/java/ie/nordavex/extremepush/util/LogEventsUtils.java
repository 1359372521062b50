/*
 * Routes library log messages to up to three places: a timestamped line appended to a text file
 * under external Documents, Logcat, and a broadcast restricted to the app's own package. init must
 * run first, because it stores the application context and reads the Logcat and broadcast flags;
 * until then both flags are false and nothing is written to file. The file-logging preference is
 * instead read on every write, and ReadFile returns the whole file.
 */
package ie.nordavex.extremepush.util;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Locale;

public class LogEventsUtils {

    static final String TAG = "Logging";
    /**
     * Prefixed to Logcat tags and to broadcast text, but not to file lines.
     */
    private static String mPrefix = "[XPush]-";
    /**
     * Null when init received null or failed; every file write and broadcast is skipped while it
     * is null or cleared.
     */
    private static WeakReference<Context> mContextHolder;
    /**
     * Read only in init, so a later change to the stored preference takes effect only after init
     * runs again.
     */
    private static boolean mLogIntents;
    private static boolean mLogs;

    public static void init(Context context)
    {
        if (context!=null){

            try{
                // The application context lives as long as the process, so the weak reference
                // stays reachable without holding on to an Activity.
                mContextHolder = new WeakReference<>(context.getApplicationContext());
                mLogIntents = SharedPrefUtils.getLogIntentsEnabled(context);
                mLogs = SharedPrefUtils.getLogsEnabled(context);

            }catch (NullPointerException ignored){
                // A NullPointerException while reading preferences leaves logging to Logcat only;
                // both flags keep their earlier values.
                mContextHolder = null;
                Log.d(mPrefix+"LogEventsUtils", "LogEventsUtils failed to initialise");
            }
        }else{
            mContextHolder = null;
        }
    }

    public static void sendLogTextMessage(String tag, String msg)
    {
        // The file write is tried whatever mLogs says, since writeToFile checks its own
        // preference.
        writeToFile(tag+" - "+msg);

        if(mLogs){
            Log.d(mPrefix+tag, msg);
        }

        if (mContextHolder!=null&&mContextHolder.get()!=null){

            Context context = mContextHolder.get();

            // Checked again because the weak reference can be cleared between the two get() calls.
            if (context==null) return;

            if (mLogIntents){
                // setPackage limits delivery to receivers in this app's own package.
                Intent intent = new Intent("ie.nordavex.extremepush.action_event_message").putExtra("extras_message", mPrefix + msg).setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }

    }

    public static void sendLogErrorMessage(String tag, String msg)
    {
        writeToFile(tag+" - "+msg);

        if(mLogs){
            Log.e(mPrefix+tag, msg);
        }

        if (mContextHolder!=null&&mContextHolder.get()!=null){

            Context context = mContextHolder.get();

            if (context==null) return;

            if (mLogIntents){
                Intent intent = new Intent("ie.nordavex.extremepush.action_event_message").putExtra("extras_message", mPrefix + msg).setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * The stack trace string is used as the text for both the file and the broadcast.
     */
    public static void sendLogErrorMessage(String tag, Throwable e)
    {
        writeToFile(tag+" - "+Log.getStackTraceString(e));

        if(mLogs){
            Log.e(mPrefix+tag, "Exception: ", e);
        }

        if(mContextHolder!=null&&mContextHolder.get()!=null){

            Context context = mContextHolder.get();

            if (context==null) return;

            if (mLogIntents){
                Intent intent = new Intent("ie.nordavex.extremepush.action_event_message").putExtra("extras_message", mPrefix + Log.getStackTraceString(e)).setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    }

    public static void sendLogErrorMessage(String tag, String msg, Throwable e)
    {
        // Here the file receives only msg, while the broadcast carries only the stack trace and
        // Logcat gets both.
        writeToFile(tag+" - "+msg);

        if(mLogs){
            Log.e(mPrefix+tag, msg, e);
        }

        if (mContextHolder!=null&&mContextHolder.get()!=null){

            Context context = mContextHolder.get();

            if (context==null) return;

            if (mLogIntents){
                Intent intent = new Intent("ie.nordavex.extremepush.action_event_message").putExtra("extras_message", mPrefix + Log.getStackTraceString(e)).setPackage(context.getPackageName());
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * Computed once when the class loads; with a storage root of /storage/emulated/0 the log file
     * becomes /storage/emulated/0/Documents/XPushLogsTxt.txt.
     */
    static final String path = Environment.getExternalStorageDirectory()+"/Documents/";
    static final String  fileName = "XPushLogsTxt.txt";


    /*
    Writes the log statements to file
     */
    public static boolean writeToFile(String logMessage){

        try{
            // Returns true only when a line was appended; it returns false when there is no
            // context, file logging is off, or an I/O error occurs.
            if (mContextHolder!=null&&mContextHolder.get()!=null){
                if (!SharedPrefUtils.getFileLogsEnabled(mContextHolder.get())) return false;
                // Each entry is the timestamp, a tab, then the message.
                String data = getTimeStamp() + "\t" + logMessage;
                File docDir = new File(path);
                // The result of mkdir is ignored; an existing folder is left as it is.
                docDir.mkdir();

                File logFile = new File(path + fileName);

                if(!logFile.exists())
                {
                    logFile.createNewFile();
                }

                //true to set append to file flag
                FileOutputStream ops = new FileOutputStream(logFile, true);

                // The platform separator keeps each entry on its own line.
                data += System.getProperty("line.separator");

                ops.write(data.getBytes());

                ops.close();

                return true;
            }
        }catch (FileNotFoundException e){
            // Logs straight to Logcat rather than through sendLog methods, which would call
            // writeToFile again.
            Log.d(TAG, e.getMessage());
        }catch (IOException e){
            Log.d(TAG, e.getMessage());
        }

        return false;
    }

    /*
    Reads and returns log statements from file
     */
    public static String ReadFile()
    {
        // Stays null when the file is missing or cannot be read; the file-logging preference is
        // not checked here.
        String log = null;

        try{
            FileInputStream fis = new FileInputStream(new File(path + fileName));
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder contents = new StringBuilder();
            String line;
            while((line = bufferedReader.readLine()) != null)
            {
                // readLine strips line endings, so the separator is added back, and the result
                // ends with one.
                contents.append(line + System.getProperty("line.separator"));
            }

            fis.close();
            log = contents.toString();
            bufferedReader.close();

        }catch (FileNotFoundException e){
            Log.d(TAG, e.getMessage());
        }catch (IOException e){
            Log.d(TAG, e.getMessage());
        }

        return log;
    }

    /*
     Get a formatted timestamp for log statements
    */
    public static String getTimeStamp()
    {
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        calendar.setTimeInMillis(System.currentTimeMillis());
        // In this pattern kk is a 1–24 hour, so half past midnight shows as 24:30:00.
        return DateFormat.format("dd-MM-yyyy kk:mm:ss", calendar).toString();
    }

    /*
    Enable/Disable the logging of all log statements to File.
     */
    public static void setFileLogsEnabled(Context context, boolean isEnabled){
        // Takes effect on the next write, because writeToFile reads this preference on every call.
        SharedPrefUtils.setFileLogsEnabled(isEnabled, context);
    }

}
