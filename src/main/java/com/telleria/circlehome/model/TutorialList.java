/*
 * Serializable list of tutorials tagged with a version, plus the tutorial types, each of which
 * names its own file. getList returns the live list, so callers add and remove entries on it
 * directly.
 */
package com.telleria.circlehome.model;

import app.support.Logger;

import com.telleria.circlehome.ui.CircleHomeApplication;
import com.telleria.circlehome.ui.CircleUiUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class TutorialList extends AbsSerializable {

    private static final String TAG = TutorialList.class.getCanonicalName();
    private static final long serialVersionUID = TutorialList.class.getCanonicalName().hashCode();
    public static final transient String FILE_EXT = ".tlbin";

    private int mId;
    private double mVersion;
    LinkedList<TutorialInfo> mList = new LinkedList<TutorialInfo>();

    /**
     * Private, so every public construction supplies a version.
     */
    private TutorialList() {
        super();
    }

    public TutorialList(double version) {
        this();
        mVersion = version;
    }

    public List<TutorialInfo> getList() {
        return mList;
    }

    public double getVersion() {
        return mVersion;
    }

    public enum TutorialType {
        HOME, FILTER, PROFILE;

        public String getFilename() {
            // Locale.ENGLISH keeps the upper-casing independent of the device locale; for PROFILE
            // and a UX type value v, the name is PROFILE_V.tlbin.
            String uxType = CircleUiUtils.getUxType(CircleHomeApplication.context).toUpperCase(
                    Locale.ENGLISH);
            String filename = name() + "_" + uxType + FILE_EXT;
            Logger.logDebug(TAG, "getFilename " + filename);
            return filename;
        }
    }

}
