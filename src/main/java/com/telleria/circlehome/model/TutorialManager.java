/*
 * Keeps one tutorial queue per TutorialList.TutorialType and decides which tutorial to show or
 * hide when an app event arrives. init copies each type's file into app data if it is missing and
 * restores it into the matching field. onEvent first hides visible tutorials whose hide set holds
 * the event, then asks getTutorialForEvent for the head of the current type's queue. A screen must
 * call setView before tutorials can be shown and clearView when it goes away. One-shot tutorials
 * and skips are written straight back to the type's file, so progress survives restarts, while
 * UX_CHANGED throws those files away and reloads them.
 */
package com.telleria.circlehome.model;

import android.content.Context;
import android.view.View;

import app.support.CrashReporter;
import app.support.Logger;

import com.telleria.circlehome.logic.AppEventProxy;
import com.telleria.circlehome.ui.CircleHomeApplication;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedList;
import java.util.List;

/**
 * Singleton for managing when/how tutorials are displayed
 */
public class TutorialManager {

	private static final String TAG = "com.telleria.circlehome.model.m";

	/**
	 * Type of the screen set by setView; it picks which queue getTutorialForEvent and
	 * skipCurrentTutorial use, and is null between clearView and the next setView.
	 */
	private TutorialList.TutorialType mTutType;
	private TutorialList mFilterList = null;
	private TutorialList mFilterTutorials = null;
	private TutorialList mProfileList = null;
	private TutorialList mHomeList = null;

    private TutorialList mOtherList = null;

	/**
	 * Created lazily by getVisibleTutorials; onEvent removes from it every tutorial whose hide set
	 * matches an event.
	 */
	private LinkedList<TutorialInfo> mVisibleTutorials = null;
	private View mRootView;
	
	public static TutorialManager getInstance() {
		return CircleHomeApplication.circleStatus;
	}

    /**
     * Resets all tutorial progress: every .tlbin file in the app's data directory is deleted, so
     * init finds each file missing, copies it in again and restores the fresh lists over the
     * current ones.
     */
    private void onUxChanged() {
        Context ctx = CircleHomeApplication.context;
        // delete existing tutorial bin files from app data
        String appPathStr = ctx.getApplicationInfo().dataDir;
        // list all files in app data dir
        File dirFl = new File(appPathStr);
        // Only names ending in .tlbin are picked, so other files in the data directory are left
        // alone.
        File[] files = dirFl.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".tlbin");
            }
        });
        // listFiles returns null when the directory cannot be read; then nothing is deleted, but
        // init still runs. A failed delete is only logged, and init then finds that file still
        // there and restores it.
        if (files != null) {
            for (File fl : files) {
                boolean del = fl.delete();
                Logger.logDebug(TAG, "handleUxChange del " + fl + ", " + del);
            }
        }
        // copy the tutorial files again and reload them
        init(ctx);

    }

	/**
	 * Existing files are never overwritten here, so one-shot removals saved earlier are kept
	 * across launches.
	 */
	public static void init(Context ctx) {
		Logger.logDebug(TAG, "init");
		// copy missing tutorial files to app data and restore them
		for (TutorialList.TutorialType tutType : TutorialList.TutorialType.values()) {
			String tutTypeFilename = tutType.getFilename();
			if (!CrashReporter.fileExists(ctx, tutTypeFilename)) {
				Logger.logDebug(TAG, "init copy tutorial file to app data " + tutTypeFilename);
				CrashReporter.copyToAppData(ctx, tutTypeFilename);
			} else {
				Logger.logDebug(TAG, "init tutorial file exists " + tutType.name());
			}
			// load the tlbin cached file
			AbsSerializable sinst = AbsSerializable.restoreInstanceFromFile(ctx, tutTypeFilename);
			// A failed restore leaves that type's field as it was; getTutorialList later replaces
			// a null field with an empty list, so that type shows nothing.
			if (sinst == null) {
				Logger.logWarn(TAG, "init restore fail, null " + tutType.name());
			} else if (sinst instanceof TutorialList) {
				TutorialList tl = (TutorialList) sinst;
				getInstance().setTutorialList(tl, tutType);
				Logger.logDebug(TAG, "init restored for " + tutType.name());
				Logger.logDebug(TAG, "init restored tl size=" + tl.getList().size());
				Logger.logDebug(TAG, "init restored tl version=" + tl.getVersion());
			} else {
				Logger.logWarn(TAG, "init restore fail " + tutType.name());
			}
		}
	}
	/**
	 * Returns the tutorial to show for this event or null. Only the head of the current type's
	 * queue is checked, so tutorials are shown strictly in order.
	 */
	public TutorialInfo getTutorialForEvent(Context ctx, AppEventProxy.EventType eventType) {
		Logger.logDebug(TAG, "getTutorialForEvent event:" + eventType + ", tutorialType:" + mTutType);

		TutorialList tl = getInstance().getTutorialList(mTutType);
		if (tl == null) {
			Logger.logWarn(TAG, "getTutorialForEvent tutorialList null");
			return null;
		}
		List<TutorialInfo> tutList = tl.getList();
		if (tutList.isEmpty()) {
			Logger.logWarn(TAG, "getTutorialForEvent tutorialInfoList empty");
			return null;
		}
		// Tutorials further down are never matched until the head is removed, either as a one-shot
		// or by skipCurrentTutorial.
		TutorialInfo tutTop = tutList.get(0);
		if (tutTop == null) {
			Logger.logWarn(TAG, "getTutorialForEvent topTutorial null");
			return null;
		}
		TutorialInfo tut = null;
		Logger.logDebug(TAG, "getTutorialForEvent" + tutTop.getShowEventSet().toString());
		// Show sets hold enum ordinals, so reordering AppEventProxy.EventType changes which events
		// match tutorials already saved to disk.
		if (tutTop.getShowEventSet().contains(eventType.ordinal())) {
			Logger.logDebug(TAG ,"getTutorialForEvent topTutorial contains eventType");
			tut = tutTop;
			// Example: queue [A, B] with A one-shot and its show set holding the event's ordinal.
			// A is returned, the queue becomes [B] and is saved, so the next matching event is
			// checked against B. A tutorial that is not one-shot stays at the head and comes back
			// on every matching event.
			if (tut.isOneShot()) {
				Logger.logDebug(TAG ,"getTutorialForEvent topTutorial.isOneShot() true");
				// remove from list and save to file
				tutList.remove(0);
				getTutorialList(mTutType).saveInstanceToFile(ctx, mTutType.getFilename());
			}
		} else {
			Logger.logDebug(TAG, "getTutorialForEvent event: " + eventType + " does not apply to " + tutTop.getName());
			// event does not match current tutorial
		}
		return tut;
	}
	
	/**
	 * Never returns null for FILTER, HOME or PROFILE; any other type gets null, and callers such
	 * as skipCurrentTutorial would then fail on it.
	 */
	public TutorialList getTutorialList(TutorialList.TutorialType type) {
		// creates an empty list if none was restored for this type
		Logger.logDebug(TAG, "getTutorialList " + type);
		// FILTER is stored in mFilterTutorials, the same field setTutorialList writes for that
		// type.
		if (type == TutorialList.TutorialType.FILTER) {
			if (mFilterTutorials == null) {
				Logger.logWarn(TAG, "getTutorialList null list for " + type.name());
				mFilterTutorials = new TutorialList(-1d);
			}
			return mFilterTutorials;
		} else if (type == TutorialList.TutorialType.HOME) {
			if (mHomeList == null) {
				Logger.logWarn(TAG, "getTutorialList null list for " + type.name());
				mHomeList = new TutorialList(-1d);
			}
			return mHomeList;
		} else if (type == TutorialList.TutorialType.PROFILE) {
			if (mProfileList == null) {
				Logger.logWarn(TAG, "getTutorialList null list for " + type.name());
				mProfileList = new TutorialList(-1d);
			}
			return mProfileList;
		} else {
			return null;
		}	
	}
	/**
	 * After the first call this never returns null; every caller shares the same list.
	 */
	public LinkedList<TutorialInfo> getVisibleTutorials() {
		Logger.logDebug(TAG, "getVisibleTutorials");
		if (mVisibleTutorials == null) {
			mVisibleTutorials = new LinkedList<TutorialInfo>();
		}
		return mVisibleTutorials;
	}
	/**
	 * Event handling, in order: hide what this event closes, then, only if a view and type are
	 * set, show at most one new tutorial.
	 */
	public void onEvent(AppEventProxy.EventType eventType) {
		Logger.logDebug(TAG, "onEvent " + eventType);
		// 1. find visible tutorials that have this event as a hide event
		// 2. if such then hide them
		// 3. show a tutorial for this event, if any
		if (eventType == AppEventProxy.EventType.UX_CHANGED) {
			// A UX change only reloads the tutorial files; it neither hides nor shows anything for
			// this event.
			onUxChanged();
			return;
		}
		LinkedList<TutorialInfo> visibleList = getVisibleTutorials();
		if (visibleList == null) {
			Logger.logWarn(TAG, "invalid state: visible tutorial list is null");
			return;
		}
		// Matches are collected first and removed afterwards; removing inside the indexed loop
		// would shift the following items down and skip the one right after each removal.
		LinkedList<TutorialInfo> removeUsList = new LinkedList<TutorialInfo>();
		for (int i = 0; i < visibleList.size(); i++) {
			TutorialInfo tut = visibleList.get(i);
			if (tut.getHideEventSet().contains(eventType.ordinal())) {
				// remove from list - concurrent modification
				removeUsList.add(tut);
			}
		}
		Logger.logDebug(TAG, "onEvent visible size:" + visibleList.size());
		Logger.logDebug(TAG, "onEvent removeUs size:" + removeUsList.size());
		for (int j = 0; j < removeUsList.size(); j++) {
			TutorialInfo tut = removeUsList.get(j);
			visibleList.remove(tut);
			tut.hideItems();
		}
		// Hiding above runs even with no view attached, but showing needs the root view and type
		// from setView.
		if (mRootView == null) {
			Logger.logWarn(TAG, "onEvent mRootView null");
			return;
		}
		if (mTutType == null) {
			Logger.logWarn(TAG, "onEvent mTutType null");
			return;
		}
		// show relevant tutorials
		Context ctx = CircleHomeApplication.context;
		// This call may remove and save a one-shot tutorial, so it is made only once both checks
		// above have passed.
		TutorialInfo tutToShow = getTutorialForEvent(ctx, eventType);
		if (tutToShow == null) {
			Logger.logDebug(TAG, "onEvent no tutorial to show");
			return;
		}
		// The click listener is built from the tutorial and the current type, so it is tied to
		// this screen's queue.
		tutToShow.showItems(mRootView, TutorialInfo.makeAckClickListener(tutToShow, mTutType));
	}
	/**
	 * Clearing both fields stops onEvent and skipCurrentTutorial from showing or skipping until
	 * setView is called again.
	 */
	public void clearView() {
		mRootView = null;
		mTutType = null;
	}
	/**
	 * Must be called before onEvent can show tutorials; the type picks which queue is read and
	 * saved.
	 */
	public void setView(View view, TutorialList.TutorialType type) {
		mRootView = view;
		mTutType = type;
	}
	/**
	 * For HOME and PROFILE the list must not be null, because its size is logged. Unknown types
	 * are only logged and dropped.
	 */
	public void setTutorialList(TutorialList list, TutorialList.TutorialType type) {
		if (type == TutorialList.TutorialType.FILTER) {
			mFilterTutorials = list;
		} else if (type == TutorialList.TutorialType.HOME) {
			Logger.logDebug(TAG, "setTutorialList HOME " + list.getList().size());
			mHomeList = list;
		} else if (type == TutorialList.TutorialType.PROFILE) {
			Logger.logDebug(TAG, "setTutorialList PROFILE " + list.getList().size());
			mProfileList = list;
		} else {
			Logger.logWarn(TAG, "setTutorialList list not set, type not found:" + type);
		}
	}

	/**
	 * Drops every remaining tutorial of the current type, not just the head, and saves the empty
	 * list so none of them come back after a restart. Tutorials already visible are not hidden
	 * here.
	 */
	public void skipCurrentTutorial() {
		if (mRootView == null) {
			Logger.logWarn(TAG, "skipCurrentTutorial mRootView null");
			return;
		}
		if (mTutType == null) {
			Logger.logWarn(TAG, "skipCurrentTutorial mTutType null");
			return;
		}
		// clear the list for the currently displayed type
		TutorialList tutList = getTutorialList(mTutType);
		List<TutorialInfo> list = tutList.getList();
		// Clears the list held in the field, so getTutorialForEvent sees an empty queue at once,
		// before the file is written.
		list.clear();
		// save to file
		tutList.saveInstanceToFile(CircleHomeApplication.context,
				mTutType.getFilename(), true);
	}
}
