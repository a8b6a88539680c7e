/*
 * Loads font data into read-only memory-mapped ByteBuffers, either from a content URI opened
 * through the ContentResolver or from a raw resource. The resource path chains createTempFile,
 * writeResourceToFile (which delegates to copyStreamToFile) and mapFile, then deletes the temp
 * file. A mapping stays usable after its channel is closed, so every buffer outlives the streams
 * that produced it. Failures come back as null or false rather than as exceptions.
 */
package typeface;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class TypefaceCompatUtil {

    /**
     * Null is ignored and close errors are swallowed, so this can sit in finally blocks without
     * replacing the method's real result.
     */
    public static void closeQuietly(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static ByteBuffer mapUriToBuffer(Context context, CancellationSignal cancellationSignal, Uri uri) {
        ContentResolver resolver = context.getContentResolver();
        // The descriptor and input stream are closed by try-with-resources when the buffer is
        // returned; a missing or unreadable URI ends in the IOException branch and yields null.
        try (ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r", cancellationSignal)) {
            if (file == null) {
                return null;
            }
            try (FileInputStream fileInputStream = new FileInputStream(file.getFileDescriptor())) {
                FileChannel fileChannel = fileInputStream.getChannel();
                long directSize = fileChannel.size();
                // Maps the whole file from offset 0, so the buffer's capacity equals the file
                // size.
                MappedByteBuffer mappedByteBuffer = fileChannel.map(FileChannel.MapMode.READ_ONLY, 0L, directSize);
                return mappedByteBuffer;
            }
        } catch (IOException ex) {
            return null;
        }
    }

    public static ByteBuffer createBufferFromResource(Context context, Resources resources, int containerId) {
        // Returns null if no temp file can be created, the copy fails or the mapping fails.
        File tmpFile = createTempFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!writeResourceToFile(tmpFile, resources, containerId)) {
                return null;
            }
            return mapFile(tmpFile);
        } finally {
            // Runs on every path, including success; on Android's Linux kernel an unlinked file's
            // mapped pages stay readable.
            tmpFile.delete();
        }
    }

    public static boolean writeResourceToFile(File outFile, Resources resources, int containerId) {
        InputStream is = null;
        try {
            is = resources.openRawResource(containerId);
            return copyStreamToFile(outFile, is);
        } finally {
            closeQuietly(is);
        }
    }

    public static boolean copyStreamToFile(File outFile, InputStream in) {
        // Disk writes are allowed for this thread only during the copy, and the previous policy is
        // restored in finally.
        StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
        FileOutputStream out = null;
        try {
            // Opening with append false truncates the file, so a reused file keeps no stale
            // trailing bytes.
            out = new FileOutputStream(outFile, false);
            byte[] buffer = new byte[1024];
            int l;
            // read may fill only part of the buffer, so exactly l bytes are written per pass; the
            // input stream is left open for its owner to close.
            while ((l = in.read(buffer)) != -1) {
                out.write(buffer, 0, l);
            }
            return true;
        } catch (IOException e) {
            Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.getMessage());
            return false;
        } finally {
            closeQuietly(out);
            StrictMode.setThreadPolicy(oldPolicy);
        }
    }

    public static File createTempFile(Context context) {
        File dir = context.getCacheDir();
        if (dir == null) {
            return null;
        }
        // The process and thread ids keep names from colliding across threads, for example pid
        // 1234 and tid 1240 give ".font1234-1240-0", ".font1234-1240-1" and so on.
        String prefix = ".font" + android.os.Process.myPid() + "-" + android.os.Process.myTid() + "-";
        // createNewFile returns false when the name already exists, so up to 100 suffixes are
        // tried before giving up with null.
        for (int i = 0; i < 100; i++) {
            File file = new File(dir, prefix + i);
            try {
                if (file.createNewFile()) {
                    return file;
                }
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    private static ByteBuffer mapFile(File file) {
        try (FileInputStream fis = new FileInputStream(file)) {
            FileChannel channel = fis.getChannel();
            long size = channel.size();
            return channel.map(FileChannel.MapMode.READ_ONLY, 0L, size);
        } catch (IOException e) {
            return null;
        }
    }
}
