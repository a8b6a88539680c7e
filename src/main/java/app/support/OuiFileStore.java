/*
 * Stores OUI data as one file, oui.bin, in the app's private data directory. All methods resolve
 * the same path through getOuiFilePath, which reads the static application context, so that
 * context must be set before any call. Read and write failures are logged and swallowed rather
 * than thrown.
 */
package app.support;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.telleria.circlehome.ui.CircleHomeApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Reads/writes the OUI binary file.
 */
public class OuiFileStore {
    private static final String LOG_TAG = "y0.e";

    /**
     * Checks to see if the OUI file exists.
     *
     * @return true if the file exists, false otherwise.
     */
    public static boolean ouiFileExists() {
        String filepath = getOuiFilePath();
        File file = new File(filepath);
        return file.exists();
    }

    /**
     * Returns the file path of the OUI binary file.
     *
     * @return String containing the full path to the OUI binary file.
     */
    public static String getOuiFilePath() {
        Context context = CircleHomeApplication.context;
        ApplicationInfo appInfo = context.getApplicationInfo();
        String directory = appInfo.dataDir;
        String filename = "/oui.bin";
        // For example, a dataDir of /data/user/0/pkg gives /data/user/0/pkg/oui.bin.
        return directory + filename;
    }

    /**
     * Reads the OUI data from internal storage.
     *
     * @param context The application Context.
     * @return Byte array containing the binary OUI data.
     */
    public static byte[] readOuiFile(Context context) {
        Logger.logDebug(LOG_TAG, "readOuiFile");
        String filepath = getOuiFilePath();
        // Starts as an empty array, so a failure before the real allocation still returns a
        // non-null result.
        byte[] ouiBytes = new byte[0];
        try {
            File file = new File(filepath);
            // A missing file reports length 0, and opening it then throws FileNotFoundException,
            // so the caller gets an empty array.
            int size = (int) file.length();
            ouiBytes = new byte[size];
            BufferedInputStream bis
                    = new BufferedInputStream(new FileInputStream(file));
            bis.read(ouiBytes, 0, size);
            bis.close();
        } catch (IOException e) {
            Logger.logWarn(LOG_TAG, "readOuiFile IOException: " + e.getMessage());
        }
        return ouiBytes;
    }

    /**
     * Writes the OUI data to internal storage.
     *
     * @param context  The application Context.
     * @param ouiBytes Byte array containing the binary OUI data.
     */
    public static void writeOuiFile(Context context, byte[] ouiBytes) {
        Logger.logDebug(LOG_TAG, "writeOuiToInternalStorage");
        String filepath = getOuiFilePath();
        try {
            File file = new File(filepath);
            // FileOutputStream without append truncates, so each write replaces the whole previous
            // file.
            FileOutputStream fos
                    = new FileOutputStream(file);
            fos.write(ouiBytes);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            // The caller is not told of the failure; the file may be missing or only partly
            // written afterwards.
            Logger.logWarn(LOG_TAG, "writeOuiToInternalStorage IOException");
        }
    }

}
