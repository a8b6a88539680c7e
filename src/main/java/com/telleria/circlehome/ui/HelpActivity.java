/*
 * Shows a help page whose header, body and optional link URL come from intent extras. initContent
 * gives the toolbar the help background and a grey close icon that acts as back, onCreate fills
 * the text and wires up the link, and onResume sets a black status bar.
 */
package com.telleria.circlehome.ui;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.telleria.circlehome.R;

public class HelpActivity extends ToolbarBaseActivity {

	private TextView helpLinkText;

	@Override
	protected void initContent() {
		setStyleWithText(R.color.white,
    			R.drawable.ripple_whiteontransparent,
    			R.string.help);
		int color = getResources().getColor(R.color.help_bg);
		toolbar.setBackgroundColor(color);
		Resources res = getResources();
		Drawable closeDrawable = res.getDrawable(R.drawable.ic_exit_white);
		backImage.setImageDrawable(closeDrawable);
		int grey = getResources().getColor(R.color.lightgray);
		// SRC_IN keeps the icon's shape and replaces its colour with light grey.
		backImage.setColorFilter(grey, PorterDuff.Mode.SRC_IN);
		backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		helpLinkText = (TextView) findViewById(R.id.txtLearnMore);
		final Resources res = getResources();
		helpLinkText.setBackground(res.getDrawable(R.drawable.ripple_whiteontransparent));
		Intent intent = getIntent();
		final String helpUrl = intent.getStringExtra("com.telleria.circlehome.EXTRA_HELPURL");
		// Without a URL extra the "learn more" link is hidden, so it is never tapped with nothing
		// to open.
		if (helpUrl == null) {
			helpLinkText.setVisibility(View.GONE);
		} else {
			helpLinkText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(helpUrl);
					// ACTION_VIEW on the parsed URI lets the system choose the app that opens the
					// link.
					Intent webIntent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(webIntent);
				}
			});
		}
		TextView headerText = (TextView) findViewById(R.id.txtHeader);
		TextView bodyText = (TextView) findViewById(R.id.txtBody);
		headerText.setText(intent.getStringExtra("com.telleria.circlehome.EXTRA_HELPHEADER"));
		bodyText.setText(intent.getStringExtra("com.telleria.circlehome.EXTRA_HELPBODY"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		CircleUiUtils.setStatusBarColor(this, getResources().getColor(R.color.black));
	}

	@Override
	protected int getContentLayoutId() {
		return R.layout.activity_help;
	}
}
