/*
 * Collects a name and an optional photo for a new profile, sends them to the server, and on
 * success opens the filter settings screen. bindInputListeners wires up the inputs. The photo
 * label opens a photo-options screen whose result returns through onActivityResult. The name
 * field's done action, which the toolbar done text also triggers, validates the name, stores it on
 * the editable profile and calls addUser. addUser and updatePhotoBitmap each run a
 * FragmentAsyncTask inside a SyncLoadingFragment, lock input while it runs, and rebind listeners
 * when it ends. Shared state lives in the editable CircleProfile and the CacheMediator singleton,
 * which onCreate resets and onBackPressed clears.
 */
package com.telleria.circlehome.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.FragmentAsyncTask;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.model.CacheMediator;
import com.telleria.circlehome.model.CircleProfile;
import com.telleria.circlehome.net.CommandFactory;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.net.NameValuePair;
import app.support.Logger;
import app.support.CrashReporter;
import com.telleria.circlehome.utils.Validation;
import androidx.core.content.ContextCompat;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 *Screen for adding an additional profile.
 *
*/

public class AddProfileActivity extends NoLimitToolbarActivity {
	/**
	 * The modulo adds up to four digits of the instance hash, so log lines from different
	 * instances can be told apart. For example, hash 123456789 gives 6789. A negative hash gives a
	 * negative suffix.
	 */
	private final String logTag = AddProfileActivity.class.getCanonicalName()+" "+hashCode()%10000;

	/**
	 * A single toast is created lazily and reused, so a new message replaces the text of the one
	 * on screen instead of queuing behind it.
	 */
	private Toast toast;

	private ImageView photoImage;
	private TextView addPhotoText;
	private EditText nameField;
	
	/**
	 * Set when an add finishes or request 18 returns. onResume reads it to hide the keyboard
	 * instead of showing it, and then clears it.
	 */
	private boolean returningFromSync;
	/**
	 * True from lockInput until the next bindInputListeners. While it is true, the toolbar back
	 * arrow does nothing.
	 */
	private boolean inputLocked;

	
	/**
	 * Sends the editable profile to the server on a background task shown by a loading fragment.
	 * onPostExecute then picks one of three outcomes: open filter settings, show the profile-limit
	 * dialog, or show a connection toast.
	 */
	private void addUser() {
		Logger.logDebug(logTag, "addUser");
		
		FragmentAsyncTask task = new FragmentAsyncTask() {
			
			// Volatile because the response handler writes it and the background loop polls it.
			// Both success and failure set it to true, so it works as the signal that ends the
			// loop. succeeded and limitReached are read only after the loop ends.
			private volatile boolean failed = false;
			private boolean succeeded = false;
			private boolean limitReached = false;
			
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if (succeeded) {
					Logger.logDebug(logTag, "sync success");
					
					Intent filIntent = new Intent();
					filIntent.setClass(AddProfileActivity.this, FilterSettingsActivity.class);
					filIntent.putExtra("com.telleria.circlehome.EXTRA_ADDPROFILE_FLAG", true);
					startActivity(filIntent);
				}else if (limitReached){
						Logger.logDebug(logTag, "sync failed, profileLimitReached");
						showMaxProfilesDialog();
						// Listeners must be rebound on failure because lockInput removed them when
						// the task started.
						bindInputListeners();
				} else {
					Logger.logWarn(logTag, "sync failed, staying in activity");
					CrashReporter.reportException(new Exception("Failed to add user"));
					if (toast == null) {
						toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
					}
					bindInputListeners();
					toast.setText(R.string.cantconnecttocircle);
					toast.show();
				}
				// Makes the next onResume hide the keyboard instead of popping it up again.
				returningFromSync = true;
				CircleUiUtils.hideSoftKeyboard(getApplicationContext(), addPhotoText);
			}

			@Override
			protected Void doInBackground(Void... params) {
				Context appContext = getApplicationContext();
				final CacheMediator cm = CacheMediator.getInstance();
				// The name read here is the one the done action stored just before calling
				// addUser.
				CircleProfile profile = CircleProfile.getEditableInstance(appContext);
				Logger.logDebug(logTag, "addUser profile editable instance: " + String.valueOf(profile));
				String name = profile.getName();
				String age = profile.getAgeCategory();
				String filterProfile = profile.getMode();
				NameValuePair[] params2 = {new NameValuePair("name", name), 
						                   new NameValuePair("ageCategory", age), 
							               new NameValuePair("mode", filterProfile)};
				HttpCommand cmd = CommandFactory.getFactory().createCommandForCircle(appContext, 
						"/api/ADD/users/user", params2);
				// The handler may run on another thread, so the loop below waits until one of its
				// callbacks sets failed.
				cmd.execute(new HttpCommand.JsonResponseHandler() {
					
					@Override
					public void handleResponse(JSONObject json) {
						Logger.logDebug(logTag, "Add user request complete. JSON: " + json);
						if (!ResponseParser.isSuccessResponse(json)) {
							failed = true;
							succeeded = false;
							String errorStr = json.optString("error","");
							// Only an error text equal, ignoring case, to the exact limit message
							// counts as the limit case. A missing error field gives "" through
							// optString, so it falls through to the generic connection toast.
							limitReached = errorStr.equalsIgnoreCase("ADD failed: profile limit reached");
						} else {
							CircleProfile profile = CircleProfile.getEditableInstance(appContext);
							Logger.logDebug(logTag, "addUser profile editable instance PID: " + String.valueOf(profile.getPid()));

							String name = profile.getName();
							Bitmap bmp = profile.getPhotoBitmap();
							byte[] data = profile.getPhotoData();
							String pid = ResponseParser.parseNewPid(json);
							// Removes any cached entry under the new PID and under "", so the adds
							// below do not duplicate them.
							cm.removeProfileCacheWithPid(pid);
							cm.removeProfileCacheWithPid("");
							
							// replace the "" PID profile (new profile) with a profile w/ the real PID
							ArrayList<String> createdProfilePids = cm.getCreatedProfilePids();
							// The editable object is cached again under the "" PID. A fresh copy
							// with the real PID is then built and made the editable instance, so
							// the cache ends up holding both.
							profile.setPid("");
							createdProfilePids.add("");
							cm.getCachedProfiles().add(profile);
							if (bmp != null) {
								Logger.logDebug(logTag, "Add user Profile " + name + " setPhotoBitMap genID: " + bmp.getGenerationId());
							}
							
							// The copy carries only the photo bitmap, photo bytes, PID and name.
							// Age category and mode are not copied.
							profile = new CircleProfile();
							profile.setPhotoBitmap(bmp);
							profile.setPhotoData(data);
							profile.setPid(pid);
							profile.setName(name);
							
							
							CircleProfile.setEditableInstance(profile, appContext);
							
							cm.updatePhotoBitmapCache(pid, bmp);
							cm.getCreatedProfilePids().add(pid);
							cm.getCachedProfiles().add(profile);

							succeeded = true;
							// Set to true on success as well, only to end the polling loop in
							// doInBackground. The succeeded flag is what decides the outcome.
							failed = true;

						    CrashReporter.reportPending(appContext);
							
							for (CircleProfile c : cm.getCachedProfiles()) {
								Logger.logDebug(logTag, "AddUser now profile "+c +" name: "+c.getName()+ " pid "+c.getPid() + " bmp "+c.getPhotoBitmap());
							}
						}
					}

					@Override
					public void handleException(Exception e) {
						failed = true;
						succeeded = false;
					}
				});
				// Polls every 300 ms until a handler callback sets failed. An interrupt is logged
				// and the loop keeps waiting, so the task ends only through a callback.
				while (!failed) {
					try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						Logger.logDebug(logTag, "AddUserTask sleep interrupted");
					}
				}
				return null;
			}
			
		};
	    // The fragment is added to android.R.id.content, so it overlays the whole screen.
	    // commitAllowingStateLoss lets the commit go through even after the activity state has
	    // been saved.
	    getSupportFragmentManager()
		    .beginTransaction()
		    .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
		    .add(android.R.id.content, new SyncLoadingFragment(task))
		    .commitAllowingStateLoss();
	    lockInput();
	}
	
	/**
	 * Removes the name field and photo label listeners and disables the field. This stops a second
	 * add or photo pick while a task runs, until bindInputListeners restores them.
	 */
	private void lockInput() {
		inputLocked = true;
		nameField.setOnTouchListener(null);
		nameField.setOnClickListener(null);
		nameField.setOnEditorActionListener(null);
		nameField.setEnabled(false);
		addPhotoText.setOnClickListener(null);
	}
	
	/**
	 * Called from onCreate, onResume and every task-completion path to restore interaction.
	 * setOn…Listener calls replace whatever listener was there before.
	 */
	private void bindInputListeners() {
		inputLocked = false;
	
		final Context appContext = getApplicationContext();
		
		// photo
		addPhotoText.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent photoOpt = new Intent();
				photoOpt.setClass(AddProfileActivity.this, PhotoOptionsActivity.class);
				photoOpt.putExtra("com.telleria.circlehome.EXTRA_COLOR", getResources().getColor(R.color.blue));
				// Request code 24 is handled in the matching case of onActivityResult.
				startActivityForResult(photoOpt, 24);
				CircleUiUtils.hideSoftKeyboard(appContext, addPhotoText);
			}});
		
		
		// name
		nameField.setEnabled(true);
		nameField.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			public void onFocusChange(View vwTextFld, boolean hasFocus) {
		}
       });
        nameField.addTextChangedListener(new TextWatcher() {
	       public void afterTextChanged(Editable s) {}
	       public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	       public void onTextChanged(CharSequence s, int start, int before, int count) {
	    	   nameField.getText().toString().trim();
	       }
        });
        nameField.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String nameHint = getString(R.string.name).trim();
				String fieldText = nameField.getText().toString().trim();
				// Clears the field when its text matches the name string, ignoring case and
				// surrounding spaces. For example, " Name " against a resource "Name" empties the
				// field.
				if (nameHint != null && nameHint.equalsIgnoreCase(fieldText)) {
				   nameField.setText(R.string.empty);
				}
			}});
        
        
        // done
        nameField.setOnEditorActionListener(new EditText.OnEditorActionListener() {
			// Checks run in order: validity, then uniqueness, then the action type. Only
			// IME_ACTION_DONE with a valid, unused name saves it and starts addUser. Any other
			// action returns false even when the name passes.
			public boolean onEditorAction(TextView pView, int pActionID, KeyEvent pEvent) {
				String entry = nameField.getText().toString().trim();
				Validation.Error nameErr = Validation.isValidName(entry);
				if (nameErr != Validation.Error.OK) {
					if (toast == null) {
						toast = Toast.makeText(AddProfileActivity.this, "", Toast.LENGTH_SHORT);
					}
					// A name that is too long is cleared. Other validation errors keep the typed
					// text and only show a toast.
					if (nameErr == Validation.Error.TOO_LONG) {
				        toast.setText(R.string.toast_nametoolong);
				        nameField.setText(R.string.empty);
					} else
					   toast.setText(R.string.toast_entervalidname);
					toast.show();
					return false;
				}
				
				boolean nameTaken = CacheMediator.getInstance().profileNameIsTaken(entry, "");
				if (nameTaken) {
					if (toast == null)
						toast = Toast.makeText(appContext, "", Toast.LENGTH_SHORT);
					toast.setText(R.string.toast_namealreadytaken);
					toast.show();
					nameField.setText(R.string.empty);
					return false;
				}
				
				if (pActionID == EditorInfo.IME_ACTION_DONE) {
					
					InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(nameField.getWindowToken(), 0);
					nameField.requestLayout();
					// The name is stored on the editable profile before addUser, because its
					// background task reads the name from there.
					CircleProfile.getEditableInstance(AddProfileActivity.this).setName(entry);

					addUser();
				    return true;
				}
				return false;
			}});
        
    }	
	
    /**
     * The dialog has a single button, which only dismisses it. The screen stays open so the user
     * can change input.
     */
    private void showMaxProfilesDialog() {
		showConfirmDialogRes(R.string.ngmaxprofileserror, R.string.ngmaxprofileserror_msg, R.string.ok_allcaps, 0, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}, null);
    }
	
	
	/**
	 * A null bitmap resets the photo to the placeholder at once and runs no task. A non-null
	 * bitmap is stored on a background task and then shown as a round drawable. Both paths mark
	 * the profile dirty.
	 */
	private void updatePhotoBitmap(final Bitmap bitmap) {
		final Context appContext = getApplicationContext();
		final CircleProfile profile = CircleProfile.getEditableInstance(appContext);
		
		Logger.logDebug(logTag, "updatePhotoBitmap "+ profile.getPid());

		CrashReporter.reportPending(appContext);
		profile.setDirtyFlag(true);
		
		if (bitmap == null) {
			photoImage.setImageResource(R.drawable.filtercircle_white);
			addPhotoText.setAlpha(1f);
			bindInputListeners();
			return;
		}
		
		FragmentAsyncTask task = new FragmentAsyncTask(null){		
			@Override
			protected Void doInBackground(Void... params) {
				CircleProfile profile = CircleProfile.getEditableInstance(getApplicationContext());
				CacheMediator cm = CacheMediator.getInstance();
				// The profile's cache is cleared before the new bitmap is set, so nothing older
				// for this profile stays in the cache.
				cm.clearCacheForProfile(profile);
				
				Logger.logDebug(logTag, "AddProfileActivity calling makeRoundDrawable profile="+profile);
				profile.setPhotoBitmap(bitmap);

				return null;
			}
			// Reads the bitmap back from the profile captured when the method was called. It then
			// builds the round drawable and hides the add-photo label by setting its alpha to 0.
			protected void onPostExecute(Void result) {
				Bitmap finalBmp = profile.getPhotoBitmap();
				Drawable drawable = CircleUiUtils.makeRoundDrawableForProfile(appContext, finalBmp, profile);
				photoImage.setImageDrawable(drawable);
				photoImage.setScaleType(ImageView.ScaleType.FIT_XY);
				addPhotoText.setAlpha(0f);
				bindInputListeners();
				super.onPostExecute(result);
			}
		};
		// Unlike addUser, this progress fragment is added inside the screen's root container
		// instead of over the whole content.
		getSupportFragmentManager()
		    .beginTransaction()
		    .setCustomAnimations(R.anim.frag_fadein, R.anim.frag_fadeout)
			.add(R.id.addprofilerootcontainer, new SyncLoadingFragment(task))
			.commitAllowingStateLoss(); // show progress
		lockInput();
	}
	
    @Override
    protected void initContent() {
    	setStyleWithTextRes(R.color.blue, R.drawable.ripple_blueonwhite, R.string.title_addprofile, R.string.done_caps);

    	backImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (inputLocked)
					return;
				onBackPressed();
			}
    	});

    	doneText.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			Logger.logDebug(logTag, "mTxtDone onClick");
    			// Sends IME_ACTION_DONE through the name field, so the toolbar button runs the
    			// same validation and add path as the keyboard.
    			nameField.onEditorAction(EditorInfo.IME_ACTION_DONE);
    		}}
    	);
    }
	
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
    	Logger.logDebug(logTag, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result returns before the keyboard is shown again for any request code.
		if (resultCode == RESULT_CANCELED) {
			Logger.logDebug(logTag, "Request code canceled: "+requestCode);
			return;
		}
	   Context appContext = getApplicationContext();
	   switch(requestCode) { 
	    	// Request 18 leads to the same filter settings screen as a successful add, and it also
	    	// restores input.
	    	case 18:
	    		Intent filIntent = new Intent();
				filIntent.setClass(this, FilterSettingsActivity.class);
				filIntent.putExtra("com.telleria.circlehome.EXTRA_ADDPROFILE_FLAG", true);
				startActivity(filIntent);

				Logger.logDebug(logTag, "REQUESTCODE_SYNCUI_ADDUSER");
				returningFromSync = true;
				CircleUiUtils.hideSoftKeyboard(getApplicationContext(), addPhotoText);
			    bindInputListeners();
			    break;

			case 24: {
				// Result 26, which the log labels as a chosen photo, expects an image Uri in data.
				// A null intent returns early and also skips the focus and keyboard steps below.
				if (resultCode == 26) {
					if(null == data) {
						Logger.logWarn(logTag, "Received RESULTCODE_PHOTOCHOSEN null data");
						return;
					}
					final Uri selectedImage = data.getData();
					Logger.logDebug(logTag, "onActivityResult selectedImage=" + selectedImage);
					try {
						final Bitmap selectedImgBmp = CircleUiUtils.decodeUriToBitmap(appContext, selectedImage);
						// A failed decode is turned into FileNotFoundException, so a null bitmap
						// and a missing file share the same toast path.
						if (selectedImgBmp == null) throw new FileNotFoundException("Cannot decode "+selectedImage);
						Logger.logDebug(logTag, "chosen photo size="+selectedImgBmp.getWidth()+","+selectedImgBmp.getHeight());
						Logger.logDebug(logTag, "chosen photo bitmap is : " + selectedImgBmp.toString());
						
						updatePhotoBitmap(selectedImgBmp);
					} catch (FileNotFoundException e2) {
						Logger.logWarnThrowable(logTag, "Could not decode photo "+selectedImage, e2);
						// Builds the message by putting the selected image Uri text in place of
						// the placeholder token inside the error string.
						String toastText = getString(R.string.toast_decodephotoerror).replace(
								getString(R.string.textreplace_selectedimage), selectedImage.toString());
						if(toast == null){
							toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
						}
						else{
							// The existing toast is cancelled before reuse, so the new text shows
							// immediately.
							toast.cancel();
						}
						toast.setText(toastText);
						toast.show();
					}
				} else if (resultCode == 66) {
					Logger.logDebug(logTag, "OnActivityResult RESULTCODE_ROTATEPHOTO");
					// Result 66 re-encodes the profile's current bitmap to JPEG bytes, stores them
					// as the photo data, and then shows the bitmap again. Null bytes are still
					// stored.
					CircleProfile profile = CircleProfile.getEditableInstance(appContext);
					Bitmap bmp = profile.getPhotoBitmap();
					byte[] data2 = CircleUiUtils.bitmapToJpegBytes(bmp);
					if (data2 == null) {
						Logger.logWarn(logTag,"updating bmp with null data array");
					}
					profile.setPhotoData(data2);
					updatePhotoBitmap(bmp);

				} else if (resultCode == RESULT_OK) {
						// RESULT_OK without a photo resets the view to the placeholder through the
						// null path of updatePhotoBitmap.
						updatePhotoBitmap(null);
                }
				// Every result for request 24 that gets this far, including a decode failure, puts
				// focus back on the name field and opens the keyboard.
				nameField.requestFocus();
				CircleUiUtils.showSoftKeyboard(this, nameField);
				break;
				}
		}
	}
	
	
	/**
	 * Discards the unsaved profile's photo and cache entries, and removes the profile by its PID,
	 * before the screen closes.
	 */
	@Override
	public void onBackPressed() {
		CacheMediator cm = CacheMediator.getInstance();
		Context appContext = getApplicationContext();
		CircleProfile profile = CircleProfile.getEditableInstance(appContext);
		profile.setPhotoBitmap(null);
		profile.setBitmapFromPhotoData(appContext, null);
		cm.clearCacheForProfile(profile);
		cm.removeProfile(appContext, profile.getPid());
		Logger.logDebug(logTag, "Cleared photo cache now it's " + cm.getCachedPhotoBitmap(null));
		super.onBackPressed();
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Logger.logDebug(logTag, "onCreate");
		
	    super.onCreate(savedInstanceState);
	    
		// Resets the editable instance so each visit starts from an empty profile, and then clears
		// that profile's cache.
		CircleProfile profile = CircleProfile.resetEditableInstance(getApplicationContext());
		
		// clear PID cache for this profile
 		CacheMediator cm = CacheMediator.getInstance();
		cm.clearCacheForProfile(profile);
		
	    Logger.logDebug(logTag, "savedInstanceState is: "+ String.valueOf(savedInstanceState));
	    returningFromSync = false;
	    inputLocked = false;
	    
	    photoImage = (ImageView) findViewById(R.id.imgAddProfilePhoto);
	    addPhotoText = (TextView) findViewById(R.id.txtAddPhoto);
	    nameField = (EditText) findViewById(R.id.etAddProfileName);

		
	    photoImage.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	    
		// Views must be looked up before this call, because the listeners act on nameField and
		// addPhotoText.
		bindInputListeners();
		
		
    }
	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_addprofile;
	}
	@Override
    protected void onDestroy() {
		Logger.logDebug(logTag, "onDestroy");
	    super.onDestroy(); 
	}
	@Override
	protected void onPause() {
		Logger.logDebug(logTag, "onPause");
	    super.onPause();
	    CircleUiUtils.hideSoftKeyboard(this, addPhotoText);
	}
	@Override
	protected void onRestart() {
		Logger.logDebug(logTag, "onRestart");
		super.onRestart();
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		Logger.logDebug(logTag, "onRestoreInstanceState");
	    super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
	   super.onResume();
	   final Context appContext = getApplicationContext();
	   
	   CircleProfile profile = CircleProfile.getEditableInstance(appContext);
	   Logger.logDebug(logTag, "OnResume: current profile bmp " + profile.getPhotoBitmap() + " pid: "+ profile.getPid()+" name: "+profile.getName());
	   for (CircleProfile p : CacheMediator.getInstance().getCachedProfiles()) {
		   Logger.logDebug(logTag, "OnResume profile "+p +" name: "+p.getName()+ " pid "+p.getPid() + " bmp "+p.getPhotoBitmap());
	   }
	   // Listeners are rebound on every resume, so input works again after returning from another
	   // screen.
	   bindInputListeners();
	
	   // After a sync the keyboard is hidden once and the flag is reset. Otherwise the keyboard
	   // opens for entering the name.
	   if (!returningFromSync) {
		  CircleUiUtils.showSoftKeyboard(this, nameField);
	    } else {
	    	returningFromSync = false;
	    	CircleUiUtils.hideSoftKeyboard(appContext, addPhotoText);
	    }
	    nameField.requestFocus();
	    int color = ContextCompat.getColor(appContext, R.color.blue);
	    CircleUiUtils.setStatusBarColor(this, color);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Logger.logDebug(logTag, "onSaveInstanceState");
	    super.onSaveInstanceState(outState);   
	}
	
	@Override
	protected void onStart() {
		Logger.logDebug(logTag, "onStart");
	    super.onStart();
	}
}
