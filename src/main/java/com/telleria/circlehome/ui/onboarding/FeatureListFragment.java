/*
 * Shows one plan page of the onboarding feature comparison. The position argument picks the basic
 * page (0) or the premium page (any other value), and that choice decides both the price texts and
 * the feature rows. The basic page records the user as basic, stores a sign-up date and routes to
 * the next onboarding card. The premium page reads SKU prices from the billing helper and sends
 * button taps to the host OBFeatureListActivity to start a trial. Features appear in a
 * RecyclerView built in code and added to the layout's list container, backed by the nested
 * adapter, view holder and item types.
 */
package com.telleria.circlehome.ui.onboarding;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.R;
import com.telleria.circlehome.billing.PriceType;
import com.telleria.circlehome.model.CacheDatabase;
import com.telleria.circlehome.ui.router.OBFeatureListActivity;
import com.telleria.circlehome.utils.Validation;
import premium.billing.PremiumBilling;
import app.support.CrashReporter;

import static app.support.Logger.logDebug;
import static app.support.Logger.logWarn;

import java.util.ArrayList;
import java.util.Date;

public class FeatureListFragment extends Fragment {
	
	private final static String TAG = FeatureListFragment.class.getCanonicalName();
	
	/**
	 * Ordinal of a Constants.OBCardRouter value read from the arguments. The basic button routes
	 * only when it equals SETUPCOMPLETE or CONFIRMSUBCHOICE.
	 */
	private int nextCardIndex;
	private ViewGroup pagerRoot;
	private ViewGroup listContainer;
	private TextView premiumText;
	private View premiumIcon;
	private TextView priceText;
	
	private RecyclerView recyclerView;
	private FeatureAdapter featureAdapter;

	/**
	 * Must run after featureAdapter is created. Any non-zero position gets eight premium rows plus
	 * two blank ones, so the count is 10; position 0 gets three basic rows.
	 */
	private void initAdapter(int position) {
		if (position != 0) {
			// premium features
			featureAdapter.addItem(R.drawable.ic_feature_insights, R.string.feature_insights, R.string.feature_insights_desc);
			featureAdapter.addItem(R.drawable.ic_feature_filter, R.string.feature_filter, R.string.feature_filter_desc);
			featureAdapter.addItem(R.drawable.ic_feature_timelimits, R.string.feature_timelimits, R.string.feature_timelimits_desc);
			featureAdapter.addItem(R.drawable.ic_feature_bedtime, R.string.feature_bedtime, R.string.feature_bedtime_desc);
			featureAdapter.addItem(R.drawable.ic_feature_pause, R.string.feature_pause, R.string.feature_pause_desc);
			featureAdapter.addItem(R.drawable.ic_feature_offtimes, R.string.feature_offtimes, R.string.feature_offtimes_desc);
			featureAdapter.addItem(R.drawable.ic_feature_rewards, R.string.feature_rewards, R.string.feature_rewards_desc);
			featureAdapter.addItem(R.drawable.ic_feature_history, R.string.feature_history, R.string.feature_history_desc);
			// padding for scrolling above buttons:
			featureAdapter.addItem(R.drawable.transparent, R.string.empty, R.string.empty);
			featureAdapter.addItem(R.drawable.transparent, R.string.empty, R.string.empty);
		}
		else {
			// basic features
			featureAdapter.addItem(R.drawable.ic_feature_filter, R.string.feature_filter, R.string.feature_filter_desc);
			featureAdapter.addItem(R.drawable.ic_feature_pause, R.string.feature_pause, R.string.feature_pause_desc);
			featureAdapter.addItem(R.drawable.ic_feature_history, R.string.feature_history, R.string.feature_history_desc);
		}
		logDebug(TAG, "initAdapter " +
				"count=" + featureAdapter.getItemCount());
	}
	
	private void onMonthlyClicked(View v) {
		// The monthly plan always uses this fixed SKU and never takes the offer path.
		startPurchaseFlow("com.meetcircle.circlehome.premium.monthly.netgear_0x0", false);
	}
	
	private void onAnnualOfferClicked(String sku, View v) {
		startPurchaseFlow(sku, true);	
	}
	
	private void onAnnualClicked(String sku, View v) {
		startPurchaseFlow(sku, false);
	}
	
	/**
	 * The cast requires the host to be OBFeatureListActivity; any other host throws
	 * ClassCastException here.
	 */
	private void startPurchaseFlow(String sku, boolean isOffer) {
		OBFeatureListActivity a = (OBFeatureListActivity) getActivity();
		// Null when the fragment is not attached. In that case the tap is dropped with only a
		// warning.
		if (a == null) {
			logWarn(TAG, "startPremiumPurchaseFlow null activity");
			return;
		}
		a.showPremiumTrial(sku, isOffer);
	}
	
	/**
	 * Called only on the premium page, after pagerRoot is inflated. Each displayed price falls
	 * back to a string resource when the billing lookup is blank. For example, a blank result for
	 * the monthly SKU shows circle_features_price_monthly unformatted.
	 */
	private void bindPrices() {
		Context c = getContext();
		boolean bHasSpecialOffer = CrashReporter.isSpecialOfferEligible(c);
		String sAnnualKey = bHasSpecialOffer ? "com.meetcircle.circlehome.premium.annual.specialoffer.netgear_0x0" : "com.meetcircle.circlehome.premium.annual.netgear_0x0";
		boolean hasRegPrice = PremiumBilling.hasIntroPrice(c, sAnnualKey);
		// The offer layout appears only when the user is eligible and the billing helper reports
		// an intro price for the special-offer SKU. An eligible user without one still gets the
		// special SKU, but with the plain annual layout.
		boolean hasIntroOffer = bHasSpecialOffer && hasRegPrice;
		// monthly
		View viewContinueMonthly = pagerRoot.findViewById(R.id.btnContinueMonthly);
		TextView monthly = pagerRoot.findViewById(R.id.txtPriceMonthly);
		String sMonthlyDefault = getString(R.string.circle_features_price_monthly);
		String sMonthlyRegPrice = PremiumBilling.getLocalizedDefaultOrIntroPrice(getContext(),
				"com.meetcircle.circlehome.premium.monthly.netgear_0x0");
		String sMonthlyPriceFormat = getString(R.string.circle_features_price_monthly_fmt);
		// The format string receives the localized price as its single argument.
		String sMonthly = Validation.isNotBlank(sMonthlyRegPrice) ? String.format(sMonthlyPriceFormat, sMonthlyRegPrice) : sMonthlyDefault;
		monthly.setText(sMonthly);
		viewContinueMonthly.setOnClickListener((v) -> onMonthlyClicked(v));

		// annual / annual special
		View viewContinueAnnual = pagerRoot.findViewById(R.id.btnContinueAnnual);
		TextView annual = (TextView) pagerRoot.findViewById(R.id.txtPriceAnnual);
		String sAnnualDefault = getString(R.string.circle_features_price_annual);
		String sAnnualPriceFormat = getString(R.string.circle_features_price_annual_fmt);
		String sAnnualRegPrice = PremiumBilling.getLocalizedDefaultOrIntroPrice(
				getContext(), sAnnualKey);
		String sAnnual = Validation.isNotBlank(sAnnualRegPrice) ? String.format(sAnnualPriceFormat, sAnnualRegPrice) : sAnnualDefault;
		// In the offer layout, the free-trial label is hidden and the two offer labels are
		// relabelled. The formatted annual price goes into the extra offer field, and the short
		// price goes into the regular annual field with strikethrough.
		if (hasIntroOffer) {
			TextView freetrial = pagerRoot.findViewById(R.id.txtFreeTrial);
			freetrial.setVisibility(View.GONE);
			TextView monthlytext = (TextView)pagerRoot.findViewById(R.id.txtMonthlyOffer);
			monthlytext.setText(R.string.freetrial);
			TextView annualtext = (TextView)pagerRoot.findViewById(R.id.txtAnnualOffer);
			annualtext.setText(R.string.limitedoffer);
			String sAnnualDiscountedPrice = PremiumBilling.getLocalizedPrice(c,
					sAnnualKey, PriceType.PRICE_SHORT);
			TextView txtAnnualDiscountedPrice = pagerRoot.findViewById(R.id.txtPriceAnnualOffer);
			txtAnnualDiscountedPrice.setVisibility(View.VISIBLE);
			txtAnnualDiscountedPrice.setText(sAnnual);
			annual.setText(sAnnualDiscountedPrice);
			annual.setPaintFlags(annual.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
			// The lambda captures sAnnualKey, so a tap buys whichever annual SKU was chosen when
			// the prices were bound.
			viewContinueAnnual.setOnClickListener((v) -> onAnnualOfferClicked(sAnnualKey, v));
		}
		else {
			annual.setText(sAnnual);
			viewContinueAnnual.setOnClickListener((v) -> onAnnualClicked(sAnnualKey, v));
		}
		logDebug(TAG, "onCreateView: annual sku: " + sAnnualKey);
		// hide the basic button
		pagerRoot.findViewById(R.id.btnContinueBasic).setVisibility(View.GONE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// root view
		pagerRoot = (ViewGroup) inflater.inflate(R.layout.frag_featurelist, container, false);
		listContainer = (ViewGroup)pagerRoot.findViewById(R.id.listContainer);
		premiumText = (TextView)pagerRoot.findViewById(R.id.txtPremium);
		premiumIcon = pagerRoot.findViewById(R.id.imgIcPremium);
		priceText = (TextView)pagerRoot.findViewById(R.id.txtPrice);
		
		// getInt returns 0 for a missing key, so an argument bundle without the position shows the
		// basic page.
		Bundle args = getArguments();
		nextCardIndex = args.getInt("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD");
		int position = args.getInt("bundleKeyPosition");

		if (position == 0) {
			priceText.setText(R.string.basicprice);
			// basic user - set free button & action
			Button sk = (Button) pagerRoot.findViewById(R.id.btnContinueBasic);
			sk.setText(R.string.trybasic);
        	sk.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View v) {
        			// uxType and the sign-up date are stored before routing, so they are saved
        			// even when nextCardIndex matches neither handled card.
        			logDebug(TAG, "mTxtCancel onClick basic");
        			// mark the user as Basic
        			CacheDatabase.storeValue(getContext(), "uxType", "basic");
        			// set the sign-up date to today for new Basic users
        			String sDate = CrashReporter.formatDate(new Date());
        			logDebug(TAG, "mBtnContinue NG basic date: " + sDate);
        			CacheDatabase.storeValue(getContext(), "ngBasicSignUpDate", sDate); 
					final Context c = getContext();
					// Both routes restart OBPagerActivity with FLAG_ACTIVITY_CLEAR_TOP, which
					// removes activities above an existing instance in the task, and pass the
					// target card ordinal as the extra.
					if (nextCardIndex == Constants.OBCardRouter.SETUPCOMPLETE.ordinal()) {
		        		final Intent it = new Intent();
						it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 		        it.setClass(c, OBPagerActivity.class);
		 		        it.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", Constants.OBCardRouter.SETUPCOMPLETE.ordinal());
		 		        startActivity(it);
					}
					else if (nextCardIndex == Constants.OBCardRouter.CONFIRMSUBCHOICE.ordinal()) {
		        		final Intent it = new Intent();
						it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 		        it.setClass(c, OBPagerActivity.class);
		 		        it.putExtra("com.telleria.circlehome.EXTRA_NEXTOBPAGERCARD", Constants.OBCardRouter.CONFIRMSUBCHOICE.ordinal());
		 		        startActivity(it);
					}
					else {
						// Any other index leaves the user on this page after the basic values have
						// been stored.
						logWarn(TAG, "Unhandled next ob card" + nextCardIndex);
					}
        	     }
        	});
        	// hide premium buttons
			View premiumButtons = pagerRoot.findViewById(R.id.container_premiumbuttons);
			// The basic page offers no purchase, so the premium button group and the free-trial
			// label are hidden.
			premiumButtons.setVisibility(View.GONE);
			TextView freetrial = pagerRoot.findViewById(R.id.txtFreeTrial);
			freetrial.setVisibility(View.GONE);
	    	premiumText.setText(R.string.basic_caps);
	    	premiumIcon.setVisibility(View.GONE);
		}	
		else {
			// A null formatted price falls back to the resource. bindPrices then fills in the
			// per-plan buttons and prices.
			String premiumPrice = PremiumBilling.getFormattedPremiumPrice(getContext());
			if (premiumPrice == null) premiumPrice = getString(R.string.circle_features_price);
	    	priceText.setText(premiumPrice);
	    	premiumText.setText(R.string.premium_caps);
	    	premiumIcon.setVisibility(View.VISIBLE);
	    	bindPrices();
		}

		// recycler view
		recyclerView = new RecyclerView(getContext());
		featureAdapter = new FeatureAdapter();
		// Rows are added before setAdapter, so the list already holds them all at its first
		// layout.
		initAdapter(position);
		recyclerView.setAdapter(featureAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		// The list fills the container in both directions.
		listContainer.addView(recyclerView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Asks for a new layout and redraw of both the container and the list after the list is
		// added.
		listContainer.requestLayout();
		listContainer.invalidate();
		recyclerView.requestLayout();
		recyclerView.invalidate();

		return pagerRoot;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	// View Holder class
	class FeatureViewHolder extends RecyclerView.ViewHolder {
		ImageView icon;
		TextView title, message;
		/**
		 * Looks up the three child views once per inflated row, so binding does not search the row
		 * again.
		 */
		public FeatureViewHolder(View itemView) {
			super(itemView);
			icon = (ImageView) itemView.findViewById(R.id.imgIcon);
			title = (TextView) itemView.findViewById(R.id.txtTitle);
			message = (TextView) itemView.findViewById(R.id.txtMsg);
		}
	}

	// Adapter class
	class FeatureAdapter extends RecyclerView.Adapter<FeatureViewHolder> {
		/**
		 * The order of addItem calls is the display order.
		 */
		private ArrayList<FeatureItem> items = new ArrayList<FeatureItem>();

		public void addItem(int iconRes, int titleRes, int msgRes) {
			items.add(new FeatureItem(iconRes, titleRes, msgRes));
			// Reports the insert at the new last index; for example, the first item is reported at
			// index 0.
			notifyItemInserted(items.size()-1);
		}

		@Override
		public void onBindViewHolder(@NonNull FeatureViewHolder holder, int position) {
			logDebug(TAG, "onBindViewHolder " + position);
			FeatureItem item = items.get(position);
			holder.icon.setImageResource(item.iconRes);
			holder.title.setText(item.titleRes);
			holder.message.setText(item.descRes);
		}

		@NonNull
		@Override
		public FeatureViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			logDebug(TAG, "onCreateViewHolder " + viewType);
			LayoutInflater inflater = (LayoutInflater) parent.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with the parent for its layout parameters but not attached, since
			// RecyclerView attaches rows itself. The layout parameters are then replaced with full
			// width and content height.
			View itemView = inflater.inflate(R.layout.item_feature, parent, false);
			// overall layout change to match parent width
			itemView.setLayoutParams(new RecyclerView.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			return new FeatureViewHolder(itemView);
		}

		@Override
		public int getItemCount() {
			int count = items.size();
			logDebug(TAG, "getItemCount " + count);
			return count;
		}
	}

	// data item
	static class FeatureItem {
		/**
		 * Drawable and string resource ids for the row's icon, title and description.
		 */
		public int iconRes, titleRes, descRes;
		FeatureItem(int iconRes, int titleRes, int descRes) {
			this.iconRes = iconRes;
			this.titleRes = titleRes;
			this.descRes = descRes;
		}
	}

}
