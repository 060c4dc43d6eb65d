/*
 * Writes one text log per transaction through static state shared by every caller. initLogFolder
 * turns logging on by setting the folder, and null turns it off. startTransactionLogging opens a
 * file, logMessage appends lines to it, and closeTransactionLogging flushes and releases it. Only
 * one stream is held at a time. Any I/O failure sets that stream to null, so later calls do
 * nothing until the next start.
 */
package icg.es.redsystef.log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LorlaVanLibraryLogger {
    private static File logFolder;
    private static FileOutputStream currentFileOutputStream;

    public static void initLogFolder(File logsFolder) {
        logFolder = logsFolder;
        if (logFolder != null) {
            logFolder.mkdirs();
        }
    }

    public static boolean isLogEnabled() {
        return logFolder != null;
    }

    public static void startTransactionLogging(TransactionType transactionType, String rsOrder) {
        try {

            final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("yyyy_MM_dd_HH:mm:ss");

            // The name joins the type, the order and a timestamp to the second. Opening the stream
            // truncates any existing file with the same name.
            File currentTransactionFile = new File(logFolder, transactionType.name() + "_" + rsOrder + "_" + SIMPLE_DATE_FORMAT.format(new Date()) + ".txt");
            if (!currentTransactionFile.exists()) {
                currentTransactionFile.createNewFile();
            }
            currentFileOutputStream = new FileOutputStream(currentTransactionFile);

        } catch (Exception ex) {
            currentFileOutputStream = null;
        }
    }

    public static void logMessage(String message) {
        try {
            if (currentFileOutputStream == null) {
                return;
            }
            // Each message becomes one line, encoded with the platform default charset.
            currentFileOutputStream.write((message + "\n").getBytes());
        } catch (Exception e) {
            currentFileOutputStream = null;
        }
    }

    public static void closeTransactionLogging() {
        try {
            if (currentFileOutputStream == null) {
                return;
            }
            currentFileOutputStream.flush();
            currentFileOutputStream.close();
            currentFileOutputStream = null;
        } catch (Exception e) {
            currentFileOutputStream = null;
        }
    }

    public enum TransactionType {
        SALE, REFUND
    }
}
