/*
 * Web view screen where the back key steps back through page history and leaves the screen only
 * when no earlier page exists; page-finished events are ignored.
 */
package com.telleria.circlehome.ui;

import android.view.KeyEvent;
import android.webkit.WebView;

public class ConnectionWebViewActivity extends BaseWebViewActivity {
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		if(event.getAction() == KeyEvent.ACTION_DOWN){
	        switch(keyCode){
	            case KeyEvent.KEYCODE_BACK:
	            	if (webView.canGoBack()) {
	            		webView.goBack();
	                } else {
	                	onBackPressed();
	                }
	                return true;
	        }
	    }
		return super.onKeyDown(keyCode, event);  
	}

	@Override
	protected void onPageFinished(WebView view, String url) {
	}
}
