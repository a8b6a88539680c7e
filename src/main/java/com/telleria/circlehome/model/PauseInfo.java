/*
 * Holds one pause timer as an id, type, start and duration, with an optional pid and uid, and
 * works out from the system clock how many seconds remain and whether the timer is still running.
 * isActive and toString both go through getTimeRemainingSecs, so each of them reads the clock and
 * writes a debug log line.
 */
package com.telleria.circlehome.model;

import app.support.Logger;

import java.io.Serializable;

public class PauseInfo implements Serializable {
    
    private static final long serialVersionUID = ConnectionInfo.class.getCanonicalName().hashCode();
    private static final String TAG = ConnectionInfo.class.getCanonicalName();
    
    private int mDuration;
    private long mStart;
    private String mId;
    private String mType;
    private String mPid;
    private String mUid;
    
    public PauseInfo(String id, String type, long start, int duration) {
        this.mId = id;
        this.mType = type;
        this.mStart = start;
        this.mDuration = duration;
    }
    
    public PauseInfo(String id, String type, long start, int duration, String pid, String uid) {
        this.mId = id;
        this.mType = type;
        this.mStart = start;
        this.mDuration = duration;
        this.mPid = pid;
        this.mUid = uid;
    }
    
    public int getDuration() {
        return mDuration;
    }

    public long getStart() {
        return mStart;
    }
    
    /**
     * Start and duration must be in seconds, with start on the same epoch as
     * System.currentTimeMillis. For start 1000, duration 600 and a clock of 1300 s, the result is
     * 300, and it turns negative once the end has passed.
     */
    public long getTimeRemainingSecs() {
        long now = System.currentTimeMillis()/1000;
        long timeRemaining = getStart()+getDuration()-now;
        Logger.logDebug(TAG, "pauseInfo timeRemainingSecs: " + timeRemaining);
        return timeRemaining;
    }
    
    public String getTimerId() {
        return mId;
    }
    
    public String getTimerPid() {
        return mPid;
    }
    
    public String getTimerType() {
        return mType;
    }
    
    public String getTimerUid() {
        return mUid;
    }
    
    public boolean isActive() {
        // Active if we're not past the end of the timer specified by start/duration
        return getTimeRemainingSecs()>0;
    }
    
    public void setDuration(int duration) {
        this.mDuration = duration;
    }
    
    public void setStart(int start) {
        this.mStart = start;
    }
    
    public void setTimerId(String timerId) {
        this.mId = timerId;
    }
    
    public void setTimerPid(String pid) {
        this.mPid = pid;
    }

    public void setTimerType(String type) {
        this.mType = type;
    }
    
    public void setTimerUid(String uid) {
        this.mUid = uid;
    }
    
    @Override
    public String toString() {
        StringBuilder pauseString = new StringBuilder();
        pauseString.append("Id: ").append(getTimerId()+" ");
        pauseString.append("Type: ").append(getTimerType()+" ");
        pauseString.append("Start: ").append(getStart()+" ");
        pauseString.append("Duration: ").append(getDuration()+" ");
        
        // Pid and uid are set only by the six-argument constructor or the setters, so they are
        // left out of the text while null.
        if(getTimerPid() != null) pauseString.append("Pid: ").append(getTimerPid()+" ");
        if(getTimerUid() != null) pauseString.append("Uid: ").append(getTimerUid()+" ");
        
        // The active flag is computed at call time, so two calls can print different values for
        // the same object.
        pauseString.append("Active: ").append(isActive());
        
        return pauseString.toString();
    }
    
}
