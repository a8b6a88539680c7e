/*
 * Card that explains unmanaged devices. Its continue button opens UnmanagedDevicesActivity, and
 * back moves the pager one page to the left. On attach it reports its index from the router or
 * physical card enum, depending on isRouterUser.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.support.Logger;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.ui.UnmanagedDevicesActivity;

public class UnmanagedDevicesOBCardFragment extends AbsOnboardingFragment {
    private static final String TAG = UnmanagedDevicesOBCardFragment.class.getCanonicalName();

    @Override
    protected void populateContent() {
        mainImage.setImageResource(R.drawable.ob_unmanaged);
        continueButton.setText(R.string.letsgo_caps);
        titleText.setText(R.string.unmanageddevices);
        messageText.setText(R.string.unmanageddevicesinstructions);
        helpText.setEnabled(false);
        helpText.setClickable(false);
        // INVISIBLE rather than GONE keeps the hidden texts' space, so the layout does not shift.
        helpText.setVisibility(View.INVISIBLE);
        cancelText.setEnabled(false);
        cancelText.setClickable(false);
        cancelText.setVisibility(View.INVISIBLE);
        continueButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getOBPagerActivity(), UnmanagedDevicesActivity.class);
                startActivity(intent);
            }
        });

    }

    @Override
    public boolean handleBackPress() {
        int position = viewPager.getCurrentItem();
        // Back always moves one page left and reports the press as handled. On the first page this
        // asks for index -1.
        viewPager.setCurrentItem(position-1);

        return true;
    }

    @Override
    public void onAttach(Context context) {
        Logger.logDebug(TAG, "onAttach");
        super.onAttach(context);
        int cardIndex;
        // isRouterUser is valid here only because super.onAttach has already run.
        if(isRouterUser) {
            cardIndex = Constants.OBCardRouter.UNMANAGEDINSTRUCTIONS.ordinal();
        } else {
            cardIndex = Constants.OBCardPhysical.UNMANAGEDINSTRUCTIONS.ordinal();
        }
        pagerListener.onCardAttached(this, cardIndex);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Defers entirely to the inherited view creation.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        return view;
    }
}
