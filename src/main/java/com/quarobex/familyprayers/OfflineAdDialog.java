/*
 * Shows a full-screen offline notice with one OK button. Closing it by the button, or by any path
 * that calls finish, restarts the offline-ad cooldown in the shared ShowAds instance.
 */
package com.quarobex.familyprayers;

import android.app.Activity;
import android.os.Bundle;
import android.view.Display;
import android.view.View;

public class OfflineAdDialog extends Activity implements View.OnClickListener {
	ShowAds showAds;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_ad_dialog);
		findViewById(R.id.btnOk).setOnClickListener(this);
		showAds = ShowAds.getInstance();
		try {
		       Display display = getWindow().getWindowManager().getDefaultDisplay(); 
		       int width = display.getWidth();
		       // On displays between 100 and 300 pixels wide the logo is narrowed to 50. Any
		       // failure while measuring is ignored, so the dialog still opens.
		       if(width > 100 && width < 300) {
		    	   findViewById(R.id.offline_logo).getLayoutParams().width = 50;
		       }
		} catch(Exception e) {
			// Do nothing
		}
	}

	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.btnOk:
				finish();
				break;
		}		
	}
	
	@Override
	public void finish() {
		super.finish();
		showAds.resetOfflineAdTimer();
	}
}
