package com.telleria.circlehome.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Base fragment for a section of the app.
 */
public abstract class SectionFragment extends Fragment {

    private static final String TAG = SectionFragment.class.getCanonicalName();

    /**
     * Creates the fragment for the given section and stores the section number in its arguments.
     */
    public static SectionFragment newForSection(int sectionNumber) {
        SectionFragment f;
        switch (sectionNumber) {
            case 3:
                f = new DevicesFragment();
                break;
            case 4:
                f = new ManageCircleFragment();
                break;
            default:
                f = new HomeFragment();
                break;

        }
        Bundle b = new Bundle();
        b.putInt("section_number", sectionNumber);
        f.setArguments(b);

        return f;
    }

}
