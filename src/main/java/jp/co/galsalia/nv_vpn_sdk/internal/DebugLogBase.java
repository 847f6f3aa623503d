/*
 * Writes the SDK's log lines through one shared java.util.logging logger, which stays null until
 * init runs. init attaches a rotating file handler, preferring external app storage and falling
 * back to internal storage. log and err turn the sender into a short source name and join the
 * message parts. log_from_jni maps native levels and file/line data onto the same logger.
 * MyLogFormatter renders each record as one line.
 */
package jp.co.galsalia.nv_vpn_sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;
import java.util.Locale;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public abstract class DebugLogBase {
    
    /**
     * Set once by init. log and err do nothing while it is null, but log_from_jni dereferences it,
     * so init must run first.
     */
    private static Logger root;
    
    /**
     * With a count above one and no %g in the pattern, FileHandler appends a generation number to
     * the file name, so up to 8 files of about 8 MB each are kept.
     */
    private final static int SPLIT_SIZE = 8 * 1024 * 1024; // 8MBまで。
    private static final int SPLIT_COUNT = 8;
    
    public static void err(Object sender, String... msgs) {
        log_common(true, sender, msgs);
    }
    
    public static void init(Context context) {
        
        root = Logger.getLogger("nv_vpn");

        Handler fh = null;
        // 外部ストレージに書き込めない場合は内部ストレージに出力する
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || SystemServices.checkWriteExternalStoragePermission(context) == PackageManager.PERMISSION_GRANTED) {
            File dir = context.getExternalFilesDir(null);
            if (dir != null) {
                String dpath = dir.getAbsolutePath();
                String filepath = dpath + File.separator + "vpn.log";
                try {
                    // The append flag true keeps existing log content across restarts instead of
                    // truncating it.
                    fh = new FileHandler(filepath, SPLIT_SIZE, SPLIT_COUNT, true);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        }
        // This branch is reached when external storage is not allowed, returns null, or the
        // handler failed to open.
        if (fh == null) {
            File dir = context.getFilesDir();
            String dpath = dir.getAbsolutePath();
            String filepath = dpath + File.separator + "vpn.log";
            try {
                fh = new FileHandler(filepath, SPLIT_SIZE, SPLIT_COUNT, true);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // If neither directory can be opened, no handler is attached, and logging stays silent.
        if (fh == null) return;

        fh.setFormatter(new MyLogFormatter());
        root.addHandler(fh);

        root.setLevel(Level.ALL);

        fh.setLevel(Level.ALL);
    }

    public static void log(Object sender, String... msgs) {
        log_common(false, sender, msgs);
    }
    
    /**
     * Both err and log route here; err logs at SEVERE and log at INFO.
     */
    private static void log_common(boolean err, Object sender, String... msgs) {
        if (root == null) return;

        if (!root.isLoggable(Level.INFO)) {
            return;
        }
        
        StringBuffer sb = new StringBuffer();

        final String packName = "jp.co.galsalia.nv_vpn_sdk.BaseApplication.";
        
        String fullname;

        if (sender != null) {
            if (sender.getClass() == String.class) {
                // String型はクラス名として扱う
                fullname = packName + sender;

            } else {
                // Class.toString gives "class a.b.Outer$Inner", so the last dot-separated part is
                // "Outer$Inner", which is cut at '$' to "Outer".
                fullname = sender.getClass().toString();
            }
        } else {
            fullname = packName + "Static";
        }

        String[] names = fullname.split("\\.");
        int len = names.length;
        String cls;
        String mtd;
        // The last part becomes the source name. For a String sender "Tunnel", the last two parts
        // are "BaseApplication" and "Tunnel".
        if (len >= 2) {
            cls = names[len-2];
            mtd = names[len-1];
        } else if (len > 1) {
            cls = names[0];
            mtd = names[1];
        } else if (len > 0) {
            cls = names[0];
            mtd = "???";
        } else {
            mtd = "???";
        }

        int pos = mtd.indexOf('$');
        if (pos > 0) {
            mtd = mtd.substring(0, pos);
        }

        for (String s : msgs) {
            if (sb.length() > 0) sb.append(",");
            sb.append(s);
        }
        
        LogRecord record;
        if (err) {
            record = new LogRecord(Level.SEVERE, sb.toString());
        } else {
            record = new LogRecord(Level.INFO, sb.toString());
        }
        // An empty method name makes the formatter print the source as "Tunnel " (the name plus a
        // trailing space).
        record.setLoggerName(mtd);
        record.setSourceClassName(mtd);
        record.setSourceMethodName("");
        root.log(record);
    }
    
    public static class MyLogRecord extends LogRecord {

        public MyLogRecord(Level level, String str) {
            super(level, str);
        }

    }

    public static class MyLogFormatter extends SimpleFormatter {
        /**
         * Arguments map to 1 date, 2 source, 3 logger name (unused), 4 level name, 5 message and 6
         * stack trace. The output looks like "Jan 05 9:03:07 Tunnel  INFO: a,b".
         */
        private static final String format = "%1$tb %1$td %1$tk:%1$tM:%1$tS %2$s %4$s: %5$s%6$s%n";

        private final Date dat = new Date();

        private MyLogFormatter() {
        }

        @Override
        public synchronized String format(LogRecord record) {
            dat.setTime(record.getMillis());
            String source;
            if (record.getSourceClassName() != null) {
                source = record.getSourceClassName();
                if (record.getSourceMethodName() != null) {
                    source += " " + record.getSourceMethodName();
                }
            } else {
                source = record.getLoggerName();
            }
            String message = formatMessage(record);
            String throwable = "";
            if (record.getThrown() != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                pw.println();
                record.getThrown().printStackTrace(pw);
                pw.close();
                throwable = sw.toString();
            }
            return String.format(Locale.ENGLISH, format,
                    dat,
                    source,
                    record.getLoggerName(),
                    record.getLevel().getName(),
                    message,
                    throwable);
        };
    }
    
    /**
     * Native levels -1 to 4 map onto FINEST through SEVERE, and any other value maps to OFF.
     */
    public static synchronized void log_from_jni(String file, int line, int level, String msg) {

        // ネイティブ側のログレベルを java.util.logging のレベルに変換する
        Level jcl;
        switch (level)
        {
            case -1:
                jcl = Level.FINEST;
                break;
            case 0:
                jcl = Level.FINER;
                break;
            case 1:
                jcl = Level.FINE;
                break;
            case 2:
                jcl = Level.INFO;
                break;
            case 3:
                jcl = Level.WARNING;
                break;
            case 4:
                jcl = Level.SEVERE;
                break;
            default:
                jcl = Level.OFF;
                break;
        }

        if (!root.isLoggable(jcl)) {
            return;
        }

        LogRecord r = new LogRecord(jcl, msg);

        r.setLoggerName(root.getName());

        if (file != null) {
            String cls = file.isEmpty() ? "JNI" : new File(file).getName().replace(".c", "");
            String mtd = "(" + line + ")";
            r.setSourceClassName(cls);
            r.setSourceMethodName(mtd);
        }

        root.log(r);
    }
}
