/*
 * Acts as a pass-through entry point. It sets a layout, forwards to RTPIActivity when the launch
 * intent carries SEARCH_TYPE 11, and then finishes itself in every case. The forwarding happens
 * only on a fresh start, not when restoring saved state. The forwarded intent brings an existing
 * RTPIActivity to the front instead of stacking a new one.
 */
package com.zalvira.wearei3.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;

import com.zalvira.wearei3.R;

public class ZalviRaActivity extends AppCompatActivity{

	public static final String LOG_TAG = "ZalviRaController";

	private static Intent getIntent(Context packageContext,
			Class<?> cls) {
	
		Intent i = new Intent(packageContext, cls);
        i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		return i;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// hide the default window title
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.zalvira_main_view);

		if(savedInstanceState == null) {
			Bundle extras = getIntent().getExtras();
			
			int searchType = -1;
			if(extras != null) {
				searchType = extras.getInt("SEARCH_TYPE");
			}

			// only opens the RTPI screen when launched with search type 11
			if(searchType == 11) {
				Log.v(LOG_TAG,"onCreate searchType == 11");
				
				Intent intent = getIntent(getApplicationContext(), RTPIActivity.class);
				intent.putExtra("SEARCH_TYPE", 11);
	            startActivity(intent);
			}	
		}

		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
	
}
