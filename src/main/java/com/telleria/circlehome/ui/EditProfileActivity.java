/*
 * Lets the user edit the name and photo of the profile that CircleProfile.getEditableInstance
 * returns. onCreate records the starting photo in photoBitmap and photoData, fills the name field
 * and attaches the listeners. The photo and delete actions open other activities, and their
 * results come back through onActivityResult under request codes 24 and 31. Each new photo goes
 * through updatePhotoBitmap, which turns the listeners off while a loading fragment runs a
 * background task and turns them back on when the task finishes. On back, a save dialog appears
 * when something changed; saving validates and stores the name, and discarding puts back or clears
 * the starting photo.
 */
package com.telleria.circlehome.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.RetryableCommand;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.net.CircleMediator;
import com.telleria.circlehome.utils.Validation;

import app.support.Logger;
import app.support.CrashReporter;

import java.io.FileNotFoundException;

public class EditProfileActivity extends NoLimitToolbarActivity {

	private final static String TAG = EditProfileActivity.class.getName();

	/**
	 * Created on first use and then reused, so a new message replaces the text of the toast
	 * already showing instead of stacking another one.
	 */
	private Toast statusToast;

	private Intent mIntent;
	
	/**
	 * Set when the name is confirmed with Done, when any non-cancelled activity result arrives,
	 * and after restoring saved state; onBackPressed reads it to decide whether to ask about
	 * saving.
	 */
	private boolean profileChanged;
	private ImageView mIVDimCircle;
	private TextView deleteProfileText;
	private TextView photoEditText;
	private ImageView photoImage;

	/**
	 * Photo as it was when the activity was created or restored. The "don't save" branch of the
	 * dialog restores it, and a null value there means the profile had no photo, so discarding
	 * clears the photo.
	 */
	private Bitmap photoBitmap;
	private byte[] photoData;

	private EditText nameEditText;
	/**
	 * Read from the intent extras; when true, saveName validates the name but does not write it to
	 * the profile.
	 */
	private boolean addProfileFlag;

	/**
	 * Runs while a photo is loading so the name, delete and photo actions cannot start during the
	 * background task; attachListeners in onPostExecute turns them back on.
	 */
	private void detachListeners() {
		// Disable edittext name
		nameEditText.setOnTouchListener(null);
		nameEditText.setOnClickListener(null);
		nameEditText.setOnEditorActionListener(null);
		nameEditText.setEnabled(false);
		// Delete
		deleteProfileText.setOnTouchListener(null);
		deleteProfileText.setOnClickListener(null);
		// Edit photo
		photoEditText.setOnTouchListener(null);
		photoEditText.setOnClickListener(null);
	}

	/**
	 * Runs once from onCreate and again after every photo load, each time replacing the listeners
	 * with new instances; the views must already be looked up.
	 */
	private void attachListeners() {
		// Enable edittext name
		nameEditText.setEnabled(true);
		photoEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(EditProfileActivity.this, PhotoOptionsActivity.class);
				// Request code 24 is handled in onActivityResult by the result code the photo
				// options screen returns.
				startActivityForResult(i, 24);
			}
		});
		// Delete
		deleteProfileText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				i.setClass(EditProfileActivity.this, ConfirmDeleteProfileActivity.class);
				// Request code 31: any result other than cancelled finishes this screen.
				startActivityForResult(i, 31);
			}
		});
		nameEditText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String defStr = getString(R.string.name).trim();
				String etStr = nameEditText.getText().toString().trim();
				Logger.logDebug(TAG, "mETName onClick defStr=" + defStr + ", etStr=" + etStr);
				// Clears the field when it still holds the default name text, compared after
				// trimming and ignoring case, so tapping a placeholder empties it but a real name
				// is kept.
				if (defStr != null && defStr.equalsIgnoreCase(etStr)) {
					nameEditText.setText(R.string.empty);
				}
			}
		});
		nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Logger.logDebug(TAG, "mETName onEditorAction");
				String newName = nameEditText.getText().toString().trim();
				// An invalid name returns false so the editor keeps its default handling;
				// validateName has already shown the toast. Only the Done action marks the profile
				// changed and consumes the event.
				if (!validateName(newName))
					return false;
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					CircleUiUtils.hideSoftKeyboard(getApplicationContext(), nameEditText);
					profileChanged = true;
					return true;
				}
				return false;
			}
		});
	}

	/**
	 * Returns true only when Validation reports OK and no profile other than the one with the
	 * editing pid already uses the name. A too-long name keeps its text so it can be shortened,
	 * any other validation error clears the field, and a taken name puts the trimmed text back.
	 */
	private boolean validateName(String newName) {
		Context c = getApplicationContext();
		Validation.Error validEnum = Validation.isValidName(newName);
		if (validEnum != Validation.Error.OK) {
			if (validEnum == Validation.Error.TOO_LONG) {
				Toast.makeText(c, R.string.toast_nametoolong, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(c, R.string.toast_entervalidname, Toast.LENGTH_SHORT).show();
				nameEditText.setText(R.string.empty);
			}
			return false;
		}				
		final CircleProfile editProfile = CircleProfile.getEditableInstance(c);
		CacheMediator cm = CacheMediator.getInstance();
		String editingPid = editProfile.getPid();
		boolean nameIsTaken = cm.profileNameIsTaken(newName, editingPid);
		Logger.logDebug(TAG, "is " + newName + " taken?=" + nameIsTaken);
		if (CacheMediator.getInstance().profileNameIsTaken(newName, editingPid)) {
			if (statusToast == null) {
				statusToast = Toast.makeText(c, "", Toast.LENGTH_SHORT);
			}
			statusToast.setText(R.string.toast_namealreadytaken);
			statusToast.show();
			nameEditText.setText(newName);
			return false;
		}
		return true;
	}

	/**
	 * Called from the Done button and from Save in the dialog. An invalid name hides the keyboard
	 * and keeps the screen open. A valid name is written to the editable profile unless a profile
	 * is being added, and then the screen closes.
	 */
	private void saveName() {
		final String newName = nameEditText.getText().toString().trim();
		Context c = getApplicationContext();
		if (!validateName(newName)) {
			CircleUiUtils.hideSoftKeyboard(c, nameEditText);
			return;
		}
		if (!addProfileFlag) {
			final CircleProfile editProfile = CircleProfile.getEditableInstance(c);
			editProfile.setName(newName);
		}
		finish();
	}

	/**
	 * Save stores the name. Don't save leaves the name alone but puts the photo back to the
	 * snapshot taken in onCreate, then closes the screen.
	 */
	private void showSaveDialog() {
		showConfirmDialogRes(R.string.savechanges, R.string.savechangesmsg, R.string.save_caps, R.string.dontsavecaps,
				new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.logDebug(TAG, " mBtnSave onClick");
				dialog.dismiss();
				saveName();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.logDebug(TAG, "mBtnDontSave onClick");
				dialog.dismiss();
				Context c = getApplicationContext();
				CircleProfile editProfile = CircleProfile.getEditableInstance(c);
				Bitmap bmp = photoBitmap;
				byte[] bytes = photoData;
				// With no starting photo, the profile's photo fields and its cache entries are
				// cleared and a server-side delete is requested; a failure is only logged and
				// reported, and the screen still closes.
				if (bmp == null) {
					Logger.logDebug(TAG, "Clearing photo to restore original state");
					editProfile.setPhotoData(null);
					editProfile.setPhotoBitmap(null);
					editProfile.setBitmapFromPhotoData(c, null);
					// Also clear cached data for this profile
					CacheMediator.getInstance().clearCacheForProfile(editProfile);
					CacheMediator.getInstance().sBlobCache = null;
					
					CircleMediator.deleteUserPhoto(c, editProfile, new RetryableCommand() {
						@Override
						public void onSuccess(String responseStr) {
							Logger.logDebug(TAG, "deleteUserPhoto onSuccess " + responseStr);
						}
						@Override
						public void onFailure(String errStr) {
							Logger.logWarn(TAG, "deleteUserPhoto onFailure " + errStr);
							CrashReporter.reportException(new Exception("Failed to delete photo: " + errStr));
						}
					});
					// Forget the last target URI
					CacheDatabase.deleteValue(c, "lastTargetUri");
				} else {
					// Otherwise the starting bytes and bitmap go back into the profile and it is
					// marked dirty; updatePhotoBitmap starts its loading fragment just before
					// finish is called.
					Logger.logDebug(TAG, "Setting old photo bitmap");
					editProfile.setPhotoData(bytes);
					editProfile.setPhotoBitmap(bmp);
					updatePhotoBitmap(bmp);
					editProfile.setDirtyFlag(true);
				}
				finish();
			}
		});
	}

	/**
	 * A null bitmap shows the placeholder image right away. A non-null bitmap is set on the
	 * profile by a background task inside SyncLoadingFragment, after the profile's cache is
	 * cleared. onPostExecute then draws a round drawable built from the profile's getPhotoBitmap.
	 * Either way the profile is marked dirty first.
	 */
	private void updatePhotoBitmap(Bitmap bitmap) {
		final Context c = getApplicationContext();
		// PHOTO
		final CircleProfile editProfile = CircleProfile.getEditableInstance(c);
		Logger.logDebug(TAG, "updatePhotoBirmap " + bitmap + " " + editProfile.getName());
		CrashReporter.reportPending(c);
		// The photo is about to change, so force dirty
		editProfile.setDirtyFlag(true);
		if (bitmap == null) {
			photoImage.setImageResource(R.drawable.filtercircle_unknown);
			photoEditText.setAlpha(1);
		} else {
			// Show loading screen
			final CacheMediator cacheMediator = CacheMediator.getInstance();
			final Bitmap inBitmap = bitmap;
			FragmentAsyncTask task = new FragmentAsyncTask(null) {
				@Override
				protected Void doInBackground(Void... params) {
					cacheMediator.clearCacheForProfile(editProfile);
					editProfile.setPhotoBitmap(inBitmap);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					Bitmap scaleBmp = editProfile.getPhotoBitmap();
					Drawable drawable = CircleUiUtils.makeRoundDrawableForProfile(c, scaleBmp, editProfile);
					photoImage.setImageDrawable(drawable);
					photoImage.setScaleType(ImageView.ScaleType.FIT_XY);
					mIVDimCircle.setContentDescription("User Photo");
					// Return listeners and buttons
					attachListeners();
					super.onPostExecute(result);
				}
			};
			getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
					.add(android.R.id.content, new SyncLoadingFragment(task)).commit();
			// Clear listeners and buttons
			detachListeners();
		}
	}

	@Override
	protected void initContent() {
		Context c = getApplicationContext();
		CircleProfile editProfile = CircleProfile.getEditableInstance(c);
		setStyleWithLabel(editProfile.getColorResIdForAgeCategory(getResources()),
				CircleUiUtils.getRippleResIdForAgeCategory(c, editProfile.getAgeCategory()),
				editProfile.getName(),
				R.string.done_caps);
		// Handle click of back button
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
        // Also save and leave on click of right button 
        doneText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveName();
			}
		});
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_CANCELED) {
			Logger.logDebug(TAG, "Request code canceled: " + requestCode);
			return;
		}
		final Context c = getApplicationContext();
		profileChanged = true;
		switch (requestCode) {
		case 24:
			// Result 26 carries the chosen image URI. A decode that throws or returns null ends in
			// the catch, which shows a toast with the URI put into the message.
			if (resultCode == 26) {
				if (data == null) {
					Logger.logWarn(TAG, "Received RESULTCODE_PHOTOCHOSEN null data");
				} else {
					final Uri selectedImage = data.getData();
					Logger.logDebug(TAG, "onActivityResult selectedImage=" + selectedImage);
					try {
						Bitmap img = CircleUiUtils.decodeUriToBitmap(c, selectedImage);
						if (img == null)
							throw new FileNotFoundException("Cannot decode " + selectedImage);
						Logger.logDebug(TAG, "chosen photo size=" + img.getWidth() + "," + img.getHeight());
						updatePhotoBitmap(img);
					} catch (FileNotFoundException e) {
						Logger.logWarnThrowable(TAG, "Could not decode photo " + selectedImage, e);
						String helpStr = getString(R.string.toast_decodephotoerror);
						// The placeholder text from R.string.textreplace_selectedimage inside the
						// message is replaced by the URI string.
						helpStr = helpStr.replace(getString(R.string.textreplace_selectedimage), selectedImage.toString());
						if (statusToast == null) {
							statusToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
						} else {
							// Cancelling the old toast lets the new message show at once instead
							// of waiting for the previous one.
							statusToast.cancel();
						}
						statusToast.setText(helpStr);
						statusToast.show();
					}
				}
			} else if (resultCode == 66) {
				Logger.logDebug(TAG, "OnActivityResult RESULTCODE_ROTATEPHOTO");
				final CircleProfile editProfile = CircleProfile.getEditableInstance(c);
				Bitmap bitmap = editProfile.getPhotoBitmap();
				byte[] data1= CircleUiUtils.bitmapToJpegBytes(bitmap);
				if(data1 == null) {
					Logger.logWarn(TAG, "updating bmp with null data array");
				}
				editProfile.setPhotoData(data1);
				updatePhotoBitmap(bitmap);
			} else if (resultCode == Activity.RESULT_OK) {
				Logger.logDebug(TAG, "onActivityResult RESULT_OK");
				updatePhotoBitmap(null);
			}
			break;
		case 31:
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		Logger.logDebug(TAG, "onBackPressed");
		Context c = getApplicationContext();
		final CircleProfile editProfile = CircleProfile.getEditableInstance(c);
		String newName = nameEditText.getText().toString().trim();
		if (profileChanged || !editProfile.getName().equals(newName)) {
			showSaveDialog();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		CircleProfile editProfile;

		super.onCreate(savedInstanceState);

		if (savedInstanceState != null) {
			// Trying to restore previous instance state
			String restorePid = savedInstanceState.getString("circleprofileid");
			editProfile = CacheMediator.getInstance().getCachedProfile(restorePid);
			Logger.logDebug(TAG, "onCreate Trying to restore activity with pid=" + restorePid);
			if (editProfile == null) {
				Logger.logDebug(TAG, "onCreate null profile in cache, need to resync");
				CircleBaseActivity.shouldReSync = true;
				finish();
				return;
			} else if (editProfile.getName() == null) {
				Logger.logDebug(TAG, "onCreate invalid profile in cache, need to resync");
				CircleBaseActivity.shouldReSync = true;
			} else {
				Logger.logDebug(TAG, "onCreate Found cached profile " + editProfile.getName());
			}
			// After a restore the earlier edits cannot be compared, so leaving always asks.
			profileChanged = true;
			photoData = savedInstanceState.getByteArray("circlephotodata");
			if (photoData != null) {
				photoBitmap = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
			}
		} else {
			editProfile = CircleProfile.getEditableInstance(getApplicationContext());
			profileChanged = false;
			CacheMediator cm = CacheMediator.getInstance();
			final Bitmap bitmap = cm.getCachedPhotoBitmap(editProfile.getPid());
			photoBitmap = bitmap;
			photoData = CircleUiUtils.bitmapToJpegBytes(bitmap);
		}

		mIntent = getIntent();
		Bundle extras = mIntent.getExtras();
		// The extras bundle is read directly, so callers supply the add-profile flag in the
		// intent.
		addProfileFlag = extras.getBoolean("com.telleria.circlehome.EXTRA_ADDPROFILE_FLAG");
		Logger.logDebug(TAG, "mAddProfileFlag=" + addProfileFlag);

		mIVDimCircle = (ImageView) findViewById(R.id.imgEditProfilePhotoDimCircle);
		photoImage = (ImageView) findViewById(R.id.imgEditProfilePhoto);
		int resId = editProfile.getPhotoBgResIdForAgeCategory(getResources());
		photoImage.setBackgroundResource(resId);
		photoImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		photoEditText = (TextView) findViewById(R.id.txtEditPhoto);
		deleteProfileText = (TextView) findViewById(R.id.txtEditProfileDelete);

		nameEditText = (EditText) findViewById(R.id.etEditProfileName);
		CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
    	nameEditText.setText(profile.getName());
		// Runs after every view is looked up, because the listeners use those fields.
		attachListeners();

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
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Context c = getApplicationContext();
		final CircleProfile editProfile = CircleProfile.getEditableInstance(c);
		Bitmap bmp = CacheMediator.getInstance().getCachedPhotoBitmap(editProfile.getPid());
		CircleUiUtils.applyFilterColorsFromEditableProfile(this);
		Logger.logDebug(TAG, "onResume cachedProfilePhoto=" + bmp);
		if ("0".equals(editProfile.getPid())) {
    			photoImage.setImageResource(R.drawable.ic_home_white);
    			float marginPx = CircleUiUtils.dpToPx(c, 32);
    			int padding = (int)CircleUiUtils.dpToPx(c, 28);
    			photoImage.setPadding(padding, padding, padding, (int)marginPx);
    			photoImage.setBackgroundResource(editProfile.getPhotoBgResIdForAgeCategory(getResources()));
    			photoEditText.setVisibility(View.GONE);
    			mIVDimCircle.setVisibility(View.GONE);
    			deleteProfileText.setVisibility(View.GONE);
		} else {
			Drawable d;
			if (bmp != null) {
				d = CircleUiUtils.makeRoundDrawable(c, bmp);
				photoImage.setImageDrawable(d);
			} 
			CircleUiUtils.setDefaultPhotoPadding(getApplicationContext(), photoImage);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		String profileId = CircleProfile.getEditableInstance(getApplicationContext()).getPid();
		Logger.logDebug(TAG, "onSaveInstanceState Saving profile id to restore later " + profileId);
		outState.putString("circleprofileid", profileId);
		outState.putByteArray("circlephotodata", photoData);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_editprofile;
	}	
}
