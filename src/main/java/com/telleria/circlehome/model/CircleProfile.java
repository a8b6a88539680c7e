/*
 * Holds one user profile's settings as a serializable model and pushes them to the Circle as HTTP
 * requests built mostly through CommandFactory. syncProfileWithCircle stores a listener, cancels
 * any commands still queued, then fires one request per setting. Each response handler reports
 * either a per-setting success callback or onSyncError to that listener. Every command goes into
 * the transient syncCommands list so cancelSyncWithCircle can cancel it; readObject rebuilds that
 * list after deserialization. Off-time requests send parallel CSV values built in one fixed order:
 * weekday bedtime, weekend bedtime, then each off time. A static editable instance is shared and
 * mirrored into CacheMediator whenever it is fetched or replaced, and the age category is mapped
 * to colors, drawables and translated labels.
 */
package com.telleria.circlehome.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.telleria.circlehome.R;
import com.telleria.circlehome.logic.ResponseParser;
import com.telleria.circlehome.logic.SyncProfileListener;
import com.telleria.circlehome.net.CommandFactory;
import com.telleria.circlehome.net.HttpCommand;
import com.telleria.circlehome.net.NameValuePair;
import com.telleria.circlehome.ui.CircleUiUtils;

import app.support.Base642;
import app.support.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * A Circle user profile: name, age category, category and platform switches,
 * time limits, bedtimes, off times and rewards, and the requests that sync them to the Circle.
 */
public class CircleProfile implements Comparable<CircleProfile>, Serializable {

    /**
     * The canonical class name serves as the log tag for every message here and also seeds
     * serialVersionUID below.
     */
    private static final String TAG = CircleProfile.class.getCanonicalName();
    /**
     * The serialization version is the hash of the class name string. Renaming or moving the class
     * therefore changes it, and profiles serialized under the old name stop deserializing.
     */
    private static final long serialVersionUID = TAG.hashCode();

    public static ArrayList<DeviceInfo> sUnmanagedDevices;
    /**
     * Single profile shared across screens for editing. getEditableInstance creates it lazily, and
     * setEditableInstance or resetEditableInstance replace it. Because it is static, it is not
     * part of any serialized profile.
     */
    private static CircleProfile editableInstance= null;

    private String mName = null;
    /**
     * Starts as "None". getTimeLimitsEnabled treats that value as turning time limits off whatever
     * the toggle says.
     */
    private String mAgeCategory = "None";
    private ArrayList<CategoryInfo> mFilterSettingsList = null;
    private ArrayList<TimeLimitInfo> mTimeLimitsList = null;
    private ArrayList<String> mCategoryOffSwitchList = null;
    /**
     * Keys are category ids written as decimal strings, and values are state strings such as "Off"
     * or "Unmanaged". setFilterSettingsList rebuilds this map, syncCategoryOffSwitches uploads it,
     * and syncTimeLimits uses it to drop limits for switched-off categories.
     */
    private HashMap<String,String> mCategoryStateMap = new HashMap<String,String>();
    /**
     * Keys are platform switch ids. syncPlatformSwitches sends the map as CSV, and syncTimeLimits
     * looks up the same time limit ids here to drop limits for platforms that are Off or
     * Unmanaged.
     */
    private HashMap<String,String> mPlatformStateMap = new HashMap<String,String>();
    private ArrayList<DeviceInfo> mDeviceList = null;
    /**
     * Stays null until getBedTimeInfoWeekday first creates a default, so read it through that
     * getter rather than directly.
     */
    private BedTimeInfo mBedTimeInfoWeekday = null;  //bedtime info
    private BedTimeInfo mBedTimeInfoWeekend = null;  //bedtime info
    /**
     * List order matters: every off-time CSV parameter lists entries in this order after the two
     * bedtimes. Ids normally come from getNextOffTimeId.
     */
    private ArrayList<OffTimeInfo> mOffTimeList = new ArrayList<OffTimeInfo>();
    /**
     * -1 means "not resolved yet" for getColorForAgeCategory, and setAgeCategory puts it back to
     * -1. An opaque white color also equals -1 as an int, so that color is looked up again on
     * every call.
     */
    private int mAgeCategoryColor = -1;
    /**
     * Compared case-insensitively with "Pause" by isPaused, and uploaded unchanged by syncMode.
     */
    private String mMode = "Filter";
    private String mPid = null;
    /**
     * Set only by syncProfileWithCircle and never serialized. Every private sync step, and each
     * one-argument public reward sync, calls it from its handler, so those need a sync to have
     * been started on this object first.
     */
    private transient SyncProfileListener listener = null;
    private boolean mTimeLimitsToggle = false;
    private boolean mDefaultPlatformsToggle = true;
    private boolean mSafeSearchToggle;
    /**
     * Raw image bytes are serialized with the profile. The decoded bitmap below is transient, so
     * after deserialization it stays null until setBitmapFromPhotoData or setPhotoBitmap fills it.
     */
    private byte[] mPhotoData = null;
    private transient Bitmap photoBitmap = null;
    private byte[] mOldPhotoData;
    private boolean mIsDeleted = false;
    /**
     * Keyed by time limit id. In each entry's date, "0" is treated everywhere in this class as
     * matching today, just like the date key from CircleUiUtils.getTodayDateKey.
     */
    private HashMap<String, ArrayList<TimeLimitRewardInfo>> mTimeLimitRewardsMap = new HashMap<String, ArrayList<TimeLimitRewardInfo>>();
    /**
     * Keyed by off time or bedtime id, with the same date-matching rule as the time limit rewards
     * map.
     */
    private HashMap<Integer, ArrayList<OffTimeRewardInfo>> mOffTimeRewardsMap = new HashMap<Integer, ArrayList<OffTimeRewardInfo>>(); 
    private ArrayList<CustomSwitch> mCustomSwitchList=null;
    /**
     * Every request this profile sends is appended here so cancelSyncWithCircle can reach it.
     * Being transient, it comes back null after deserialization unless readObject recreates it.
     */
    private transient ArrayList<HttpCommand> syncCommands= new ArrayList<HttpCommand>();
    /**
     * Set to true by most setters. Nothing in this class resets it, so callers clear it with
     * setDirtyFlag(false).
     */
    private boolean mDirtyFlag=false;
    private boolean mBedTimeDirtyFlag = false;
    private boolean mOffTimeDirtyFlag = false;
    private String mTimeLimitWeekdayStr = null;
    /**
     * Weekend string read as digits of day indexes (0 for Sunday) by isWeekendToday, and sent as
     * the weekend parameter by syncDailyQuotas. The getters turn null into an empty string.
     */
    private String mTimeLimitWeekendStr = null;

    /**
     * Notifies the listener that gender is synced; nothing is sent to the server.
     * @param context
     */
    private void syncGender(Context context) {
        // Sends no request and only reports completion, so the listener's tally of finished steps
        // includes gender.
        listener.genderSynced();
    }

    /**
     * Serialize mode.
     * @param context
     */
    private void syncMode(Context context) {
        // Every Circle request in this class identifies the profile with user.pid. getPid sends an
        // empty string when no pid is set.
        NameValuePair[] parms = new NameValuePair[] {
                new NameValuePair("user.pid",getPid()),
                new NameValuePair("value",getMode())
        };
        // The command is queued before execute, so cancelSyncWithCircle can reach it while the
        // request is still in flight.
        HttpCommand command = CommandFactory.getFactory().createCommandForCircle(
                context, "/api/UPDATE/users/user/mode", parms
        );
        syncCommands.add(command);

        // The result comes back only through the handler: success or failure of the JSON response,
        // or an exception.
        command.execute(new HttpCommand.JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) {
                Logger.logDebug(TAG, "Update mode request complete. JSON: " + json);
                // A response that parses but is not a success is reported as an error, not as
                // synced.
                if (ResponseParser.isSuccessResponse(json)) {
                    listener.modeSynced();
                } else {
                    listener.onSyncError("Request complete, update failed");
                }
            }

            @Override
            public void handleException(Exception e) {
	        	// A message containing "HttpCommand canceled" comes from a command cancelled by
	        	// cancelSyncWithCircle. It is only logged, so restarting a sync does not report an
	        	// error for the abandoned run.
	        	String msg = e.getMessage();
        		// getMessage may be null, which is why it is null-checked before contains is
        		// called.
        		if (msg != null && msg.contains("HttpCommand canceled")) {
        			Logger.logDebug(TAG, "Sync profile mode task canceled, not calling error handler for exception");
        		} else {
        			listener.onSyncError("Error syncing profile mode");
        		}
            }
        });
    }

    /**
     * Serialize profile name.
     * @param context
     */
    private void syncName(Context context) {
        NameValuePair[] parms = new NameValuePair[] {
                new NameValuePair("user.pid", getPid()),
                new NameValuePair("value", getName())
        };
        HttpCommand command = CommandFactory.getFactory().createCommandForCircle(context,
                "/api/UPDATE/users/user/name", parms);
        syncCommands.add(command);
        // Same handler pattern as the mode step: success calls nameSynced, failure calls
        // onSyncError, and cancellation is logged only.
        command.execute(new HttpCommand.JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) {
                Logger.logDebug(TAG, "Update name request complete. JSON: " + json);
                if (ResponseParser.isSuccessResponse(json)) {
                    listener.nameSynced();
                } else {
                    listener.onSyncError("Request complete, update failed");
                }
            }

            @Override
            public void handleException(Exception e) {
            	String msg = e.getMessage();
            	if (msg != null && msg.contains("HttpCommand canceled")) {
            		Logger.logDebug(TAG, "Sync profile name task canceled, not calling error handler for exception");
            	} else {
            		listener.onSyncError("Error syncing profile name");
            	}
            }
        });
    }
    /**
     * Notifies the listener that the local photo data is synced.
     * @param context Activity context
     */
    private void syncPhotoDataLocal(Context context) {
        // Reports completion straight away without a request. syncProfileWithCircle calls it
        // first, before any network step.
        listener.photoDataLocalSynced();
    }
    
    /**
     * Uploads the profile photo data, base64 encoded, to the Circle.
     * @param context
     */
    private void syncPhotoData(Context context) {
    	
    	byte[] photoData = getPhotoData();
        // With no photo, remote sync counts as done, so the listener still receives
        // photoDataRemoteSynced and does not wait for a request that never goes out.
        if (photoData == null) {
            Logger.logWarn(TAG, "skipping remote sync of null profile photo");
            listener.photoDataRemoteSynced();
            return;
        }
        // Built by hand with HttpCommand.Builder instead of CommandFactory. Token, post body, URL
        // and host address are therefore all set explicitly in the lines below.
        HttpCommand command = new HttpCommand();
        HttpCommand.Builder builder = new HttpCommand.Builder();
        builder.setCommand("/api/UPDATE/users/user/photo");
        builder.addParam("api","1.0");
        builder.addParam("user.pid",getPid());
        
        // The token from CacheDatabase is added both as a post parameter and, further down, as a
        // query string on the URL.
        String tokenStr = CacheDatabase.getValue(context, "token");
        builder.addParam("token",tokenStr);
        
        photoData = getPhotoData();
        	
        	
        // The output buffer is sized by Base642.encodedLength for the number of input bytes. The
        // encoder then fills exactly that many characters into b64output.
        int datalen = Base642.encodedLength(photoData.length);
        Logger.logDebug(TAG, String.format("data length=%d encoding length=%d", getPhotoData().length, datalen));
        char[] b64output = new char[datalen];
        // Convert the data to a char array for encoding
        char[] b64Buffer = new char[photoData.length];
        // Base642.encode takes a char array, so each photo byte is cast to one char before
        // encoding. The buffer keeps the same length as the byte array.
        for(int i = 0; i < photoData.length; i++) {
        	b64Buffer[i] = (char)photoData[i];
        }
        Base642.encode(b64output, b64Buffer);
        
        
        String b64 = new String(b64output);
        Logger.logDebug(TAG, String.format(Locale.ENGLISH, "Syncing photo data: length=%d",b64.length()));
        // The photo parameter is the only one in this method added with a third argument, false.
        // The others use the two-argument form.
        builder.addParam("photo",b64,false);
        String url = builder.getPostUrl();
        command.setPostStr(builder.getPostStr());
        // The token also goes on the URL as a query string, in addition to the post parameter
        // added earlier.
        command.setUrl(url+"?token="+CacheDatabase.getValue(context, "token"));
        String ipAddr = CacheDatabase.getValue(context, "circleIpAddr");
        // The host address comes from the cached circleIpAddr value rather than from a factory.
        command.setHostAddr(ipAddr);
        syncCommands.add(command);
        command.execute(new HttpCommand.JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) {
                Logger.logDebug(TAG, "Update photo request complete. JSON: " + json);
                if (ResponseParser.isSuccessResponse(json)) {
                    listener.photoDataRemoteSynced();
                } else {
                    listener.onSyncError("Request complete, update failed");
                }
            }
            @Override
            public void handleException(Exception e) {
            	String msg = e.getMessage();
            	if (msg != null && msg.contains("HttpCommand canceled")) {
            		Logger.logDebug(TAG, "Sync photo task canceled, not calling error handler for exception");
            	} else {
            		listener.onSyncError("Error syncing profile photo");
            	}
            }
        });
    }

    /**
     * Syncs the platform switches to the server.
     *
     * @param context the Activity context.
     */
    private void syncPlatformSwitches(Context context) {
        // With no platform states there is nothing to send, so the step is reported as synced
        // without a request.
        if (mPlatformStateMap == null || mPlatformStateMap.size() <= 0) {
            Logger.logDebug(TAG, "null/empty category off switch list");
            listener.platformSwitchesSynced();
            return;
        }
        Logger.logDebug(TAG, "Syncing platform switches");
        String catCSV = "";
        String stateCSV = "";

        // Platform ids and states come from one pass over the entry set, so the i-th id and the
        // i-th state always belong together. HashMap order is unspecified, but it is consistent
        // within that single pass.
        int size = mPlatformStateMap.size();
        if (size > 0) {
            int i = 0;
            for (Map.Entry<String, String> entry : mPlatformStateMap.entrySet()) {
                String cat = entry.getKey();
                String state = entry.getValue();
                catCSV += cat;
                stateCSV += state;
                // A comma follows every entry except the last. For example, {"12"="Off",
                // "40"="On"} becomes platform "12,40" and state "Off,On", or both lists reversed.
                if (i < size - 1) {
                    catCSV += ",";
                    stateCSV += ",";
                }
                i++;
            }
        }
        Logger.logDebug(TAG, "platformList: " + catCSV);
        Logger.logDebug(TAG, "platformStateList: " + stateCSV);

        Logger.logDebug(TAG, "Syncing platform switches. count=" + size);
        // clear=true goes with every list upload in this class except related devices: category,
        // platform, time limit, off time and both reward requests.
        NameValuePair[] parms = new NameValuePair[] {
                new NameValuePair("user.pid", getPid()),
                new NameValuePair("clear", "true"),
                new NameValuePair("platform", catCSV),
                new NameValuePair("state", stateCSV)
        };
        HttpCommand command = CommandFactory.getFactory().createCommandForCircle(context,
                "/api/ADD/users/user/platformSwitches/switch", parms);
        syncCommands.add(command);
        command.execute(new HttpCommand.JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) {
                Logger.logDebug(TAG, "Update platformSwitches request complete JSON: " + json);
                if (ResponseParser.isSuccessResponse(json)) {
                    listener.platformSwitchesSynced();
                } else {
                    listener.onSyncError("Request complete, update failed");
                }
            }

            @Override
            public void handleException(Exception e) {
            	String msg = e.getMessage();
            	if (msg != null && msg.contains("HttpCommand canceled")) {
            		Logger.logDebug(TAG, "Sync profile platformSwitches task canceled, not calling error handler for exception");
            	} else {
            		listener.onSyncError("Error syncing profile platformSwitches");
            	}
            }
        });
    }

    /**
     * Syncs the related devices cached properties to the server.
     * @param context Activity context
     */
    private void syncRelatedDevices(Context context) {
	    // getDeviceList creates an empty list when none exists, so the empty check is what
	    // actually skips the request here.
	    ArrayList<DeviceInfo> deviceList = getDeviceList();
        if (deviceList == null || deviceList.size() <= 0) {
                listener.relatedDevicesSynced();
                return;
        }
        String macAddrCSV = "";
        for (DeviceInfo dev : deviceList) {
                Logger.logDebug(TAG, "device: " + dev.getUid());
                // The comma goes before every uid except the first. For example, uids A and B
                // produce mac "A,B".
                if (macAddrCSV.length() > 0) {
                        macAddrCSV += ",";
                }
                macAddrCSV += dev.getUid();
        }
        NameValuePair[] parms = new NameValuePair[] {
                new NameValuePair("user.pid", getPid()),
                new NameValuePair("mac", macAddrCSV),
        };
        HttpCommand command = CommandFactory.getFactory().createCommandForCircle(context, "/api/ADD/users/user/relatedDevices/relatedDevice", parms);
        syncCommands.add(command);
        command.execute(new HttpCommand.JsonResponseHandler() {
                @Override
                public void handleResponse(JSONObject json) {
                        Logger.logDebug(TAG, "Add related device request complete. JSON: " + json);
                        if (ResponseParser.isSuccessResponse(json)) {
                            listener.relatedDevicesSynced();
                        } else {
                                // An error whose text contains "duplicate" counts as success, so a
                                // device already linked to the profile does not stop the rest of
                                // the sync.
                                String errorMsg = ResponseParser.parseError(json);
                                if (errorMsg.contains("duplicate")) {
                                	Logger.logDebug(TAG, "Ignoring duplicate device, continuing with sync");
                                	listener.relatedDevicesSynced();
                                } else {
                            	listener.onSyncError("Request complete, update failed.");
                                }
                        }
                }

                @Override
                public void handleException(Exception e) {
                	String msg = e.getMessage();
                	if (msg != null && msg.contains("HttpCommand canceled")) {
                		Logger.logDebug(TAG, "Sync devices task canceled, not calling error handler for exception");
                	} else {
                		listener.onSyncError("Error syncing profile devices");
                	}
                }
        });

    }

    /**
     * Syncs the daily quotas cached properties to the server.
     * @param context Activity context
     */
    private void syncDailyQuotas(Context context) {
        // No time limits means no request: the step reports as synced. The toggle is still sent
        // separately by syncTimeLimitsToggleOnly.
        if (mTimeLimitsList == null || mTimeLimitsList.size() <= 0) {
            listener.timeLimitsSynced();
            return;
        }
        // Passes this profile's own category and platform maps, so limits for Off or Unmanaged
        // entries are dropped. getWeekendString never returns null, so the weekend parameter is
        // always sent from here, possibly empty.
        CircleProfile.syncTimeLimits(context, getPid(), mTimeLimitsList, mCategoryStateMap, mPlatformStateMap, getTimeLimitsEnabled(),
        		getWeekendString(), syncCommands, new HttpCommand.JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) {
                Logger.logDebug(TAG, "Update time limits request complete. JSON: " + json);
                if (ResponseParser.isSuccessResponse(json)) {
                    listener.timeLimitsSynced();
                } else {
                    listener.onSyncError("Request complete, update failed");
                }
            }
            @Override
            public void handleException(Exception e) {
            	String msg = e.getMessage();
            	if (msg != null && msg.contains("HttpCommand canceled")) {
            		Logger.logDebug(TAG, "Sync profile daily quotas task canceled, not calling error handler for exception");
            	} else {
            		listener.onSyncError("Error syncing profile daily quotas");
            	}
            }
        });
    }

    /**
     * Syncs the time limits toggle cached property to the server.
     * @param context Activity context
     */
    private HttpCommand syncTimeLimitsToggleOnly(Context context) {
        // Wraps the public syncTimeLimitsToggle with a handler that reports timeLimitsToggleSynced
        // to the listener.
        return syncTimeLimitsToggle(context, new HttpCommand.JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) {
                Logger.logDebug(TAG, "Update time limits toggle request complete. JSON: " + json);
                if (ResponseParser.isSuccessResponse(json)) {
                    listener.timeLimitsToggleSynced();
                } else {
                    listener.onSyncError("Request complete, update failed");
                }
            }
            @Override
            public void handleException(Exception e) {
                String msg = e.getMessage();
                if (msg != null && msg.contains("HttpCommand canceled")) {
                    Logger.logDebug(TAG, "Sync profile time limits toggle task canceled, not calling error handler for exception");
                } else {
                    listener.onSyncError("Error syncing profile time limits toggle");
                }
            }
        });
    }

    /**
     * Gets the editable instance of a profile, creating one if none exists.
     * @param context
     * @return
     */
    public static CircleProfile getEditableInstance(Context context) {
            // Created only when missing. The restore copy in CacheMediator is refreshed on every
            // call, even when the instance already existed.
            if (editableInstance == null) {
                editableInstance = new CircleProfile();
            }
            // Always update the copy on memory, before returning the pointer.
            CacheMediator.getInstance().updateProfileToRestore(editableInstance,context);
            return editableInstance;
    }
    /**
     * Sets the editable instance and updates the copy to restore.
     * @param profile
     * @param context
     */
    public static void setEditableInstance(CircleProfile profile, Context context) {
        // Replaces the shared instance outright. The previous instance is no longer held here, and
        // the restore copy is updated to the new one.
        CircleProfile.editableInstance = profile;
        CacheMediator.getInstance().updateProfileToRestore(editableInstance,context);
    }
    
    /**
     * Gets comma-separated-value String of bedtime ids for use CIRCLE API call
     * @return
     */
    private String getBedTimeIdString() {
        // Returns weekday and weekend bedtime ids in that order. The bedtime getters create
        // missing bedtimes, so both are always present and the result has the form
        // "weekdayId,weekendId".
        String offTimeIdStr = "";
        BedTimeInfo bedTimeInfoWeekday = this.getBedTimeInfoWeekday();
        BedTimeInfo bedTimeInfoWeekend = this.getBedTimeInfoWeekend();
        if(bedTimeInfoWeekday != null) {
            offTimeIdStr += bedTimeInfoWeekday.getIdString();
        }
        if(bedTimeInfoWeekend != null) {
            if(bedTimeInfoWeekday != null) {
                offTimeIdStr += ",";
            }
            offTimeIdStr += bedTimeInfoWeekend.getIdString();
        }
        return offTimeIdStr;
    }

    /**
     * Gets comma-separated-value String of offTime ids for use in CIRCLE API call
     * @return
     */
    private String getOffTimeIdString() {
        // The id list must line up with the name, type, start, end and days parameters. All of
        // them put the bedtimes first and then the off times in list order, so index i names the
        // same item in every parameter.
        StringBuilder builder = new StringBuilder("");
        builder.append(getBedTimeIdString());
        if (mOffTimeList != null && mOffTimeList.size() > 0) {
            // The comma between the bedtime part and the off-time part is added only when the
            // bedtime part is non-empty.
            if(builder.length() > 0 && mOffTimeList.size() > 0) {
                builder.append(",");
            }
            // Both branches produce a plain comma-joined list. For example, bedtime ids "b1,b2"
            // plus off times with ids 3 and 7 give "b1,b2,3,7".
            if (mOffTimeList.size() == 1) {
                builder.append(mOffTimeList.get(0).getIdString());
            } else if (mOffTimeList.size() > 1) {
                final int stop = mOffTimeList.size() - 1;
                for (int i = 0; i < stop; i++) {
                    OffTimeInfo offTimeInfo = mOffTimeList.get(i);
                    builder.append(offTimeInfo.getIdString());
                    builder.append(",");
                }
                OffTimeInfo offTimeInfo = mOffTimeList.get(stop);
                builder.append(offTimeInfo.getIdString());
            }
            String retval = builder.toString();
            Logger.logDebug(TAG, "getOffTimeIdString " + retval + "mOfftimelist size: " + mOffTimeList.size());
            return retval;
        }
        String retval = builder.toString();
        Logger.logDebug(TAG, "getOffTimeIdString " + retval);
        return retval;
    }

    /**
     * Get overall state of offTime enabled toggle: On/Off, for use in API call
     * @return
     */
    private String getOffTimeToggleString() {
        // One toggle covers the whole off-time request.
        BedTimeInfo bedTimeInfoWeekday = this.getBedTimeInfoWeekday();
        BedTimeInfo bedTimeInfoWeekend = this.getBedTimeInfoWeekend();
        //note: using OR not XOR here to check if either bedtime is enabled (either gives affirmative)
        boolean enabled = bedTimeInfoWeekday.isEnabled() | bedTimeInfoWeekend.isEnabled();
        // Any single enabled bedtime or off time makes the result "On". "Off" is returned only
        // when every one of them is disabled.
        for(OffTimeInfo offTimeInfo: this.getOffTimeList()) {
            enabled |= offTimeInfo.isEnabled();
        }
        return (enabled) ? "On" : "Off"; 
    }
    
    /**
     * Restores the transient sync command queue after deserialization.
     */
    private void readObject(ObjectInputStream ois)
    		throws ClassNotFoundException, IOException {
        // Restores all non-transient fields. Field initializers do not run during deserialization,
        // so syncCommands would otherwise stay null and the first syncCommands.add would throw.
        ois.defaultReadObject();
        syncCommands= new ArrayList<HttpCommand>(); // transient but must not be null
        // The listener and photo bitmap stay null after this. They are filled again by
        // syncProfileWithCircle and the bitmap setters.
        Logger.logDebug(TAG, "readObject after default read mSyncCommands=" + syncCommands);
    }
    /**
     * Gets new and fresh unique instance of a profile for "editing."
     *
     * @param context
     * @return
     */
    public static CircleProfile resetEditableInstance(Context context) {
        // Unlike getEditableInstance, this always replaces the shared profile with an empty one,
        // discarding any edits held in the previous instance.
        editableInstance = new CircleProfile();
        // Always update the copy on memory, before returning the pointer.
        CacheMediator.getInstance().updateProfileToRestore(editableInstance,context);
        return editableInstance;
    }
    
    /**
     * Routes through the static syncAgeCategory with this profile's queue, so the request can be
     * cancelled like the other steps.
     */
    private void syncAgeCategoryCommand(Context context) {
		syncAgeCategory(context, this.getPid(), this.getAgeCategory(), 
			this.syncCommands, new HttpCommand.JsonResponseHandler() {
			@Override
			public void handleResponse(JSONObject json) {
		          Logger.logDebug(TAG, "Update age category request complete. JSON: " + json);
		          if (ResponseParser.isSuccessResponse(json)) {
		              listener.ageCategorySynced();
		          } else {
		              listener.onSyncError("Request complete, update failed");
		          }
		}

		@Override
		public void handleException(Exception e) {
			String msg = e.getMessage();
			if (msg != null
					&& msg.contains("HttpCommand canceled")) {
				Logger.logDebug(
						TAG,
						"Sync profile age category task canceled, not calling error handler for exception");
			} else {
				listener
						.onSyncError("Error syncing profile age category");
			}
		}
	});
}
/**
 * Usable without a profile instance. When cmdQueue is null, the command is not tracked and
 * cancelSyncWithCircle cannot cancel it.
 */
public static void syncAgeCategory(Context context, 
		String pid, String category, 
		ArrayList<HttpCommand> cmdQueue, HttpCommand.ResponseHandler handler) {
      NameValuePair[] parms = new NameValuePair[]{
              new NameValuePair("user.pid",pid),
              new NameValuePair("value",category)
      };
      HttpCommand command = CommandFactory.getFactory().createCommandForCircle(context, "/api/UPDATE/users/user/ageCategory", parms);
      if(cmdQueue != null) {
    	  cmdQueue.add(command);
      }
      command.execute(handler);
	}

    /**
     * Flattens the kept time limits into three parallel CSV parameters (category, limit, days) and
     * sends them with weekend and toggle in one request.
     */
    public static void syncTimeLimits(Context context, 
    		String pid, ArrayList<TimeLimitInfo> timeLimitsList, 
    		HashMap<String,String> filterSettingsInfo, 
    		HashMap<String,String> platformStateMap,
            boolean timeLimitsToggle, String weekendStr,
    		ArrayList<HttpCommand> syncCommands, 
    		HttpCommand.ResponseHandler handler) {
        Logger.logDebug(TAG, "syncTimeLimits");
        ArrayList<TimeLimitInfo> tempTimeLimitsList;
        // A null list is treated as empty. The request still goes out with only pid, clear, an
        // optional weekend and toggle.
        if (timeLimitsList == null) {
            Logger.logDebug(TAG, "syncTimeLimits time limits null");
            tempTimeLimitsList = new ArrayList<TimeLimitInfo>();
        } else {
            tempTimeLimitsList = timeLimitsList;
        }
        String timeLimitCategoryCSV = "";
        String limitsStrCSV = "";
        String daysStrCSV = "";
        ArrayList<NameValuePair> parmList = new ArrayList<NameValuePair>();
        parmList.add(new NameValuePair("user.pid",pid));
        parmList.add(new NameValuePair("clear","true"));
        final int size = tempTimeLimitsList.size();
        
        for (int i = 0; i < size; i++) {
            TimeLimitInfo timeLimitInfo = tempTimeLimitsList.get(i);
            // Entries whose picker index is 0 are left out of the request entirely.
            if (timeLimitInfo.getTimeLimitNPIdx() == 0) {
                Logger.logDebug(TAG, "Skipping time limit with spinner idx value 0");
                continue;
            }
            String timeLimitId = timeLimitInfo.getTimeLimitId();
            String timeLimitDaysStr = timeLimitInfo.getTimeLimitDaysStr(); 
            String timeLimitStr = timeLimitInfo.getTimeLimitMinutesStr();
            // Category switch
            if (filterSettingsInfo != null) {
                String state = filterSettingsInfo.get(timeLimitId);
                // The state check is case-insensitive. A limit on an Off or Unmanaged category is
                // set to 0 on the caller's own TimeLimitInfo object before being skipped, so the
                // profile's list changes as a side effect.
                if (state != null && (state.equalsIgnoreCase("Off") || state.equalsIgnoreCase("Unmanaged"))) {
                    // Off or unmanaged category
                    timeLimitInfo.setTimeLimit(0);
                    Logger.logDebug(TAG, "Skipping time limit with state: " + state);
                    continue; // skip whole time limit info
                }
            }
            // Platform switch
            if (platformStateMap != null) {
            	// The same id is looked up in the platform map, so a limit is sent only when
            	// neither map marks it Off or Unmanaged.
            	String platformState = platformStateMap.get(timeLimitId);
                if (platformState != null && (platformState.equalsIgnoreCase("Off") || platformState.equalsIgnoreCase("Unmanaged"))) {
                    // Off or unmanaged Platform
                    timeLimitInfo.setTimeLimit(0);
                    Logger.logDebug(TAG, "Skipping time limit with state: " + platformState);
                    continue; // skip whole time limit info
                }
            }
            // Group items in CSV representation
            Logger.logDebug(TAG, "Added time limit " + timeLimitInfo.getName() + ", " + timeLimitStr + ", days: " + timeLimitDaysStr + ", ");
            // Each kept entry appends a trailing comma to all three lists. For ids 5 and 9 with
            // limits 60 and 30, the result is category "5,9,", limit "60,30,", and days D5 and D9
            // each followed by a comma.
            timeLimitCategoryCSV += timeLimitId + ",";
            limitsStrCSV += timeLimitStr + ",";
            daysStrCSV +=  timeLimitDaysStr + ",";
        }
        
        // If no limit survived the filters, the category, limit and days parameters are left out
        // altogether.
        if (timeLimitCategoryCSV.length() > 0) {
            // Remove last comma from group list of params
            if (timeLimitCategoryCSV.charAt(timeLimitCategoryCSV.length() - 1) == ',') {
                timeLimitCategoryCSV = timeLimitCategoryCSV.substring(0, timeLimitCategoryCSV.length() - 1);
                limitsStrCSV = limitsStrCSV.substring(0, limitsStrCSV.length() - 1);
                daysStrCSV = daysStrCSV.substring(0, daysStrCSV.length() - 1);
            }
            parmList.add(new NameValuePair("category", timeLimitCategoryCSV));
            parmList.add(new NameValuePair("limit", limitsStrCSV));
            parmList.add(new NameValuePair("days", daysStrCSV));
        }

        // send presaved weekend string when exists
        if (weekendStr != null) {
        	parmList.add(new NameValuePair("weekend",weekendStr));
        }

        // The toggle is always sent as "On" or "Off", taken from the caller's flag.
        parmList.add(new NameValuePair("toggle", (timeLimitsToggle) ? "On" : "Off"));
        NameValuePair[] parms = parmList.toArray(new NameValuePair[parmList.size()]);
        HttpCommand command = CommandFactory.getFactory().createCommandForCircle(context, "/api/ADD/users/user/timeLimits/limit", parms);
        // A null queue means the command runs untracked and cannot be cancelled through a
        // profile's queue.
        if (syncCommands != null) {
            syncCommands.add(command);
        }
        command.execute(handler);
    }

    /**
     * Sync both bedtime and off time objects to the server
     * @return
     */
    private HttpCommand syncOffTime(Context context) {
        Logger.logDebug(TAG, "syncBedTime offtimes:\n");
        // Logs each off time before sending. The request itself is built from the same parameter
        // helpers as syncOffTimes.
        for(OffTimeInfo offTimeInfo: this.getOffTimeList()) {
            offTimeInfo.printInfo();
        }

        // Every CSV parameter lists the weekday bedtime, the weekend bedtime, then each off time
        // in list order, so the i-th values across name, type, start, end, days and id describe
        // one item. Toggle is a single value.
        NameValuePair parms[] = new NameValuePair[] {
              new NameValuePair("user.pid",getPid()),
              new NameValuePair("name",getOffTimeNameParamString()),
              new NameValuePair("type",getOffTimeTypeParamString()),
              new NameValuePair("start",getOffTimeStartParamString()),
              new NameValuePair("end",getOffTimeEndParamString()),
              new NameValuePair("days",getOffTimeDaysParamString()),
              new NameValuePair("toggle",getOffTimeToggleString()),
              new NameValuePair("id",getOffTimeIdString()),
              new NameValuePair("clear","true")
        };
        HttpCommand command = CommandFactory.getFactory().createCommandForCircle(context, "/api/ADD/users/user/flexOffTimes/offTime",parms);
        syncCommands.add(command);
        command.execute(new HttpCommand.JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) {
                Logger.logDebug(TAG, "Update off time request complete. JSON: " + json);
                if (ResponseParser.isSuccessResponse(json)) {
                    // Off times are parsed using this profile's pid.
                    ResponseParser.parseOffTimesList(json, CircleProfile.this.getPid());
                    listener.offTimeSynced();
                } else {
                    listener.onSyncError("Request complete, update failed");
                }
            }

            @Override
            public void handleException(Exception e) {
		          	String msg = e.getMessage();
		          	if (msg != null && msg.contains("HttpCommand canceled")) {
		          		Logger.logDebug(TAG, "Sync profile off time start task canceled, not calling error handler for exception");
		          	} else {
		              listener.onSyncError("Error syncing profile off time start");
		          	}
            }
        });
        // The command is returned as well as queued. syncProfileWithCircle ignores the return
        // value.
        return command;
    }
    
    /**
     * Clears from wkend every day that wk also covers, and leaves wk unchanged. For example, wk on
     * indexes 0–4 and wkend on 4, 5, 6 leaves wkend with only 5 and 6. Indexes are treated
     * elsewhere as Calendar.DAY_OF_WEEK minus 1.
     */
    public static void unsetBedTimeDays(BedTimeInfo wk, BedTimeInfo wkend) {
        boolean[] wkBtDays = new boolean[7];
        boolean[] wkendbtDays = new boolean[7];
        wk.getApplicableDays(wkBtDays);
        wkend.getApplicableDays(wkendbtDays);
        for (int wkIx=0; wkIx < 7; wkIx++) {
            if (wkBtDays[wkIx]) {
                wkendbtDays[wkIx] = false;
            }
        }
        wkend.setApplicableDays(wkendbtDays);
    }

    /**
     * Syncs the category off switch list cached property to the server.
     * This sets the category off switches. 
     * @param context Activity context
     */
    private void syncCategoryOffSwitches(Context context) {
        // The guard checks the filter list, but the request is built from the category state map.
        // With a non-empty list and an empty map, the request still goes out with empty category
        // and state values and clear=true.
        if (mFilterSettingsList == null || mFilterSettingsList.size() <= 0) {
            Logger.logDebug(TAG, "null/empty category off switch list");
            //make sure we don't fail to sync if category off switch list doesn't exist
            listener.categoryOffSwitchesSynced();
            return;
        }
        //cycle through the category map
        Logger.logDebug(TAG, "Syncing category off switch list");
        String catCSV = "";
        String stateCSV = "";
        int size = mCategoryStateMap.size();

        if (size > 0) {
            int i = 0;
            // Same single-pass pairing as the platform switches: the i-th category and the i-th
            // state always belong together.
            for (Map.Entry<String,String> entry : mCategoryStateMap.entrySet()) {
                String cat = entry.getKey();
                String state = entry.getValue();
                catCSV += cat;
                stateCSV += state;
                if (i < size - 1) {
                    catCSV += ",";
                    stateCSV += ",";
                }
                i++;
            }
		}
        Logger.logDebug(TAG, "categoryList: " + catCSV);
        Logger.logDebug(TAG, "categoryStateList: " + stateCSV);
        Logger.logDebug(TAG, "Syncing category states. count=" + size);
        NameValuePair[] parms = new NameValuePair[] {
                new NameValuePair("user.pid",getPid()),
                new NameValuePair("clear","true"),
                new NameValuePair("category",catCSV),
                new NameValuePair("state",stateCSV)
        };
        HttpCommand command = CommandFactory.getFactory().createCommandForCircle(context, "/api/ADD/users/user/categorySwitches/switch",parms);
        syncCommands.add(command);
        command.execute(new HttpCommand.JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) {
                Logger.logDebug(TAG, "Update category off switch request complete. JSON: " + json);
                if (ResponseParser.isSuccessResponse(json)) {
                    listener.categoryOffSwitchesSynced();
                } else {
                    listener.onSyncError("Request complete, update failed");
                }
            }
            @Override
            public void handleException(Exception e) {
            	String msg = e.getMessage();
            	if (msg != null && msg.contains("HttpCommand canceled")) {
            		Logger.logDebug(TAG, "Sync profile category off switches task canceled, not calling error handler for exception");
            	} else {
            		listener.onSyncError("Error syncing profile category off switches");
            	}
            }
        });
    }

    /**
     * Notifies the listener that custom switches are synced; nothing is sent to the server.
     *
     * @param context the Activity context.
     */
    private void syncCustomSwitches(Context context) {
        // Sends nothing and only reports completion, so the listener's tally includes custom
        // switches.
        listener.customSwitchesSynced();
    }

    /**
     * Creates the list on first use. Duplicates are detected with DeviceInfo's equals through
     * contains, and a duplicate is logged and not added.
     */
    public void addDevice(DeviceInfo deviceInfo) {
        if (mDeviceList == null) {
            mDeviceList = new ArrayList<DeviceInfo>();
        }
        if (!mDeviceList.contains(deviceInfo)) {
                mDeviceList.add(deviceInfo);
        } else if (deviceInfo != null){
                Logger.logWarn(TAG, "Tried to add duplicate device to profile devices "
                                + deviceInfo.getDisplayName() + ", name=" + getName());
        }
    }

    /**
     * Adds the provided off time to the profile's off time list,
     * or updates existing object if one with the provided id is already 
     * in the list.
     * 
     * @param addMe OffTimeInfo to be added/updated. Must not be null.
     * @return true if there was an existing offtime in offTimeList,
     * and it was therefore updated, false if the object was added for the first
     * time to the off time list.
     */
    public boolean addOrUpdateOffTime(OffTimeInfo addMe) {
        // new Exception() only captures the caller's stack for the debug log; nothing is thrown.
        Logger.logDebugThrowable(TAG, "addOrUpdateOffTime START addMe=" + addMe, new Exception());
        boolean updatedExisting = false;// return value
        int newId = addMe.getId();
        int count = 0;  //count existing off times with the same id
        Logger.logDebug(TAG, "addOrUpdateOffTime addMe id:" + newId);
        // Every entry with a matching id has addMe's data copied into it in place, so existing
        // references to that entry see the update. getOffTimeList also guarantees the list exists
        // before the add below.
        for (OffTimeInfo oti : getOffTimeList()) {
            int cId = oti.getId();
            Logger.logDebug(TAG, "addOrUpdateOffTime cId: " + cId);
            if (cId == newId) {
                updatedExisting = true;
                Logger.logDebug(TAG, "addOrUpdateOffTime updating off time " + cId);
                oti.copy(addMe);
                count++;
                Logger.logDebug(TAG, "addOrUpdateOffTime oti=" + oti);
            }
        }
        // addMe itself is added only when no entry shares its id. The dirty flag is set in both
        // cases.
        if(count <= 0) {
            // add it, as it is really new
            Logger.logDebug(TAG, "addOrUpdateOffTime added new off time");
            mOffTimeList.add(addMe);
        }
        setDirtyFlag(true);
        Logger.logDebug(TAG, "addOrUpdateOffTime END addMe=" + addMe);
        return updatedExisting;
    }

    /**
     * Cancels previous sync commands. This is often necessary before restarting a sync with a different set of params.
     */
    public void cancelSyncWithCircle() {
        Logger.logDebug(TAG, "Canceling previous profile sync tasks");
        // Removes from the front until the queue is empty, so each command is cancelled exactly
        // once and the queue ends empty. A null queue is simply skipped.
        while (syncCommands != null && syncCommands.size() > 0) {
            HttpCommand cmd = syncCommands.remove(0);
            cmd.cancel();
            Logger.logDebug(TAG, "Canceled sync command " + cmd.hashCode());
        }
    }

    /**
     * Checks if offTime1 intersects with the weekday bedtime (if it exists).
     * @param offTime1 OffTimeInfo to compare with bedtime
     * @return
     */
    public boolean checkBedTimeWeekdayOverlap(OffTimeInfo offTime1) {
        // Reads the field directly, not through the lazy getter, so no default bedtime is created.
        // With no weekday bedtime the answer is false. offTime1 must not be null.
        if (mBedTimeInfoWeekday != null && offTime1.intersects(mBedTimeInfoWeekday)) {
            Logger.logDebug(TAG, "checkBedTimeWeekdayOverlap true");
            return true;
        }
        return false;
    }

    /**
     * Same check against the weekend bedtime. A null weekend field gives false without creating a
     * default.
     */
    public boolean checkBedTimeWeekendOverlap(OffTimeInfo offTime1) {
        if (mBedTimeInfoWeekend != null && offTime1.intersects(mBedTimeInfoWeekend)) {
            Logger.logDebug(TAG, "checkBedTimeWeekendOverlap true");
            return true;
        }
        return false;
    }

    /**
     * Returns true when there is nothing to compare against: no off times, or a null test entry.
     */
    public boolean checkOffTimeNameAvailable(OffTimeInfo testInfo1) {
        boolean retval = true;
        if(this.mOffTimeList == null || this.mOffTimeList.isEmpty()) {
        } else if (testInfo1 == null) {
        } else {
            // Names are compared case-insensitively with all spaces removed, so "Home Work"
            // clashes with "homework". An entry with the same id as testInfo1 is ignored, so an
            // off time may keep its own name.
            String testname1 = testInfo1.getName().trim().replace(" ", "");
            for (OffTimeInfo oti : this.getOffTimeList()) {
                String name = oti.getName();
                if((name != null && testname1.equalsIgnoreCase(name.trim().replace(" ", ""))) && (testInfo1.getId() != oti.getId())) {
                    Logger.logDebug(TAG, "Found off time with name " + testname1);
                	return false;
                }
            }
            Logger.logDebug(TAG, "Could not find off time with name " + testname1);
        }
        return retval;
    }

    public String getAgeCategory() {
        return mAgeCategory;
    }

	/**
	 * Counts across every reward list, bedtimes included.
	 */
	public int getAllOffTimeRewardCount() {
        if(mOffTimeRewardsMap == null || mOffTimeRewardsMap.isEmpty()) {
            Logger.logDebug(TAG, "getAllOffTimeRewardCountNull/empty reward map");
            return 0;
        }
        int rewardCount = 0;
        for(ArrayList<OffTimeRewardInfo> oList : mOffTimeRewardsMap.values()) {
            for(OffTimeRewardInfo otr: oList) {
               // && binds tighter than ||. An entry counts when it is dated today with any
               // extension, or dated "0" with a start extension above zero. So a "0" entry with
               // extension 0 is not counted, but a today entry with 0 is.
               if(otr.getDate().equalsIgnoreCase(CircleUiUtils.getTodayDateKey()) ||
                        otr.getDate().equalsIgnoreCase("0") && otr.getStartExtension() > 0){
                    ++rewardCount;
                }
            }
        }
        Logger.logDebug(TAG, "offtime reward map size " + rewardCount);
        return rewardCount;
    
	}
	
    /**
     * Returns the current time unchanged when neither bedtime applies today.
     */
    public Calendar getBedTimeCalendarObjectTonight() {
        // get bedtime object for today
        Calendar now = Calendar.getInstance();
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so subtracting 1 gives array indexes 0
        // to 6. The weekday bedtime is checked before the weekend one.
        int dayofweek = now.get(Calendar.DAY_OF_WEEK) - 1;
        BedTimeInfo weekdayBti = getBedTimeInfoWeekday();
        BedTimeInfo weekendBti = getBedTimeInfoWeekend();
        boolean[] bTdaysWeekday = new boolean[7];
        boolean[] bTdaysWeekend = new boolean[7];
        weekdayBti.getApplicableDays(bTdaysWeekday);
        weekendBti.getApplicableDays(bTdaysWeekend);
        Calendar bedTimeCalObjTonight = Calendar.getInstance();
        if(bTdaysWeekday[dayofweek]) {
        	// The time is copied by milliseconds, so the returned calendar is independent of the
        	// bedtime's own calendar.
        	bedTimeCalObjTonight.setTimeInMillis(weekdayBti.getBedTimeCalendarObject().getTimeInMillis());
        } else if(bTdaysWeekend[dayofweek]) {
        	bedTimeCalObjTonight.setTimeInMillis(weekendBti.getBedTimeCalendarObject().getTimeInMillis());
        }
        return bedTimeCalObjTonight;
    }
    
    /**
     * Days for weekday then weekend bedtime, comma-joined. Both getters create defaults, so both
     * parts are always present.
     */
    public String getBedTimeDaysParamString() {
        BedTimeInfo wkdy = getBedTimeInfoWeekday();
        BedTimeInfo wknd = getBedTimeInfoWeekend();
        String barf = "";
        if(wkdy != null) {
            barf += wkdy.getDaysString();
        }
        if(wknd != null) {
            if(wkdy != null) {
                barf += ",";
            }
            barf += wknd.getDaysString();
        }
        return barf;
    }

    /**
     * Awake times form the end parameter, in the same weekday-then-weekend order as the other
     * bedtime parameters.
     */
    public String getBedTimeEndParamString() {
        String retval = "";
        BedTimeInfo wkdyBti = this.getBedTimeInfoWeekday();
        BedTimeInfo wkendBti = this.getBedTimeInfoWeekend();
        if(wkdyBti != null) {
            retval += wkdyBti.getAwakeTimeString();
        }
        if(wkendBti != null) {
            if(wkdyBti != null) {
                retval += ",";
            }
            retval += wkendBti.getAwakeTimeString();
        }
        return retval;
    }

    /**
     * Same day lookup as getBedTimeCalendarObjectTonight, but returns the bedtime object itself,
     * or null when today falls in neither day set.
     */
    public BedTimeInfo getBedTimeInfoTonight() {
        // get bedtime object for today
        Calendar dayNow = Calendar.getInstance();
        int dayofweek = dayNow.get(Calendar.DAY_OF_WEEK) - 1;
        BedTimeInfo weekdayBti = getBedTimeInfoWeekday();
        BedTimeInfo weekendBti = getBedTimeInfoWeekend();
        boolean[] bTdaysWeekday = new boolean[7];
        boolean[] bTdaysWeekend = new boolean[7];
        weekdayBti.getApplicableDays(bTdaysWeekday);
        weekendBti.getApplicableDays(bTdaysWeekend);
        Calendar bedTimeCalObjTonight = Calendar.getInstance();
        if(bTdaysWeekday[dayofweek]) {
            return weekdayBti;
        } else if(bTdaysWeekend[dayofweek]) {
            return weekendBti;
        } else {
            Logger.logDebug(TAG, "getBedTimeInfoTonight returning null");
            return null;
        }
    }
    
    /**
     * Created on first access with default days, type "bedtime_weekday", and whatever age category
     * the profile has at that moment. A later setAgeCategory does not change an already created
     * default.
     */
    public BedTimeInfo getBedTimeInfoWeekday() {
        if(mBedTimeInfoWeekday == null) {
            mBedTimeInfoWeekday = new BedTimeInfo(null,getAgeCategory());
            mBedTimeInfoWeekday.setApplicableDays("N0123456");
            mBedTimeInfoWeekday.setType("bedtime_weekday");
        }
        return mBedTimeInfoWeekday;
    }

    /**
     * Default weekend bedtime, created the same way as the weekday default but with its own day
     * string and type "bedtime_weekend".
     */
    public BedTimeInfo getBedTimeInfoWeekend() {
        if(mBedTimeInfoWeekend == null) {
            mBedTimeInfoWeekend = new BedTimeInfo(null,getAgeCategory());
            mBedTimeInfoWeekend.setApplicableDays("N");
            mBedTimeInfoWeekend.setType("bedtime_weekend");
        }
        return mBedTimeInfoWeekend;
    }

    /**
     * Bedtime names for the name parameter, weekday first, comma-joined.
     */
    public String getBedTimeNameParamString() {
        BedTimeInfo wkdy = getBedTimeInfoWeekday();
        BedTimeInfo wknd = getBedTimeInfoWeekend();
        String barf = "";
        if(wkdy != null) {
            barf += wkdy.getName();
        }
        if(wknd != null) {
            if(wkdy != null) {
                barf += ",";
            }
            barf += wknd.getName();
        }
        return barf;
    }
    
    /**
     * Returns 1 if tonight's enabled bedtime has a reward today, otherwise 0.
     */
    public int getBedTimeOnlyRewardCount() {
        if(mOffTimeRewardsMap == null || mOffTimeRewardsMap.isEmpty()) {
            Logger.logDebug(TAG, "getBedTimeOnlyRewardCount Null/empty reward map");
            return 0;
        }
        //first get active bedtime
        BedTimeInfo btToday = this.getBedTimeInfoTonight();
        // Only tonight's bedtime counts, and only when it is enabled. Any positive extension for
        // its id gives 1. A disabled bedtime or a day with no bedtime gives 0.
        if(btToday != null && btToday.isEnabled()) {
            // get offtime reward for expiring BedTime
            int btExtension = getOffTimeRewardToday(btToday.getId());
            int ret = (btExtension > 0) ? 1: 0;
            Logger.logDebug(TAG, "getBedTimeOnlyRewardCount retval=" + ret);
            return ret;
        } else {
            Logger.logDebug(TAG, "getBedTimeOnlyRewardCount no bedtime toninght");
            return 0;
        }
    }
    
    /**
     * Chooses tonight's bedtime by weekday index, then turns its reward into text. A reward equal
     * to the full duration reads "none today", a partial reward shows the bedtime shifted later,
     * and no reward uses the bedtime's own text.
     */
    public String getBedTimeSecondaryTextForToday(Context context) {
        String textBedtime = "";
        Calendar now = Calendar.getInstance();
        Resources resources = context.getResources();
        int dayofweek = now.get(Calendar.DAY_OF_WEEK) - 1;
        BedTimeInfo weekdayBti = getBedTimeInfoWeekday();
        BedTimeInfo weekendBti = getBedTimeInfoWeekend();
        boolean[] bTdaysWeekday = new boolean[7];
        boolean[] bTdaysWeekend = new boolean[7];
        weekdayBti.getApplicableDays(bTdaysWeekday);
        weekendBti.getApplicableDays(bTdaysWeekend);
        boolean enabled = false;
        if(bTdaysWeekday[dayofweek]) {
            int timeExt = this.getOffTimeRewardToday(weekdayBti.getId());
            // For example, a 600-minute bedtime with a 600-minute reward shows "none today", while
            // a 21:00 bedtime with a 30-minute reward shows the formatted time for 21:30.
            if (timeExt == weekdayBti.getDurationMinutes()) {
                textBedtime = resources.getString(R.string.nonetoday);
            } else if(timeExt > 0){
                textBedtime = getBedTimeWithReward(weekdayBti.getBedTimeCalendarObject(), timeExt, context);
            } else {                
                textBedtime = weekdayBti.getBedTimeSecondaryString(context);
            }
            enabled = weekdayBti.isEnabled();
        } else if(bTdaysWeekend[dayofweek]) {
            int timeExt = this.getOffTimeRewardToday(weekendBti.getId());
           if (timeExt == weekendBti.getDurationMinutes()) {
                textBedtime = resources.getString(R.string.nonetoday);
            }  else if(timeExt > 0){
               textBedtime = getBedTimeWithReward(weekendBti.getBedTimeCalendarObject(), timeExt, context);
            } else {
                textBedtime = weekendBti.getBedTimeSecondaryString(context);
            }    
            enabled = weekendBti.isEnabled();
        }
        // Overrides the text chosen above. If today's bedtime is disabled, or today has none, the
        // result is "none today" while the other bedtime is enabled, and "off" when both are
        // disabled.
        if (!enabled && (weekdayBti.isEnabled() || weekendBti.isEnabled())){
            //this is the "none today" case
            textBedtime  = resources.getString(R.string.nonetoday);
        } else if (!enabled) {
            textBedtime  = resources.getString(R.string.off);
        }
        return textBedtime;
    }

    /**
     * Bedtime strings form the start parameter, weekday first.
     */
    public String getBedTimeStartParamString() {
        String retval = "";
        BedTimeInfo wkdyBti = this.getBedTimeInfoWeekday();
        BedTimeInfo wkendBti = this.getBedTimeInfoWeekend();
        if(wkdyBti != null) {
            retval += wkdyBti.getBedTimeString();
        }
        if(wkendBti != null) {
            if(wkdyBti != null) {
                retval += ",";
            }
            retval += wkendBti.getBedTimeString();
        }
        return retval;
    }
    /**
     * Types form the type parameter, weekday first.
     */
    public String getBedTimeTypeParamString() {
        BedTimeInfo wkdy = getBedTimeInfoWeekday();
        BedTimeInfo wknd = getBedTimeInfoWeekend();
        String barf = "";
        if(wkdy != null) {
            barf += wkdy.getType();
        }
        if(wknd != null) {
            if(wkdy != null) {
                barf += ",";
            }
            barf += wknd.getType();
        }
        return barf;
    }
    
    /**
     * Works on a copy made from the start time's milliseconds, so the caller's calendar is
     * unchanged. Adding minutes rolls the date over when needed: 23:50 plus 20 minutes becomes
     * 00:10 on the next day.
     */
    public String getBedTimeWithReward(Calendar startCalendar, int rewardMins, Context context) {
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(startCalendar.getTimeInMillis());
        cal2.add(Calendar.MINUTE, rewardMins);
        Logger.logDebug(TAG, "getBedTimeWithReward calendar with reward: " + cal2.toString());
        return CircleUiUtils.formatTimeStamp(cal2, context);
    }

    public ArrayList<String> getCategoryOffSwitchList() {
        return mCategoryOffSwitchList;
    }

    public HashMap<String,String> getCategoryStateMap() {
        return mCategoryStateMap;
    }


    /**
     * Returns the cached color once it has been resolved. setAgeCategory clears the cache by
     * resetting it to -1.
     */
    public int getColorForAgeCategory(Context context) {
        if (mAgeCategoryColor != -1) {
            return mAgeCategoryColor; // cache primitive value after 1st call
        }
        if (context == null) {
            // With a null context nothing is cached, so the next call with a context still
            // resolves the real color.
            Logger.logWarn(TAG, "getColorForAgeCategory() null context");
            return Color.WHITE;
        }
        Resources resources = context.getResources();
        int colorResId = getColorResIdForAgeCategory(resources);
        mAgeCategoryColor = resources.getColor(colorResId);
        return mAgeCategoryColor;
    }

    /**
     * The unmanaged profile (pid "1") is always blue. Otherwise the age category is compared
     * case-insensitively with the untranslated category strings, and any category that matches
     * none of them also gets blue.
     */
    public int getColorResIdForAgeCategory(Resources resources) {
        boolean unmanagedProfile = "1".equalsIgnoreCase(getPid());
        if (unmanagedProfile) {
            return R.color.blue;
        }
        String profileAgeCategory = getAgeCategory();
        int retval = R.color.blue; // return blue by default, when no age category set
        if (profileAgeCategory != null) {
            if (resources.getString(R.string.filterprek_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                retval = R.color.filterprek;
            } else if (resources.getString(R.string.filterkid_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                retval = R.color.filterkid;
            } else if (resources.getString(R.string.filterteen_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                retval = R.color.filterteen;
            } else if (resources.getString(R.string.filteradult_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                retval = R.color.filteradult;
            } else if (resources.getString(R.string.filternone_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                retval = R.color.filternone;
            }
        }
        return retval;
    }

    public ArrayList<CustomSwitch> getCustomSwitchList() {
        return mCustomSwitchList;
    }

    public boolean getDefaultPlatformsEnabled() {
        return mDefaultPlatformsToggle;
    }

    public ArrayList<DeviceInfo> getDeviceList() {
        if (mDeviceList == null) {
            mDeviceList = new ArrayList<DeviceInfo>();
        }
        return mDeviceList;
    }

    /**
     * Return number of enabled off times for today
     */
    public int getEnabledOffTimeTodayCount() {
        if(mOffTimeList == null || mOffTimeList.isEmpty()) {
            return 0;
        } else {
            int retval = 0;
            for(OffTimeInfo oti: this.getOffTimeList()) {
                if(oti.occursToday() && oti.isEnabled()) {
                    ++retval;
                }
            }
            return retval;
        }
    }
    public ArrayList<CategoryInfo> getFilterSettingsList() {
        return mFilterSettingsList;
    }

    /**
     * The unmanaged profile gets the white icon. An age category that matches none of the
     * untranslated strings falls back to the unknown icon.
     */
    public int getFlatResIdForAgeCategory(Resources resources) {
        // The unmanaged profile uses the white icon
        boolean unmanagedProfile = "1".equals(mPid);
        if (unmanagedProfile) {
            return R.drawable.filtercircle_white;
        }
        int resId = R.drawable.filtercircle_unknown; // return gray icon by default, for error case 
        String profileAgeCategory = getAgeCategory();
        if (profileAgeCategory != null) {
            if (resources.getString(R.string.filterprek_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = R.drawable.filtercircle_prek;
            } else if (resources.getString(R.string.filterkid_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = R.drawable.filtercircle_kid;
            } else if (resources.getString(R.string.filterteen_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = R.drawable.filtercircle_teen;
            } else if (resources.getString(R.string.filteradult_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = R.drawable.filtercircle_adult;
            } else if (resources.getString(R.string.filternone_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = R.drawable.filtercircle_none;
            }
        }
        return resId;
    }

    /**
     * Unlike the color and flat-icon lookups, there is no special case for the unmanaged profile;
     * only the age category decides.
     */
    public int getHomeResIdForAgeCategory(Resources resources) {
        int resId = R.drawable.ic_home_unknown;
        String profileAgeCategory = getAgeCategory();
        if (profileAgeCategory != null) {
            if (resources.getString(R.string.filterprek_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = R.drawable.ic_home_prek;
            } else if (resources.getString(R.string.filterkid_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = R.drawable.ic_home_kid;
            } else if (resources.getString(R.string.filterteen_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = R.drawable.ic_home_teen;
            } else if (resources.getString(R.string.filteradult_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = R.drawable.ic_home_adult;
            } else if (resources.getString(R.string.filternone_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = R.drawable.ic_home_none;
            }
        }
        return resId;
    }
    /**
     * Return single-letter initial of profile name
     */
    public String getInitial() {
        // The assignment inside the condition trims the stored name itself. A whitespace-only name
        // is stored as "", after which getName returns "" instead of "Unknown". The dirty flag is
        // not set.
        if (mName == null || (mName = mName.trim()).isEmpty()) { // fix empties
            return "";
        }
        // Use language specific upper case for the initial
        String uc = mName.substring(0,1).toUpperCase(Locale.getDefault());
        return uc;
    }

    public String getMode() {
        return mMode;
    }

    public String getName() {
        // Never returns null. Note that getInitial can replace a blank name with an empty string,
        // which this returns as is.
        return mName == null ? "Unknown" : mName; // Unknown is never translated
    }

    /**
     * Calculate new unique off time entry id.
     * This method will iterate through all existing off time entries to find the unique id.
     * For example, if only entries with ids 3, 4, and 7 exist, then 8 will be returned.
     * @return
     */
    public int getNextOffTimeId() {
        // Returns 0 for an empty list. Otherwise it returns one more than the highest id, so gaps
        // are never reused: ids 0 and 5 give 6.
        if (mOffTimeList == null || mOffTimeList.isEmpty()) {
            return 0; // initial case...use 0 as starting id
        }
        int maxIdSoFar = -1;
        for (OffTimeInfo oti : this.getOffTimeList()) {
            Logger.logDebug(TAG, "getNextOffTimeId name: " + oti.getName() + ", id: " + oti.getId() + ", " + oti.getIdString());
            int ofttId = oti.getId();
            if (ofttId > maxIdSoFar) {
                maxIdSoFar = ofttId;                
            }
        }
        Logger.logDebug(TAG, "getNextOffTimeId Current max off time id " + maxIdSoFar);
        int retval = maxIdSoFar + 1;
        Logger.logDebug(TAG, "getNextOffTimeId final retval: " + retval);
        return retval;
    }

    /*
     * Function for retrieve offTime object base on offTime id
     * @param idx offTime id
     * @return OffTimeInfo 
     */
    public OffTimeInfo getOffTimeById(int idx) {
        // Returns the first entry with the id, or null when none matches or the list is empty.
        if(this.mOffTimeList == null || this.mOffTimeList.isEmpty()) {
        } else {
            for (OffTimeInfo oti : this.getOffTimeList()) {
                if(oti.getId() == idx) {
                    Logger.logDebug(TAG, "Found off time with id " + idx);
                    return oti;
                }
            }
            Logger.logDebug(TAG, "Could not find off time with id " + idx);
        }
        return null;
    }

    /*
     * Function added for breakdown offTimeInfo list to param list 
     * @return string 
     */
    public String getOffTimeDaysParamString() {
        // Days for the days parameter: the two bedtimes first, then each off time in list order,
        // comma-joined.
        StringBuilder builder = new StringBuilder("");
        builder.append(getBedTimeDaysParamString());
        if (mOffTimeList != null && mOffTimeList.size() > 0) {
            if(builder.length() > 0 && mOffTimeList.size() > 0) {
                builder.append(",");
            }
            if (mOffTimeList.size() == 1) {
                builder.append(mOffTimeList.get(0).getDaysString());
            } else if (mOffTimeList.size() > 1) {
                final int stop = mOffTimeList.size() - 1;
                for (int i = 0; i < stop; i++) {
                    OffTimeInfo offTimeInfo = mOffTimeList.get(i);
                    builder.append(offTimeInfo.getDaysString());
                    builder.append(",");
                }
                OffTimeInfo offTimeInfo = mOffTimeList.get(stop);
                builder.append(offTimeInfo.getDaysString());
            }
            String retval = builder.toString();
            Logger.logDebug(TAG, "getOffTimeDaysParamString " + retval);
            return retval;
        }
        String retval = builder.toString();
        Logger.logDebug(TAG, "getOffTimeDaysParamString " + retval);
        return retval;
    }

    /*
     * To complete the breakdown offtimelist to params for call API
     * offTime end
     * @return string : end param string
     */
    public String getOffTimeEndParamString() {
        // Awake times for the end parameter, in the same bedtimes-then-list order as the other
        // off-time parameters.
        StringBuilder builder = new StringBuilder("");
        builder.append(getBedTimeEndParamString());
        if (mOffTimeList != null && mOffTimeList.size() > 0) {
            if(builder.length() > 0 && mOffTimeList.size() > 0) {
                builder.append(",");
            }
            if (mOffTimeList.size() == 1) {
                builder.append(mOffTimeList.get(0).getAwakeTimeString());
            } else if (mOffTimeList.size() > 1) {
                final int end = mOffTimeList.size() - 1;
                for (int i = 0; i < end; i++) {
                    OffTimeInfo offTimeInfo = mOffTimeList.get(i);
                    builder.append(offTimeInfo.getAwakeTimeString());
                    builder.append(",");
                }
                OffTimeInfo offTimeInfo = mOffTimeList.get(end);
                builder.append(offTimeInfo.getAwakeTimeString());
            }
            String retval = builder.toString();
            Logger.logDebug(TAG, "getOffTimeEndParamString " + retval);
            return retval;
        }
        String retval = builder.toString();
        Logger.logDebug(TAG, "getOffTimeEndParamString " + retval);
        return retval;
    }

    /**
     * Creates the list on first use, so callers can iterate without a null check.
     */
    public ArrayList<OffTimeInfo> getOffTimeList() {
        if (mOffTimeList == null) {
            mOffTimeList = new ArrayList<OffTimeInfo>();
        }
        return mOffTimeList;
    }

    /**
     * Names for the name parameter, in the same order as the other off-time parameters.
     */
    public String getOffTimeNameParamString() {
        StringBuilder builder = new StringBuilder("");
        builder.append(getBedTimeNameParamString());
        if (mOffTimeList != null && mOffTimeList.size() > 0) {
            if(builder.length() > 0 && mOffTimeList.size() > 0) {
                builder.append(",");
            }
            if (mOffTimeList.size() == 1) {
                builder.append(mOffTimeList.get(0).getName());
            } else if (mOffTimeList.size() > 1) {
                final int end = mOffTimeList.size() - 1;
                for (int i = 0; i < end; i++) {
                    OffTimeInfo oti = mOffTimeList.get(i);
                    builder.append(oti.getName());
                    builder.append(",");
                }
                OffTimeInfo oti = mOffTimeList.get(end);
                builder.append(oti.getName());
            }
            String retval = builder.toString();
            Logger.logDebug(TAG, "getOffTimeNameParamString " + retval);
            return retval;
        }
        String retval = builder.toString();
        Logger.logDebug(TAG, "getOffTimeNameParamString " + retval);
        return retval;        
    }

    /**
     * Returns the number of rewards for today across the profile's off times.
     */
    public int getOffTimeOnlyRewardCount() {
        // Only reward lists keyed by an id in the off time list are counted. An entry counts when
        // it is dated "0" or today, whatever its extension, which differs from
        // getAllOffTimeRewardCount.
        if(this.getOffTimeList().isEmpty() || this.getOffTimeRewardsMap().isEmpty()) {
            return 0;
        } else {
            int rewardCount = 0;
            for(OffTimeInfo oti: this.getOffTimeList()) {
                ArrayList<OffTimeRewardInfo> rList = this.getOffTimeRewardsMap().get(oti.getId());
                if(rList != null && !rList.isEmpty()) {
                    for(OffTimeRewardInfo orwd: rList) {
                        if(orwd.getDate().equalsIgnoreCase("0") || 
                                orwd.getDate().equalsIgnoreCase(CircleUiUtils.getTodayDateKey())) {
                            Logger.logDebug(TAG, "getOffTimeOnlyRewardCount adding offtime reward");
                            ++rewardCount;
                        }
                    }
                }
            }
            return rewardCount;
        }
    }
    
    /**
     * Get The reward minutes earned for today (24 hours)
     * @param offTimeId the id of the offtime
     */
    public int getOffTimeRewardToday(int offTimeId) {
        // Returns the start extension of the first entry dated "0" or today. With no list, or no
        // such entry, the result is 0.
        Logger.logDebug(TAG, "getOffTimeRewardToday offTimeId=" + offTimeId);
        ArrayList<OffTimeRewardInfo> offTimeRewardList = getOffTimeRewardsList(offTimeId);
        if(offTimeRewardList == null || offTimeRewardList.isEmpty()) {
            Logger.logDebug(TAG, "getOffTimeRewardToday list null/empty");
            return 0;
        } else {
            Logger.logDebug(TAG, "getOffTimeRewardToday getTodaysDateString=" + CircleUiUtils.getTodayDateKey());
            for(OffTimeRewardInfo otr: offTimeRewardList) {
                Logger.logDebug(TAG, "getOffTimeRewardToday otr=" + otr);
                if(otr.getDate().equalsIgnoreCase("0") ||
                        CircleUiUtils.getTodayDateKey().equalsIgnoreCase(otr.getDate())) {
                    int retval = otr.getStartExtension();
                    Logger.logDebug(TAG, "getOffTimeRewardToday retval=" + retval);
                    return retval;
                }
            }
            Logger.logDebug(TAG, "getOffTimeRewardToday 0");
            return 0;
        }
    }

    /**
     * Returns the map's own list object, so changes to it change the profile. Returns null when
     * the map is empty or the id has no entry.
     */
    public ArrayList<OffTimeRewardInfo> getOffTimeRewardsList(int offTimeId) {
        ArrayList<OffTimeRewardInfo> list = null; 
        if(!mOffTimeRewardsMap.isEmpty()) {
            list = mOffTimeRewardsMap.get(offTimeId);            
        }
        return list;
    }

    public HashMap<Integer, ArrayList<OffTimeRewardInfo>> getOffTimeRewardsMap() {
        return mOffTimeRewardsMap;
    }

    /**
     * Function added for breakdown offtimelist to params for call API
     * offtime start 
     * @return string
     */
    public String getOffTimeStartParamString() {
        // Bedtime strings for the start parameter: the two bedtimes first, then each off time in
        // order.
        StringBuilder builder = new StringBuilder("");
        builder.append(getBedTimeStartParamString());
        if (mOffTimeList != null && mOffTimeList.size() > 0) {
            if(builder.length() > 0 && mOffTimeList.size() > 0) {
                builder.append(",");
            }
            if (mOffTimeList.size() == 1) {
                builder.append(mOffTimeList.get(0).getBedTimeString());
            } else if (mOffTimeList.size() > 1) {
                final int end = mOffTimeList.size() - 1;
                for (int i = 0; i < end; i++) {
                    OffTimeInfo offTimeInfo = mOffTimeList.get(i);
                    builder.append(offTimeInfo.getBedTimeString());
                    builder.append(",");
                }
                OffTimeInfo offTimeInfo = mOffTimeList.get(end);
                builder.append(offTimeInfo.getBedTimeString());
            }
            String retval = builder.toString();
            Logger.logDebug(TAG, "getOffTimeStartParamString " + retval);
            return retval;
        }
        String retval = builder.toString();
        Logger.logDebug(TAG, "getOffTimeStartParamString " + retval);
        return retval;
    }
    
    /**
     * Function added for breakdown offtimelist to params for call API
     * type 
     * @return string
     */
    public String getOffTimeTypeParamString() {
        // Types for the type parameter: the two bedtimes first, then each off time in order.
        StringBuilder builder = new StringBuilder("");
        builder.append(getBedTimeTypeParamString());
        if (mOffTimeList != null && mOffTimeList.size() > 0) {
            if(builder.length() > 0 && mOffTimeList.size() > 0) {
                builder.append(",");
            }
            if (mOffTimeList.size() == 1) {
                builder.append(mOffTimeList.get(0).getType());
            } else if (mOffTimeList.size() > 1) {
                final int end = mOffTimeList.size() - 1;
                for (int i = 0; i < end; i++) {
                    OffTimeInfo offTimeInfo = mOffTimeList.get(i);
                    builder.append(offTimeInfo.getType());
                    builder.append(",");
                }
                OffTimeInfo offTimeInfo = mOffTimeList.get(end);
                builder.append(offTimeInfo.getType());
            }
            String retval = builder.toString();
            Logger.logDebug(TAG, "getOffTimeTypeParamString " + retval);
            return retval;
        }
        String retval = builder.toString();
        Logger.logDebug(TAG, "getOffTimeTypeParamString " + retval);
        return retval;
    }

    /**
     * Returns the id of an off time of this profile that intersects testInfo1,
     * or the next free off time id if there is none or testInfo1 is null.
     * @param testInfo1 Off Time whose intersecting id we are looking for
     * @return
     */
    public int getOverlappingOffTimeId(OffTimeInfo testInfo1) {
        // The result cannot tell an overlap apart from a fresh id. Both come back as plain ints,
        // and only comparing against existing ids shows which case happened.
        Logger.logDebug(TAG, "getOverlappingOffTimeId");
        if (testInfo1 == null) {
            Logger.logDebug(TAG, "getOverlappingOffTimeId 0");
            return getNextOffTimeId();
        } else {
            for (OffTimeInfo oti : getOffTimeList()) {
                // Returns the first intersecting entry with a different id, so an off time never
                // counts as overlapping itself.
                if(testInfo1.intersects(oti) && (oti.getId() != testInfo1.getId())) {
                    Logger.logDebug(TAG, "getOverlappingOffTimeId 3");
                    return oti.getId();
                }
            }
            return getNextOffTimeId();
        }
    }

    /**
     * An age category that matches none of the untranslated strings gets the "none" icon. A null
     * category keeps the blue default and is logged.
     */
    public int getPauseTimerResIdForAgeLevel(Resources resources) {
        int resid = R.drawable.ic_pausetimer_blue; // always return blue, when no age category set
        String profileAgeCategory = getAgeCategory();
        if (profileAgeCategory != null) {
            if (resources.getString(R.string.filterprek_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resid = R.drawable.ic_pausetimer_prek;
            } else if (resources.getString(R.string.filterkid_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resid = R.drawable.ic_pausetimer_kid;
            } else if (resources.getString(R.string.filterteen_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resid = R.drawable.ic_pausetimer_teen;
            } else if (resources.getString(R.string.filteradult_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resid = R.drawable.ic_pausetimer_adult;
            } else {
                resid = R.drawable.ic_pausetimer_none;
            }
        } else {
            Logger.logWarn(TAG, "Tried to get pause timer using profile with null age category");
        }
        return resid;
    }

    /**
     * Returns the photo background drawable for the age category.
     * 
     * @param resources
     * @return
     */
    public int getPhotoBgResIdForAgeCategory(Resources resources) {
        // Uses the non-profile variant of each background.
        return getPhotoBgResIdForAgeCategory(resources, false);
    }

    /**
     * Getter fn for getting reuseable photo bitmap
     */
    public Bitmap getPhotoBitmap() {
        Logger.logDebug(TAG, "get photo bitmap=" + photoBitmap);
        return photoBitmap;
    }

    public byte[] getPhotoData() {
        return mPhotoData;

    }

    public String getPid() {
        // Never returns null: an unset pid is sent and compared as an empty string.
        return mPid == null ? "" : mPid;
    }

    /**
     * Integer.parseInt throws NumberFormatException for null as well as for non-numeric text. So
     * "12" gives 12, while null or "abc" gives -1.
     */
    public int getPidAsInt() {
        int ipid = -1;
        try {
                ipid = Integer.parseInt(mPid);
        } catch (NumberFormatException e) {
                Logger.logDebug(TAG, "Tried to retrieve int value of bad pid string: " + mPid);
        }
        return ipid;
    }

    public HashMap<String,String> getPlatformStateMap() {
        return mPlatformStateMap;
    }

    /** 
     * Returns total reward count for today across all time limits and offTimes
     */
    public int getRewardCountToday() {
        // Sums the time limit rewards and the rewards from every off-time list, each counted under
        // its own rule.
        return getTimeLimitRewardCount() + getAllOffTimeRewardCount();
    }

    /**
     * returns ripple drawable color based on age level
     * @param resources
     * @return
     */
    public int getRippleResIdForAgeCategory(Resources resources) {
        // Same age-category ladder as the other resource lookups, with a blue-on-white ripple when
        // nothing matches.
        String profileAgeCategory = getAgeCategory();
        if (profileAgeCategory != null) {
            if (resources.getString(R.string.filterprek_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                return R.drawable.ripple_prek;
            } else if (resources.getString(R.string.filterkid_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                return R.drawable.ripple_kid;
            } else if (resources.getString(R.string.filterteen_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                return R.drawable.ripple_teen;
            } else if (resources.getString(R.string.filteradult_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                return R.drawable.ripple_adult;
            } else if (resources.getString(R.string.filternone_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                return R.drawable.ripple_none;
            }
        }
        return R.drawable.ripple_blueonwhite;
    }

    public boolean getSafeSearchEnabled() {
        return mSafeSearchToggle;
    }

    /**
     * Accessor for sync command handlers.
     * @return
     */
    public ArrayList<HttpCommand> getSyncCommands() {
        return syncCommands;
    }

    /**
     * Return number of time limits with a limit set
     * @return
     */
    public int getTimeLimitCount() {
        // Requires a non-empty list with the toggle on. It ignores the age category, unlike
        // getTimeLimitsEnabled, and then counts only entries with a positive number of minutes.
        if(!this.hasTimeLimitSet()) {
            return 0;
        }
        ArrayList<TimeLimitInfo> tlList = this.getTimeLimitsList();
        if(tlList == null || tlList.isEmpty()) {
        } else {
            int cnt = 0;
            for(TimeLimitInfo tli: tlList) {
                if(tli.getTimeLimitMinutesInt() > 0) {
                    ++cnt;
                }
            }
            Logger.logDebug(TAG, "getTimeLimitCount retval: " + cnt);
            return cnt;
        }
        return 0;
    }
    /**
     * Get total time limit reward count for today across all containers
     */
    public int getTimeLimitRewardCount() {
        // An entry counts only when it is dated today or "0" and its extension is above zero.
        if(mTimeLimitRewardsMap == null || mTimeLimitRewardsMap.isEmpty()) {
            return 0;
        } 
        int rewardCount = 0;
        for(ArrayList<TimeLimitRewardInfo> tList : mTimeLimitRewardsMap.values()) {
            for(TimeLimitRewardInfo tl: tList) {
                if(tl.getDate().equalsIgnoreCase(CircleUiUtils.getTodayDateKey()) || 
                        tl.getDate().equalsIgnoreCase("0")) {
                    if(tl.getExtension() > 0) {
                        ++rewardCount;
                    }
                }
            }
        }
        return rewardCount;
    }

    /**
     * Get time limit reward minutes for this timelimit
     */
    public int getTimeLimitRewardToday(String timeLimitId) {
        // Returns the extension of the first entry dated "0" or today. With no list, or no such
        // entry, the result is 0.
        ArrayList<TimeLimitRewardInfo> rList = getTimeLimitRewardsForTimeLimitId(timeLimitId);
        if(rList == null || rList.isEmpty()) {
            Logger.logDebug(TAG, "getTimeLimitRewardToday no time limit rewards");
            return 0;
        } else { 
            for(TimeLimitRewardInfo tlri: rList) {
                if(tlri.getDate().equalsIgnoreCase("0")
                        || CircleUiUtils.getTodayDateKey().equalsIgnoreCase(tlri.getDate())) {
                    int retval = tlri.getExtension();
                    Logger.logDebug(TAG, "getTimeLimitRewardToday for: " + timeLimitId + ", " + retval);
                    return retval;
                }
            }
            //this is also a normal code path
            Logger.logDebug(TAG, "getTimeLimitRewardToday no reward for: " + timeLimitId);
            return 0;
        }
    }

    /**
     * Returns the map's live list, or null when the map is empty or has no entry for the id.
     */
    public ArrayList<TimeLimitRewardInfo> getTimeLimitRewardsForTimeLimitId(String timeLimitId) {
        ArrayList<TimeLimitRewardInfo> retval = null;
        if(!mTimeLimitRewardsMap.isEmpty()) {
            retval = mTimeLimitRewardsMap.get(timeLimitId);            
        }
        return retval;
    }

    /**
     * Gets timelimitreward hashmap
     */
    public HashMap<String, ArrayList<TimeLimitRewardInfo>> getTimeLimitRewardsMap() {
        return mTimeLimitRewardsMap;
    }
    
    /*
     * Returns true if the time limits toggle is on and the age category is not "None".
     */
    public boolean getTimeLimitsEnabled() {
        // For example, the toggle on with age category "None" gives false, and the toggle on with
        // any other category gives true.
        return this.mTimeLimitsToggle && !"None".equalsIgnoreCase(this.mAgeCategory);
    }

    public ArrayList<TimeLimitInfo> getTimeLimitsList() {
        if (mTimeLimitsList == null) {
            mTimeLimitsList = new ArrayList<TimeLimitInfo>();
        }
        return mTimeLimitsList;
    }
    
    public String getTranslatedAgeCategory(Resources resources) {
        String profileAgeCategory = getAgeCategory();
        String retval = resources.getString(R.string.filternone); //default/fallback text 
        if (profileAgeCategory != null) {
            if (resources.getString(R.string.filterprek_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                retval = resources.getString(R.string.filterprek);
            } else if (resources.getString(R.string.filterkid_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                retval = resources.getString(R.string.filterkid);
            } else if (resources.getString(R.string.filterteen_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                retval = resources.getString(R.string.filterteen);
            } else if (resources.getString(R.string.filteradult_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                retval = resources.getString(R.string.filteradult);
            } else if (resources.getString(R.string.filternone_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                retval = resources.getString(R.string.filternone);
            } else  {
                Logger.logWarn(TAG, "getTranslationForAgeCategory no match for profileAgeCategory:" + profileAgeCategory);
                retval = resources.getString(R.string.filternone);
            }
        }
        return retval;
    }

    /**
     * Never returns null; an unset weekday string becomes "".
     */
    public String getWeekdayString() {
        return mTimeLimitWeekdayStr==null?"":mTimeLimitWeekdayStr;
    }

    public String getWeekendString() {
        return mTimeLimitWeekendStr==null?"":mTimeLimitWeekendStr;
    }

    /*
     * helper function used to get bedtime of the current day
     * 
     * @param none
     * @return boolean
     *          - case true: current day has bedtime enabled
     *          - case false: current day doesn't have bedtime enable or both bedtime not enabled
     */
    public boolean hasEnabledBedTimeToday() {
        // Both getters create defaults, so each bedtime is always checked. The result is true only
        // if one that occurs today is also enabled.
        BedTimeInfo bedTimeWeekDay = this.getBedTimeInfoWeekday();
        if(bedTimeWeekDay != null) {
            Logger.logDebug(TAG, "hasEnabledBedTimeToday weekday today:" +bedTimeWeekDay.occursToday()+ 
                    ", enabled:"+bedTimeWeekDay.isEnabled());
            if(bedTimeWeekDay.occursToday() && bedTimeWeekDay.isEnabled()) {
                return true;
            }
        }

        BedTimeInfo bedTimeWeekend = this.getBedTimeInfoWeekend();
        if(bedTimeWeekend != null) {
            Logger.logDebug(TAG, "hasEnabledBedTimeToday weekend today:" +bedTimeWeekend.occursToday()+ 
                    ", enabled:"+bedTimeWeekend.isEnabled());
            if(bedTimeWeekend.occursToday() && bedTimeWeekend.isEnabled()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPauseTimer() {
      // Reads the pause timer cached under this profile's pid. A missing or inactive timer gives
      // false.
      PauseInfo pt = CacheMediator.getInstance().getCachedProfilePauseTimer(this.getPid());
      return pt != null && pt.isActive();
    }

    /*
     * Function is used for checking if a profile has time limit set.
     * @param none.
     * @return boolean:
     *              True: Profile has timelimit set
     *              False: Profile has no timelimit set 
     */
    public boolean hasTimeLimitSet() {
        // Checks only that entries exist and the toggle is on. Minute values are ignored, unlike
        // timeLimitExists and getTimeLimitCount.
        return this.mTimeLimitsList != null && this.mTimeLimitsList.size() > 0 && this.mTimeLimitsToggle;
    }

    /*
     * Returns the bedtime dirty flag.
     */
    public boolean isBedTimeDirty() {
        return mBedTimeDirtyFlag;
    }
    /**
     * Predicate for checking if a given "cat" is a filter category switch id.
     * @param cat
     * @return true if cat is a key in this profile's category state map,
     *         false if not.
     */
    public boolean isCategorySwitch(String cat) {
        // A key mapped to a null value also counts as not a switch.
        return mCategoryStateMap.get(cat) != null;
    }

    public boolean isDeleted() {
        return mIsDeleted;
    }

    /*
     * Function is used for tracking if there is any changed, done by user can effect changing 
     * in properties profiles setting screen. 
     * 
     * @param none
     * @return boolean:
     *              True: one or more settings been changed.
     *              False: no changing happened 
     */
    public boolean isDirty() {
        return mDirtyFlag;
    }

    /**
     * Checks if profile represents the current user's home circle profile.
     * @return
     */
    public boolean isHomeProfile() {
        if(mPid == null) {
            return false;
        } else {
            // Pid "0" marks the home profile, and isUnmanagedProfile uses pid "1". A null pid is
            // neither.
            return mPid.equalsIgnoreCase("0");
        }
    }

    public boolean isOffTimeDirty() {
        return mOffTimeDirtyFlag;
    }

    public boolean isOffTimeRewardAffected(OffTimeInfo offTimeInfo) {
        // True when the off time has a reward for today but does not itself occur today.
        int rewardToday = getOffTimeRewardToday(offTimeInfo.getId());
        return rewardToday > 0 && offTimeInfo.occursToday() == false;
    }

    public boolean isPaused() {
        return "Pause".equalsIgnoreCase(mMode);
    }

    /**
     * Predicate for checking if a given "platformSwitchId" is a platform switch id.
     * @param platformSwitchId
     * @return true if platformSwitchId is a key in this profile's platform state map,
     *         false if not.
     */
    public boolean isPlatformSwitch(String platformSwitchId) {
        return mPlatformStateMap.get(platformSwitchId) != null;
    }

    /**
     * Checks if profile represents the unmanaged profile
     * @return
     */
    public boolean isUnmanagedProfile() {
        if(mPid == null) {
            return false;
        }
        return mPid.equalsIgnoreCase("1");
    }

    public boolean isWeekendToday() {
        String weekend = this.getWeekendString();
        Calendar cal = Calendar.getInstance();
        int curDay = cal.get(Calendar.DAY_OF_WEEK); // 1=Sun, 2=Mon, etc.
        // The digit for today is searched anywhere in the string. For example, Saturday gives
        // DAY_OF_WEEK 7, so digit "6", and "06" matches. An empty weekend string never matches.
        return (weekend != null && weekend.contains(String.valueOf(curDay-1))); // weekend day idx = day-1 (0 for sunday)
    }

    public void removeAllDevices() {
        // Empties the existing list in place, so anyone holding the same list sees it empty too.
        if (mDeviceList != null) {
                mDeviceList.clear();
        }
    }

    /**
     * Removes a device from the list of related devices.
     * Requires a valid deviceInfo which has a valid (non null) uid.
     * @param device
     */
    public void removeDevice(DeviceInfo device) {
        if (device == null) {
            Logger.logDebug(TAG, "removeDevice device null");
            return;
        }
        String devUid = device.getUid();
        if (devUid == null) {
            Logger.logDebug(TAG, "removeDevice device uid null");
            return;
        }
        if (mDeviceList != null) {
            // The iterator's remove avoids ConcurrentModificationException while deleting during
            // the loop. Uids are compared case-insensitively, every matching entry is removed, and
            // null entries are skipped.
            final Iterator<DeviceInfo> i = mDeviceList.iterator();
            while(i.hasNext()) {
                DeviceInfo devInfo = i.next();
                if (devInfo == null) {
                    continue;
                }
                String uid = devInfo.getUid();
                if (uid != null && uid.equalsIgnoreCase(devUid)) {
                    // remove entry from list
                    i.remove();
                }
            }
        }
    }
    
    /**
     * Removes all off times with the given off time's id from the off time list.
     * No op if the id doesn't exist in mOffTimeList.
     * @param updateMe
     */
    public void removeOffTime(OffTimeInfo updateMe) {
        Logger.logDebug(TAG, "removeOffTime size before removing=" + this.mOffTimeList.size());
        // Reads the field directly, so the list must already exist. Every entry with the id is
        // removed, and the dirty flag is set only when something was removed.
        Iterator<OffTimeInfo> it = this.mOffTimeList.iterator();
        int removeId = updateMe.getId();
        Logger.logDebug(TAG, "removeOffTime removeMeId: " + removeId);
        while (it.hasNext()) {
            OffTimeInfo oti = it.next();
            int cId = oti.getId();
            Logger.logDebug(TAG, "removeOffTime cId: " + cId);
            if (cId == removeId) {
                Logger.logDebug(TAG, "removeOffTime removing off time " + cId);
                it.remove();
                this.setDirtyFlag(true);
            }
        }
        Logger.logDebug(TAG, "removeOffTime size after removing=" + this.mOffTimeList.size());
        for (OffTimeInfo oti : this.getOffTimeList()) {
            Logger.logDebug(TAG, "removeOffTime mOffTimeList after removing=" 
                    + oti.getName() + ", id: " + oti.getId());
        }
    }

    /**
     * Initializes sync command queue.
     */
    public void restoreSyncCommands() {
        // Replaces the queue without cancelling anything. Commands in the old list can no longer
        // be reached by cancelSyncWithCircle.
        syncCommands = new ArrayList<HttpCommand>();
    }
    
    public void setAgeCategory(String ageCategory) {
        this.mAgeCategory = ageCategory;
        // Resetting to -1 makes getColorForAgeCategory look up the color for the new category on
        // its next call.
        this.mAgeCategoryColor = -1; // signal color cache resetted
        this.setDirtyFlag(true);
    }

	public void setBedTimeDirtyFlag(boolean bedTimeDirty) {
        Logger.logDebug(TAG, "setBedTimeDirtyFlag dirty=" + bedTimeDirty);
        // Only logs and stores the flag. The general dirty flag is left as it is.
        this.mBedTimeDirtyFlag = bedTimeDirty;
    }

	    /**
	     * The bedtime set last wins any shared day: its days are removed from the weekend bedtime,
	     * which is created with defaults if missing.
	     */
	    public void setBedTimeInfoWeekday(BedTimeInfo btInfo1) {
	            this.mBedTimeInfoWeekday = btInfo1;
	            //unset any days in the weekend bedtimeinfo 
	            //that the current weekday bedtime is set for
	            BedTimeInfo bt2 = this.getBedTimeInfoWeekend();
	                unsetBedTimeDays(btInfo1, bt2);
	            this.setDirtyFlag(true);
	    }
	
		/**
		 * Mirror image of the weekday setter: days shared with the new weekend bedtime are removed
		 * from the weekday bedtime.
		 */
		public void setBedTimeInfoWeekend(BedTimeInfo wkendBedTimeInfo) {
	           this.mBedTimeInfoWeekend = wkendBedTimeInfo;
	           //unset any days in the weekday bedtimeinfo 
	           //that the current weekend bedtime is set for
	           BedTimeInfo wkdayBedTimeInfo = this.getBedTimeInfoWeekday();
	               unsetBedTimeDays(wkendBedTimeInfo, wkdayBedTimeInfo);
	           this.setDirtyFlag(true);
	       }

    /**
     * Helper method to generate photo bitmap and make a thumbnail from provided photo data.
     *
     * @param context
     * @param photoData
     * @return
     */
    public Bitmap setBitmapFromPhotoData(Context context, byte[] photoData) {
        // Null data clears both the bytes and the bitmap.
        if (photoData == null) {
            Logger.logWarn(TAG, "setBitmapFromPhotoData Tried to set bitmap using null photo data");
            mPhotoData = null;
            this.photoBitmap = null;
        } else {
            this.mPhotoData = photoData;
            // The bytes are stored before decoding. If decoding fails they are cleared again,
            // while photoBitmap is left as it was.
            Bitmap raw_thumbnail = BitmapFactory.decodeByteArray(photoData, 0, photoData.length);
            if(raw_thumbnail == null) {
                Logger.logWarn(TAG, "setBitmapFromPhotoData Could not decode bitmap from byte array. Len="
                        + photoData.length);
                mPhotoData = null;
            } else {
                Logger.logDebug(TAG,"setBitmapFromPhotoData makePhotoThumbnail");
                // The thumbnail is produced by CircleUiUtils from the decoded image and this
                // profile.
                photoBitmap = CircleUiUtils.makePhotoThumbnail(context, raw_thumbnail, this);
            }
            if (photoBitmap == null) {
                Logger.logDebug(TAG, "setBitmapFromPhotoData No photo for pid=" + getPid());
            }
            else {
                Logger.logDebug(TAG, "setBitmapFromPhotoData bitmap w,h=" 
                        + photoBitmap.getWidth() + "," + photoBitmap.getHeight());
            }
        }
        return photoBitmap;
    }

    public void setCategoryOffSwitchList(ArrayList<String> categoryOffSwitchList) {
        mCategoryOffSwitchList = categoryOffSwitchList;
        setDirtyFlag(true);
    }

    public void setCategoryStateMap(HashMap<String,String> categoryStateMap) {
        mCategoryStateMap = categoryStateMap;
        setDirtyFlag(true);
    }

    public void setCustomSwitchList(ArrayList<CustomSwitch> customSwitchList) {
        mCustomSwitchList = customSwitchList;
    }

    public void setDefaultPlatformsEnabled(boolean defaultPlatformsEnabled) {
        mDefaultPlatformsToggle = defaultPlatformsEnabled;
        setDirtyFlag(true);
    }

    public void setDeleted(boolean isDeleted) {
        mIsDeleted = isDeleted;
    }

    public void setDeviceList(ArrayList<DeviceInfo> relatedDevicesList) {
        mDeviceList = relatedDevicesList;
    }

    public void setDirtyFlag(boolean dirty) {
        Logger.logDebug(TAG, "setDirtyFlag dirty=" + dirty);
        mDirtyFlag = dirty;
    }

    /**
     * Sets the filter settings list of key-value pairs for display in simple profiles UI.
     * For each value, there is both an overall UI checkbox value, as well as an "state map" entry
     * that pairs the category's id with the categories actual enabled/disabled state as synced
     * with the server.
     * Excludes (skips) entries where "getId() < 0".
     * The description entry with the name "FILTERITEMNAME_CATEGORYDESCRIPTION"
     * is skipped as well.
     *
     * @param filterSettingsList Last-synced category list
     */
    public void setFilterSettingsList(ArrayList<CategoryInfo> filterSettingsList) {
        if (mCategoryStateMap == null) {
            mCategoryStateMap = new HashMap<String,String>();
        }
        // Because the map is emptied first, the containsKey checks below only matter for ids
        // repeated within this same list, where the first occurrence wins.
        mCategoryStateMap.clear(); // clear initially, like when last retrieved from server
        if (filterSettingsList != null) {
            for (CategoryInfo filterSetting : filterSettingsList) {
                int catId = filterSetting.getId();
                if (catId < 0 || "FILTERITEMNAME_CATEGORYDESCRIPTION".equalsIgnoreCase(filterSetting.getName())) {
                    continue;
                }
                String mapKey = String.valueOf(catId);
                // Each entry is cast to FilterSetting, so every element of the list must be a
                // FilterSetting at runtime or a ClassCastException follows.
                String catState = ((FilterSetting)filterSetting).getState();
                boolean defaultPlatformForAgeLevel = CircleUiUtils.isDefaultPlatformForProfile(mapKey, this);
                Logger.logDebug(TAG, "setFilterSettingsList catId=" + mapKey + ", state=" + catState );
                // Ids 192 to 255, the privacy/safety range, are kept with their state when isOn is
                // true and removed otherwise. For example, id 200 that is on stays in the map.
                if (catId >= 192 && catId <= 255) {
                    // this category is a privacy/safety setting 
                    Logger.logDebug(TAG, "setFilterSettingsList catId:" + catId + ", state: " + catState);
                    if (((FilterSetting)filterSetting).isOn()) {
                        Logger.logDebug(TAG, "privacy/safety category off " + filterSetting.getName());
                        if(!mCategoryStateMap.containsKey(mapKey)) {
                            mCategoryStateMap.put(mapKey, catState);
                        }
                    } else {
                        //make sure we don't sync this category if it is unblocked
                        if(mCategoryStateMap.containsKey(mapKey)) {
                            mCategoryStateMap.remove(mapKey);
                        }
                    }
                // If (isOn == false) AND (category is not a default platform for profile) then we sync the category
                } else if (((FilterSetting)filterSetting).isOn() == false && !defaultPlatformForAgeLevel) {
                    Logger.logDebug(TAG, "setFilterSettingsList DefaultPlatformForAge category " 
                    		+ filterSetting.getName() + "=" +catState);
                    
                    if (!mCategoryStateMap.containsKey(mapKey)) {
                        mCategoryStateMap.put(mapKey, catState);
                    }
                } else if (defaultPlatformForAgeLevel) {
                    // catId is a default platform for age category - include in state map
                	Logger.logDebug(TAG, "setFilterSettingsList isDefaultPlatformForOtherAgeLevel category " + filterSetting.getName() + "=" +catState);
                	
                    if (!mCategoryStateMap.containsKey(mapKey)) {
                        mCategoryStateMap.put(mapKey, catState);
                    }
                }
            }
        }
        // The caller's list is stored by reference, not copied, and the dirty flag is set.
        mFilterSettingsList = filterSettingsList;
        setDirtyFlag(true);
    }

    public void setMode(String pausemode) {
        // Unlike most setters here, changing the mode does not set the dirty flag.
        mMode = pausemode;
    }

    /**
     * Sets the name and the dirty flag.
     */
    public void setName(String name) {
        mName = name;
        setDirtyFlag(true);
    }

    public void setOffTimeDirtyFlag(boolean off) {
        mOffTimeDirtyFlag = off;
    }

    public void setOffTimeList(ArrayList<OffTimeInfo> updatedOffTimeList) {
        // Stores the given list by reference and does not set the dirty flag.
        mOffTimeList = updatedOffTimeList;
    }
    
    /**
     * With no list for the id, it creates one holding a single reward dated today. Otherwise it
     * sets the start extension on every entry dated "0" or today. If a list exists but has no such
     * entry, nothing is added.
     */
    public void setOffTimeRewardToday(int offTimeId, int offTimeReward) {
        ArrayList<OffTimeRewardInfo> rList = getOffTimeRewardsList(offTimeId);
        if(rList == null) {
            OffTimeRewardInfo oftR = new OffTimeRewardInfo(offTimeId, offTimeReward, CircleUiUtils.getTodayDateKey());
            ArrayList<OffTimeRewardInfo> newList = new ArrayList<OffTimeRewardInfo>();
            newList.add(oftR);
            getOffTimeRewardsMap().put(offTimeId, newList);
        } else {
            for(OffTimeRewardInfo otr: rList) {
                if(otr.getDate().equalsIgnoreCase("0") ||
                        CircleUiUtils.getTodayDateKey().equalsIgnoreCase(otr.getDate())) {
                    otr.setStartExtension(offTimeReward);
                }
            }
        }
    }

    public void setOffTimeRewardsMap(HashMap<Integer, ArrayList<OffTimeRewardInfo>> offTimeRewards) {
        this.mOffTimeRewardsMap = offTimeRewards;
    }

    /**
     * Sets the photo bitmap.
     * @param photoBitmap
     */
    public void setPhotoBitmap(Bitmap photoBitmap) {
        Logger.logDebug(TAG, "set photo bitmap=" + photoBitmap);
        this.photoBitmap = photoBitmap;
    }

    /**
     * Replaces only the bytes; the cached bitmap is not rebuilt. The log prints -1 for null data.
     */
    public void setPhotoData(byte[] photoData) {
        Logger.logDebug(TAG, "setPhotoData " + (photoData == null ? -1: photoData.length));
        this.mPhotoData = photoData;
    }

    public void setPid(String profileId) {
        mPid = profileId;
    }

    public void setPlatformStateMap(HashMap<String,String> map) {
        mPlatformStateMap= map;
        setDirtyFlag(true);
    }

    public void setSafeSearchEnabled(boolean safeSearchToggle) {
            mSafeSearchToggle = safeSearchToggle;
            setDirtyFlag(true);
    }

    public void setTimeLimitWeekdayString(String weekday) {
    	mTimeLimitWeekdayStr = weekday;
    }

    public void setTimeLimitWeekendString(String weekend) {
    	mTimeLimitWeekendStr = weekend;
    }

    public void setTimeLimitsEnabled(boolean enable)
    {
    	// Changes the raw toggle. getTimeLimitsEnabled still reports false while the age category
    	// is "None".
    	mTimeLimitsToggle = enable;
    	setDirtyFlag(true);
    }

    public void setTimeLimitsList(ArrayList<TimeLimitInfo> timeLimitsList) {
        mTimeLimitsList = timeLimitsList;
        setDirtyFlag(true);
    }

    /**
     * Sets the time limit rewards map.
     * @param timeLimitRewardsMap
     */
    public void setTimeLimitsRewardsMap(HashMap<String, ArrayList<TimeLimitRewardInfo>> timeLimitRewardsMap) {
        this.mTimeLimitRewardsMap = timeLimitRewardsMap;
    }

    /*
     * Prints the off times and syncs the off time rewards.
     */
    public HttpCommand syncDisabledOffTimes(Context context, HttpCommand.JsonResponseHandler handler){
    	// Logs the off times and then sends only the off-time rewards with the caller's handler.
    	// The off times themselves are not uploaded here.
    	Logger.logDebug(TAG,"syncDisabledOffTimes Debug");
    	for(OffTimeInfo oti: getOffTimeList()) {
    		oti.printInfo();
    	}
        return syncOffTimesRewards(context, handler);
    }

    /**
     * Syncs bedtimes and off times with the given response handler.
     * @param context
     * @param handler
     */
    public HttpCommand syncOffTimes(Context context, HttpCommand.JsonResponseHandler handler) {
        // Same parameters as syncOffTime, but the caller's handler receives the response, and the
        // response is not parsed here.
        NameValuePair parms[] = new NameValuePair[] {
            new NameValuePair("user.pid",getPid()),
            new NameValuePair("name",getOffTimeNameParamString()),
            new NameValuePair("type",getOffTimeTypeParamString()),
            new NameValuePair("start",getOffTimeStartParamString()),
            new NameValuePair("end",getOffTimeEndParamString()),
            new NameValuePair("days",getOffTimeDaysParamString()),
            new NameValuePair("toggle",getOffTimeToggleString()),
            new NameValuePair("id",this.getOffTimeIdString()),
            new NameValuePair("clear","true")
        };
        HttpCommand command = CommandFactory.getFactory().createCommandForCircle(context,"/api/ADD/users/user/flexOffTimes/offTime",parms);
        syncCommands.add(command);
        command.execute(handler);
        return command;
    }

    /**
     * Sync off time rewards
     * This will do the async physical http socket connect and state sync.
     */
    public HttpCommand syncOffTimesRewards(Context context) {
        // The built-in handler calls the listener, so a sync must have been started through
        // syncProfileWithCircle before this is used.
        return syncOffTimesRewards(context, new HttpCommand.JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) {
                Logger.logDebug(TAG, "Update offTime rewards request complete. JSON: " + json);
                if (ResponseParser.isSuccessResponse(json)) {
                    listener.offTimeRewardsSynced();
                } else {
                    listener.onSyncError("Request complete, update failed");
                }
            }
            @Override
            public void handleException(Exception e) {
            	String msg = e.getMessage();
            	if (msg != null && msg.contains("HttpCommand canceled")) {
            		Logger.logDebug(TAG, "Sync profile offTime rewards task canceled, not calling error handler for exception");
            	} else {
            		listener.onSyncError("Error syncing profile offTime rewards");
            	}
            }
        });
    }

    /**
     * Initiates a synchronization of all profile properties with the Circle.
     */
    public void syncProfileWithCircle(Context context, SyncProfileListener listener) {
        Logger.logDebug(TAG, "syncProfileWithCircle");
        // Both guards return silently, with no listener callback and no request.
        if (mPid == null) {
            Logger.logDebug(TAG, "Tried syncing profile with null pid");
            return;
        }
        if (listener == null) {
            Logger.logDebug(TAG, "Tried syncing profile with null listener");
            return;
        }
        // The listener gets a reference back to this profile before any callback can fire.
        this.listener = listener;
        listener.setProfile(this);
        // Cancelling first leaves only this run's commands in the queue. Handlers of the cancelled
        // commands see a canceled exception and report nothing.
        cancelSyncWithCircle();

        if(syncCommands == null) {
                Logger.logWarn(TAG, "NULL COMMAND QUEUE!");
                syncCommands = new ArrayList<HttpCommand>();
        }
    	// Photo-local, gender and custom-switch steps call the listener at once. The other steps
    	// report through handlers when their responses arrive, not in the order they were started.
    	this.syncPhotoDataLocal(context);
        this.syncName(context);
        this.syncPhotoData(context);
        this.syncAgeCategoryCommand(context);
        this.syncMode(context);
        this.syncGender(context);
        this.syncCustomSwitches(context);
        this.syncRelatedDevices(context);
        this.syncCategoryOffSwitches(context);
        
        // The basic UX skips the settings requests
        if ("basic".equalsIgnoreCase(CircleUiUtils.getUxType(context))) {
            listener.offTimeSynced();
            listener.platformSwitchesSynced();
            listener.timeLimitsToggleSynced();
            listener.timeLimitsSynced();
            listener.timeLimitRewardsSynced();
            listener.offTimeRewardsSynced();
        } else {
            this.syncOffTime(context);
            this.syncPlatformSwitches(context);
            this.syncTimeLimitsToggleOnly(context);
            this.syncDailyQuotas(context);
            this.syncTimeLimitsRewards(context);
            this.syncOffTimesRewards(context);
        }
    }

    /**
     * Sync time limit rewards
     * This will do the async physical http socket connect and state sync.
     */
    public HttpCommand syncTimeLimitsRewards(Context context) {
        // The handler reports to the listener, so this form also depends on a sync having been
        // started.
        return syncTimeLimitsRewards(context, new HttpCommand.JsonResponseHandler() {
            @Override
            public void handleResponse(JSONObject json) {
                Logger.logDebug(TAG, "Update time limit rewards request complete. JSON: " + json);
                if (ResponseParser.isSuccessResponse(json)) {
                    listener.timeLimitRewardsSynced();
                } else {
                    listener.onSyncError("Request complete, update failed");
                }
            }
            @Override
            public void handleException(Exception e) {
            	String msg = e.getMessage();
            	if (msg != null && msg.contains("HttpCommand canceled")) {
            		Logger.logDebug(TAG, "Sync profile time limit rewards task canceled, not calling error handler for exception");
            	} else {
            		listener.onSyncError("Error syncing profile time limit rewards");
            	}
            }
        });
    }

    /**
     * Do the sending of time limits toggle only
     * DOES NOT SYNC THE COMPLETE DAILY QUOTAS(time limit items)
     * This method DOES NOT CANCEL PREVIOUS SYNC COMMANDS
     * @param responseHandler
     * @return
     */
    public HttpCommand syncTimeLimitsToggle(Context context, HttpCommand.JsonResponseHandler responseHandler) {
        // Sends the raw toggle field, not getTimeLimitsEnabled. Unlike the toggle parameter built
        // from syncDailyQuotas, an age category of "None" does not change this value.
        NameValuePair[] parms = new NameValuePair[] {
                new NameValuePair("user.pid", getPid()),
                new NameValuePair("value", mTimeLimitsToggle ? "On" : "Off")
        };
        HttpCommand command = CommandFactory.getFactory().createCommandForCircle(
        		context, "/api/UPDATE/users/user/toggles/timeLimits", parms
        );
        // Queued on this profile's list like every other request, so it is cancellable.
        syncCommands.add(command);
        command.execute(responseHandler);
        return command;
    }

    /**
     * Predicate to quickly find out if a time limit object with a limit set exists for
     * this profile.
     * 
     * @return true if profile has a time limit set, regardless of if it is currently enabled, false
     *         if no time limit has been set for any category in the profile.
     */
    public boolean timeLimitExists() {
        // Checks minutes only. It ignores the toggle, which is the opposite of hasTimeLimitSet.
        if(mTimeLimitsList == null || mTimeLimitsList.isEmpty()) {
        } else {
            for(TimeLimitInfo tlI: this.mTimeLimitsList) {
                if(tlI.getTimeLimitMinutesInt() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Object's default text plus the pid, for log lines.
        return super.toString() + " pid=" + this.mPid;
    }

    @Override
    public int compareTo(CircleProfile otherProfile) {
        // A profile with no pid sorts after the other one. Otherwise pids compare as strings, so
        // "10" sorts before "9".
        if (this.mPid == null) {
            return 1; // null gets sorted to the end
        } else if (otherProfile.getPid() == null) {
            return -1;
        } else {
            return this.mPid.compareTo(otherProfile.getPid());
        }
    }

    /**
     * profileVariant picks the profile-screen version of each age-category background. The
     * unmanaged profile gets white, and an unmatched category gets the unknown background.
     */
    public int getPhotoBgResIdForAgeCategory(Resources resources, boolean profileVariant) {
        // White background for the unmanaged profile
        boolean unmanagedProfile = "1".equals(mPid);
        if (unmanagedProfile) {
            return R.drawable.avatarbg_white;
        }
        int resId = R.drawable.avatarbg_unknown; // fallback drawable, for error case
        String profileAgeCategory = getAgeCategory();
        Logger.logDebug(TAG, "getPhotoBgResIdForAgeCategory profileAgeCategory: " + profileAgeCategory);
        if (profileAgeCategory != null) {
            if (resources.getString(R.string.filterprek_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = !profileVariant? R.drawable.pausetransition_prek : R.drawable.pausetransition_prek_profile;
            } else if (resources.getString(R.string.filterkid_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = !profileVariant? R.drawable.pausetransition_kid : R.drawable.pausetransition_kid_profile;
            } else if (resources.getString(R.string.filterteen_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = !profileVariant? R.drawable.pausetransition_teen : R.drawable.pausetransition_teen_profile;
            } else if (resources.getString(R.string.filteradult_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = !profileVariant? R.drawable.pausetransition_adult : R.drawable.pausetransition_adult_profile;
            } else if (resources.getString(R.string.filternone_notranslate).equalsIgnoreCase(profileAgeCategory)) {
                resId = !profileVariant? R.drawable.pausetransition_none : R.drawable.pausetransition_none_profile;
            }
        }
        return resId;
    }

    /**
     * Sync off time rewards
     * This will do the async physical http socket connect and state sync.
     * @param context
     * @param response
     */
    public HttpCommand syncOffTimesRewards(Context context, HttpCommand.JsonResponseHandler response) {
        Logger.logDebug(TAG, "syncOffTimesRewards");
        ArrayList<NameValuePair> parmList = new ArrayList<NameValuePair>();
        parmList.add(new NameValuePair("user.pid",getPid()));
        parmList.add(new NameValuePair("clear", "true"));

        String otCategoryCSV = "";
        String startLimitStrCSV = "";
        String endLimitStrCSV = "";
        String dateStrCSV = "";

        // Every reward entry is flattened, with its map key repeated for each entry. For example,
        // key 3 holding two rewards gives offTimeId "3,3,", with start minutes, end minutes and
        // dates in the matching positions.
        for (Map.Entry<Integer, ArrayList<OffTimeRewardInfo>> e : mOffTimeRewardsMap.entrySet()) {
            ArrayList<OffTimeRewardInfo> values = e.getValue();
            int key = e.getKey();
            for (OffTimeRewardInfo offttr : values) {
                otCategoryCSV += key + ",";
                startLimitStrCSV += offttr.getStartExtension() + ",";
                endLimitStrCSV += offttr.getEndExtension() + ",";
                dateStrCSV += offttr.getDate() + ",";
            }
        }
        // With an empty rewards map only pid and clear are sent. Trimming all four lists together
        // keeps them aligned.
        if (otCategoryCSV.length() > 0) {
            if (otCategoryCSV.charAt(otCategoryCSV.length() - 1) == ',') {
                otCategoryCSV = otCategoryCSV.substring(0, otCategoryCSV.length() - 1);
                startLimitStrCSV = startLimitStrCSV.substring(0, startLimitStrCSV.length() - 1);
                endLimitStrCSV = endLimitStrCSV.substring(0, endLimitStrCSV.length() - 1);
                dateStrCSV = dateStrCSV.substring(0, dateStrCSV.length() - 1);
            }
            parmList.add(new NameValuePair("offTimeId", otCategoryCSV));
            parmList.add(new NameValuePair("startMinutes", startLimitStrCSV));
            parmList.add(new NameValuePair("endMinutes", endLimitStrCSV));
            parmList.add(new NameValuePair("date",  dateStrCSV));
        }
        NameValuePair[] parms = parmList.toArray(new NameValuePair[parmList.size()]);

        HttpCommand command = 
        	CommandFactory.getFactory().createCommandForCircle(
        			context, "/api/ADD/users/user/extensions/offTimes/extension", parms
        );
        syncCommands.add(command);
        command.execute(response);
        return command;
    }

    /**
     * Sync time limit rewards
     * This will do the async physical http socket connect and state sync.
     *
     * @return HttpCommand that was created
     */
    public HttpCommand syncTimeLimitsRewards(Context context, HttpCommand.JsonResponseHandler response) {
        ArrayList<NameValuePair> parmList = new ArrayList<NameValuePair>();
        parmList.add(new NameValuePair("user.pid", getPid()));

        String timeLimitCategoryCSV = "";
        String limitsStrCSV = "";
        String dateStrCSV = "";

        // Flattens every reward entry with its time limit key repeated. For example, key "7" with
        // one reward of 30 minutes dated D gives category "7", minutes "30" and date "D".
        for (Map.Entry<String, ArrayList<TimeLimitRewardInfo>> e : mTimeLimitRewardsMap.entrySet()) {
            ArrayList<TimeLimitRewardInfo> values = e.getValue();
            String key = e.getKey();
            for (TimeLimitRewardInfo tlri : values) {
                timeLimitCategoryCSV += key + ",";
                limitsStrCSV += tlri.getExtension() + ",";
                dateStrCSV += tlri.getDate() + ",";
            }
        }
        // The category, minutes and date parameters are left out when the map is empty. The
        // request then carries only pid and clear.
        if (timeLimitCategoryCSV.length() > 0) {
            // Remove last comma from group list of params
            if (timeLimitCategoryCSV.charAt(timeLimitCategoryCSV.length() - 1) == ',') {
                timeLimitCategoryCSV = timeLimitCategoryCSV.substring(0, timeLimitCategoryCSV.length() - 1);
                limitsStrCSV = limitsStrCSV.substring(0, limitsStrCSV.length() - 1);
                dateStrCSV = dateStrCSV.substring(0, dateStrCSV.length() - 1);
            }
            parmList.add(new NameValuePair("category", timeLimitCategoryCSV));
            parmList.add(new NameValuePair("minutes", limitsStrCSV));
            parmList.add(new NameValuePair("date",  dateStrCSV));
            
        } 
        // clear=true is added after the lists here, but every request sends it either way.
        parmList.add(new NameValuePair("clear", "true"));
        NameValuePair[] parms = parmList.toArray(new NameValuePair[parmList.size()]);
        HttpCommand command = 
        	CommandFactory.getFactory().createCommandForCircle(
        			context, "/api/ADD/users/user/extensions/limits/extension", parms
        );
        syncCommands.add(command);
        command.execute(response);
        return command;
    }
}
