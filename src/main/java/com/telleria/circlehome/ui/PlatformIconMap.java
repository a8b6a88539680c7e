/*
 * Supplies rounded platform icons from files under the app's data directory, backed by static
 * per-id caches of bitmaps and drawables. initIcons must run first: it creates the caches and the
 * fallback icon and copies the bundled icons from assets without overwriting existing files.
 * getPlatformIcon starts a download check for the id, then decodes the file on a cache miss, and
 * returns the fallback drawable when the file is absent or can't be opened. A finished download
 * overwrites the file and removes the id from both caches, so the next lookup decodes it again.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;

import app.support.CrashReporter;
import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.net.HttpCommand;

import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class PlatformIconMap {
    public static final String TAG = PlatformIconMap.class.getName();

    /**
     * The caches are dereferenced without null checks, so using the class before initIcons would
     * throw.
     */
    private static HashMap<Integer, Drawable> sIconCache;
    private static HashMap<Integer, Bitmap> sBitmapCache;
    private static Bitmap sUnknownPlatformIcon;
    private static RoundedBitmapDrawable sUnknownPlatformDrawable;

    /**
     * Downloads icon for platformId and stores to internal storage.
     */
    public static void downloadMissingPlatformIcon(Context context, final int platformId) {
        Logger.logDebug(TAG, "downloadMissingPlatformIcon "+platformId);
        // Ids for which isInReservedRange returns false are never downloaded.
        final boolean platform = CircleUiUtils.isInReservedRange(platformId);
        Logger.logDebug(TAG, "downloadMissingPlatformIcon platform?"+platform);
        if(!platform)
            return;

        final String iconName = "ic_"+platformId+".png";

        final File iconFile = new File(context.getApplicationInfo().dataDir+"/platform_icons/"+iconName);
        String qryKey = "iconQuery"+platformId;
        String lastStr = CacheDatabase.getValue(context, qryKey);
        long now = System.currentTimeMillis();
        long last;
        try {
            // A missing or unparsable timestamp throws NumberFormatException and counts as 0, so
            // the check always runs.
            last = Long.parseLong(lastStr);
        } catch (NumberFormatException e) {
            Logger.logDebug(TAG, "downloadMissingPlatformIcon NFE");
            last = 0L;
        }

        long diff = now - last;
        // Re-check at most once a week
        long checkFreqMs = 604800000L;
        // The week only gates ids whose file already exists. For example, a last check 3 days ago
        // gives 259200000 ms, below 604800000, so the method returns if the file is present, but a
        // missing file is fetched anyway.
        if(diff < checkFreqMs) {
            if(iconFile.exists()) {
                Logger.logDebug(TAG, "downloadMissingPlatformIcon too soon to check");
                // Icon file exists, just return
                return;
            } else {
                Logger.logDebug(TAG, "downloadMissingPlatformIcon no file, checking");
            }
        }

        // The timestamp is saved before the request, so a failed download still counts as a check.
        CacheDatabase.storeValue(context, qryKey, String.valueOf(now));

        HttpCommand cmd = new HttpCommand();
        HttpCommand.Builder b = new HttpCommand.Builder();
        b.setCommand("/platform-icons/android/"+iconName);
        cmd.setHostAddr("cdn.icons.example");
        cmd.setPort(443);
        cmd.enableSSL(true);
        cmd.setUrl(b.getCommandStr());

        cmd.execute(new HttpCommand.ResponseHandler() {
            @Override
            public void handleResponse(byte[] data) {
                Logger.logDebug(TAG, "Saving icon to "+iconFile.getAbsolutePath());
                FileOutputStream fos = null;
                try {
                    fos = new FileOutputStream(iconFile);
                    fos.write(data);
                    fos.flush();
                    fos.close();

                    // Clear icon cache
                    sBitmapCache.remove(platformId);
                    sIconCache.remove(platformId);

                } catch (FileNotFoundException e) {
                    Logger.logWarnThrowable(TAG, "Error opening file for saving icon", e);

                    CrashReporter.reportException(e);
                } catch (IOException e) {
                    Logger.logWarnThrowable(TAG, "Error saving icon", e);

                }
            }

            @Override
            public void handleException(Exception ex) {
                Logger.logWarn(TAG, "Error downloading icon "+platformId);
            }
        }, HttpCommand.getIconDownloadExecutor());
    }

    public static Drawable getPlatformIcon(Context context, int platformId) {
        Logger.logDebug(TAG, "getBitmapForPlatform "+platformId);

        // If the icon file does not exist when the check below runs, this call returns the
        // fallback icon.
        downloadMissingPlatformIcon(context, platformId);

        final File iconFile = new File(context.getApplicationInfo().dataDir+"/platform_icons/ic_"+platformId+".png");
        // If icon not downloaded yet, return unknown icon instead
        if(!iconFile.exists())
            return sUnknownPlatformDrawable;

        Drawable roundedDrawable = sIconCache.get(platformId);
        Logger.logDebug(TAG, "sIconCache("+platformId+")="+roundedDrawable);

        if(roundedDrawable == null) {
            Bitmap bitmap = null;
            try {
                FileInputStream fis = new FileInputStream(iconFile);
                bitmap = BitmapFactory.decodeStream(fis);

                // An undecodable file falls back to the unknown icon, and that fallback is cached
                // under this id until a download clears it.
                if(bitmap == null) {
                    bitmap = sUnknownPlatformIcon;
                }

                sBitmapCache.put(platformId, bitmap);
                RoundedBitmapDrawable dr = createRoundedIcon(bitmap, context);

                roundedDrawable = dr;
                sIconCache.put(platformId, dr);
                Logger.logDebug(TAG, "Updated sIconCache("+platformId+")="+roundedDrawable);
                fis.close();
            } catch (IOException e) {
                Logger.logWarnThrowable(TAG, "getBitmapForPlatform error opening icon", e);
                return sUnknownPlatformDrawable;
            }
        }

        return roundedDrawable;
    }

    public static void initIcons(Context context) {
        sUnknownPlatformIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_platform_unknown);
        sUnknownPlatformDrawable = createRoundedIcon(sUnknownPlatformIcon, context);

        // The caches are created before the asset listing, so they exist even when the method
        // returns early.
        sBitmapCache = new HashMap<Integer, Bitmap>();
        sIconCache = new HashMap<Integer, Drawable>();

        AssetManager assetMgr = context.getAssets();
        String[] assets;
        try {
            assets = assetMgr.list("platform_icons");
        } catch (IOException e) {
            Logger.logWarnThrowable(TAG, "initBitmapAssets error listing assets", e);
            return;
        }
        if (assets == null || assets.length <= 0) {
            Logger.logWarn(TAG, "initBitmapAssets: No assets to copy");
            return;
        }

        final String appDataDir = context.getApplicationInfo().dataDir+"/platform_icons/";

        File iconsDir = new File(appDataDir);
        // mkdirs returns false when the directory already exists, so false is logged but is not
        // treated as an error.
        boolean mkdirSuccess = iconsDir.mkdirs();
        Logger.logDebug(TAG, "initBitmapAssets mkdirSuccess="+mkdirSuccess);


        for (String asset : assets) {
            File iconFile = new File(appDataDir+asset);
            // Existing files are skipped, so a downloaded icon is never replaced by the bundled
            // copy.
            if(iconFile.exists()) {
                Logger.logDebug(TAG, "initBitmapAssets asset already exists: "+asset);
                continue;
            }

            CrashReporter.copyAsset(context, "platform_icons/"+asset, appDataDir+asset, false);
        }
        Logger.logDebug(TAG, "initBitmapAssets done copying assets to app data");
    }

    private static RoundedBitmapDrawable createRoundedIcon(Bitmap bitmap, Context context) {
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(
                context.getResources(), bitmap);

        int width = bitmap.getWidth();

        // The radius is one fifth of the width in integer division, e.g. width 48 gives 9.
        dr.setCornerRadius(width / 5);

        dr.setAntiAlias(true);

        return dr;
    }
}
