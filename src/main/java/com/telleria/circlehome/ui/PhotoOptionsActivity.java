/*
 * Shows a bottom sheet of photo actions for the editable profile: take a photo with the camera or
 * pick an image, plus rotate and clear when the profile or the cache already holds a photo. Before
 * the camera starts, its output URI is stored in CacheDatabase under "lastTargetUri".
 * onActivityResult reads that URI back and puts it into the result intent when the returned intent
 * has no data, then returns result code 26 to the caller. The camera runs only after
 * ensurePermissions succeeds, or later from onRequestPermissionsResult once both permissions are
 * granted. Touching outside the expanded sheet, or the sheet collapsing or hiding, finishes the
 * activity.
 */
package com.telleria.circlehome.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.widget.NestedScrollView;

import androidx.core.content.ContextCompat;
import app.support.CrashReporter;
import app.support.Logger;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.net.CircleMediator;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.File;
import java.io.IOException;

public class PhotoOptionsActivity extends NoLimitActivity {

    private static final String TAG = "com.telleria.circlehome.ui.PhotoOptionsActivity";

    private LinearLayout takePhotoContainer;
    private LinearLayout choosePhotoContainer;
    private LinearLayout rotatePhotoContainer;
    private LinearLayout clearPhotoContainer;
    private BottomSheetBehavior bottomSheetBehavior;
    private NestedScrollView optionsScrollView;

    /**
     * Use result URI as a hint if it's there.
     */
    private Intent attachTargetUriToResultIntent(Intent intent, String lastTargetUri) {
        // Returns the given intent, or a new empty one for null. The hint is set only when the
        // intent carries no data and the hint is non-null, so a URI sent back by the other
        // activity is never replaced.
        Logger.logDebug(TAG, "attachTargetURIToResultIntent lastTargetUri=" + lastTargetUri);
        Intent data = intent == null ? new Intent() : intent;
        if (data.getData() == null) {
            if (lastTargetUri != null) {
                data.setData(Uri.parse(lastTargetUri));
            }
        }
        Logger.logDebug(TAG, "attachTargetURIToResultIntent data=" + data);
        return data;
    }

    private boolean ensurePermissions() {
        // Both storage write and camera permissions are needed, because the photo file is created
        // in external storage before the camera is started.
        boolean permWriteGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        boolean permCameraGranted = (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        if (!(permWriteGranted && permCameraGranted)) {
            Logger.logDebug(TAG, "checkPermission currently not granted");
            // Whether to show the rationale depends on the storage permission's flag alone, not
            // the camera's.
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(shouldShowRationale) {
                Logger.logDebug(TAG, "checkPermission toasting rationale");
                Toast.makeText(this.getApplicationContext(), R.string.toast_grantphotopermission, Toast.LENGTH_LONG).show();
            }
            Logger.logDebug(TAG, "checkPermission requesting permission");
            ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
                                ,Manifest.permission.CAMERA},
                        51);
            // Returns false while the request is pending; onRequestPermissionsResult matches
            // request code 51 and starts the camera from there.
            return false;
        } else {
            Logger.logDebug(TAG, "checkPermission currently granted");
            return true;
        }
    }

    private void launchCamera() {
        Context CC = this.getApplicationContext();
        // The prefix keeps only the last three digits of the clock, e.g. 1700000123456 ms gives
        // "photo_456". createTempFile adds its own unique digits and ".jpg", so repeated calls
        // don't collide.
        String photoName = "photo_"+(System.currentTimeMillis() % 1000);
        File photoDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        boolean fail = false;
        try {
            // photoDir is reused to hold the created file, not the directory, from here on.
            photoDir = File.createTempFile(photoName, ".jpg", photoDir);
        } catch (IOException e) {
            Logger.logWarnThrowable(TAG,
                "Error creating URI for new photo in " + photoDir, e);
            fail = true;
            photoDir = null;
        }
        // Fall back to the app-specific pictures directory
        if(fail) {
            // If the app-specific directory also fails, the method returns without starting the
            // camera or storing a URI.
            photoDir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            try {
                photoDir = File.createTempFile(photoName, ".jpg", photoDir);
            } catch (IOException e) {
                Logger.logWarnThrowable(TAG,
                    "Error creating URI for photo in " + photoDir, e);
                return;
            }
        }


        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // When no installed activity can handle the capture intent, nothing is launched and no URI
        // is stored.
        if (takePictureIntent.resolveActivity(CC.getPackageManager()) != null) {
            {
                Logger.logInfo(TAG, "Constants.FILEPROVIDER_PHOTO=com.telleria.circlehome.circlemedia.photo.provider");
                Uri photoUri = FileProvider.getUriForFile(CC, "com.telleria.circlehome.circlemedia.photo.provider", photoDir);
                // The URI is stored before launch so that onActivityResult can still find it if
                // the camera returns no data. The extra is then filled from the stored value.
                CacheDatabase.storeValue(CC, "lastTargetUri", photoUri.toString());
                Logger.logDebug(TAG, "temp photo uri: " + Uri.parse(CacheDatabase.getValue(CC, "lastTargetUri")));
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.parse(CacheDatabase.getValue(CC, "lastTargetUri")));

                // Request code 22 is the camera branch in onActivityResult.
                this.startActivityForResult(takePictureIntent, 22);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // Reads bottomSheetBehavior, which onCreate assigns.
        final int state = bottomSheetBehavior.getState();
        // Close when touching outside the expanded sheet
        if (action == MotionEvent.ACTION_DOWN) {
            if (state == BottomSheetBehavior.STATE_EXPANDED) {
                Rect outRect = new Rect();
                optionsScrollView.getGlobalVisibleRect(outRect);
                // Raw screen coordinates are tested against the sheet's visible rectangle. A press
                // outside it finishes the activity, and the event is still passed to the
                // superclass.
                if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
                    this.finish();
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // An empty intent stands in for a null result, so the getData calls below never run on
        // null.
        if(data == null) {
            data = new Intent();
            data.setData(null);
        }
        Context CC = this.getApplicationContext();
        String uriStr = CacheDatabase.getValue(CC, "lastTargetUri");

        Logger.logDebug(TAG, "Setting new photo data="+data+",reqCode="+reqCode+",resultCode="+resultCode+", lastTargetUri="+uriStr);

        // Results that are not RESULT_OK leave the activity open. Request codes other than 22 and
        // 23 are ignored.
        switch (reqCode) {
            case 22:
                if (resultCode == RESULT_OK) {
                    // A camera given EXTRA_OUTPUT may return no data, so the stored target URI is
                    // attached as the photo's location.
                    data = attachTargetUriToResultIntent(data, uriStr);
                    Logger.logDebug(TAG, "onActivityResult photo taken. uri=" + uriStr);
                    Logger.logDebug(TAG, "onActivityResult data=" + data.getData());

                    setResult(26, data);

                    this.finish();
                }
                break;
            case 23:
                if (resultCode == RESULT_OK) {
                    // A picked image's URI replaces the stored target and is persisted. If the
                    // picker returns none, the earlier stored URI is used, which may be null.
                    if (data.getData() != null) {
                        uriStr = data.getData().toString();
                        CacheDatabase.storeValue(CC, "lastTargetUri", uriStr);
                        Logger.logDebug(TAG, "onActivityResult uri from result " + uriStr);
                    }
                    Logger.logDebug(TAG, "onActivityResult photo chosen. " + uriStr);
                    if (uriStr == null) {
                        Logger.logWarn(TAG, "onActivityResult null uri!");
                    }
                    data = attachTargetUriToResultIntent(data, uriStr);

                    setResult(26, data);
                    finish();
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigns a field that is not declared in this class, so it comes from the superclass.
        videoRecord = false;
        int layoutId = -1;
        CircleProfile profile = CircleProfile.getEditableInstance(this.getApplicationContext());
        String pid = profile.getPid();
        Bitmap cachedBitmap = CacheMediator.getInstance().getCachedPhotoBitmap(pid);

        // The layout with rotate and clear is used only when a photo exists in the profile or in
        // the cache. Otherwise rotatePhotoContainer and clearPhotoContainer stay null.
        if(profile.getPhotoBitmap() == null && cachedBitmap == null) {
            layoutId = R.layout.activity_photooptions;
            setContentView(layoutId);
        } else {
            layoutId = R.layout.activity_photooptionswithclear;
            setContentView(layoutId);

            rotatePhotoContainer = (LinearLayout) findViewById(R.id.rotatephotocontainer);
            clearPhotoContainer  = (LinearLayout) findViewById(R.id.clearphotocontainer);

            rotatePhotoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the profile again at click time rather than using the instance
                    // captured in onCreate.
                    CircleProfile profile = CircleProfile.getEditableInstance(PhotoOptionsActivity.this.getApplicationContext());
                    String pid = profile.getPid();
                    Bitmap photoBitmap = profile.getPhotoBitmap();
                    if (photoBitmap == null) {
                        photoBitmap = CacheMediator.getInstance().getCachedPhotoBitmap(pid);
                    }
                    if (photoBitmap == null) {
                        // If the photo disappeared after the layout was chosen, the sheet just
                        // closes with no result set.
                        PhotoOptionsActivity.this.finish();
                        return;
                    }
                    // Rotates the profile's own bitmap by 90 degrees, or the cached photo when the
                    // profile holds none.
                    Bitmap rotated = CircleUiUtils.rotateBitmap(photoBitmap, 90);
                    // Only the profile's bitmap is replaced. Result code 66 is returned to the
                    // caller.
                    profile.setPhotoBitmap(rotated);

                    Logger.logDebug(TAG, "set photo bitmap for pid: " + profile.getPid());
                    PhotoOptionsActivity.this.setResult(66);
                    PhotoOptionsActivity.this.finish();
                }
            });

            clearPhotoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context CC = PhotoOptionsActivity.this.getApplicationContext();
                    CircleProfile profile = CircleProfile.getEditableInstance(CC);
                    // Clears the bitmap, the photo data and the profile's cache entries, then
                    // drops the shared blob cache before requesting the server delete.
                    profile.setPhotoBitmap(null);
                    profile.setBitmapFromPhotoData(CC, null);
                    CacheMediator.getInstance().clearCacheForProfile(profile);
                    CacheMediator.getInstance().sBlobCache = null;
                    CircleMediator.deleteUserPhoto(CC, profile, new RetryableCommand() {
                        @Override
                        public void onSuccess(String message) {
                            Logger.logDebug(TAG, "deleteUserPhoto onSuccess " + message);
                        }

                        @Override
                        public void onFailure(String message) {
                            Logger.logDebug(TAG, "deleteUserPhoto onFailure " + message);
                            // A failed server delete is logged and reported but does not change
                            // the local state, which is already cleared.
                            CrashReporter.reportException(new Exception("Failed to delete photo: " + message));
                        }
                    });
                    // The toast and the result below follow right after the delete request is
                    // issued, not from its callbacks.
                    Logger.logDebug(TAG, "Clearing photo for user: pid=" + profile.getPid());
                    if (profile.getName() == null) {
                        Toast.makeText(CC, R.string.toast_photocleared, Toast.LENGTH_SHORT).show();
                    } else {
                        String msg = PhotoOptionsActivity.this.getString(R.string.toast_photocleared);
                        String msgForUser = PhotoOptionsActivity.this.getString(R.string.toast_photoclearedforuser);
                        String templ = PhotoOptionsActivity.this.getString(R.string.textreplace_user);
                        String username = profile.getName();
                        // Puts the profile name in place of the template token. A name equal to
                        // "Unknown", in any case, gets the generic message instead.
                        msgForUser = msgForUser.replace(templ, username);
                        if (!"Unknown".equalsIgnoreCase(username))
                            Toast.makeText(CC, msgForUser, Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(CC, msg, Toast.LENGTH_SHORT).show();
                    }

                    // Marks the profile as changed and forgets the last camera or picker URI so
                    // that it can't be reused as a hint.
                    profile.setDirtyFlag(true);
                    CacheDatabase.deleteValue(CC, "lastTargetUri");

                    PhotoOptionsActivity.this.setResult(Activity.RESULT_OK);
                    PhotoOptionsActivity.this.finish();
                }
            });
        }
        optionsScrollView = findViewById(R.id.nsvPhotoOptions);
         bottomSheetBehavior = BottomSheetBehavior.from(optionsScrollView);
        // Starts expanded. With hideable set and collapse skipped, a swipe down hides the sheet,
        // which the callback turns into finish().
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setSkipCollapsed(true);

        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int i) {
                Logger.logDebug(TAG, "onStateChanged newState=" + i);
                switch (i) {
                    case BottomSheetBehavior.STATE_COLLAPSED:
                    case BottomSheetBehavior.STATE_HIDDEN: {
                        PhotoOptionsActivity.this.finish();
                        break;
                    }
                }
            }
            @Override
            public void onSlide(@NonNull View view, float v) {
            }
        });

        takePhotoContainer = (LinearLayout) findViewById(R.id.takephotocontainer);
        choosePhotoContainer = (LinearLayout) findViewById(R.id.choosephotocontainer);

        takePhotoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When permissions are missing, this click only requests them; the camera starts
                // from onRequestPermissionsResult.
                if(ensurePermissions()) launchCamera();
            }
        });

        choosePhotoContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 23 is the picker branch in onActivityResult.
                PhotoOptionsActivity.this.startActivityForResult(Intent.createChooser(intent, "Select Picture"), 23);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean success = false;
        switch (requestCode) {
            case 51:
                // Both results must be granted, in the same order as the request array. An empty
                // array, as when the request is interrupted, counts as denied.
                if (grantResults.length == 2
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    success = true;
                }
                if (success) {
                    Logger.logDebug(TAG, "onRequestPermissionsResult granted");
                    launchCamera();
                } else {
                    Logger.logDebug(TAG, "onRequestPermissionsResult denied");
                }
                break;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
         Context CC = this.getApplicationContext();
        CircleProfile profile = CircleProfile.getEditableInstance(CC);
        int ageColor = profile.getColorForAgeCategory(CC);
        // A colour passed in the launching intent takes precedence. Otherwise the profile's age
        // category colour is used for both action bar colours.
        int colortouse = this.getIntent().getIntExtra("com.telleria.circlehome.EXTRA_COLOR", ageColor);
        CircleUiUtils.setActionBarColors(this, colortouse, colortouse);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
