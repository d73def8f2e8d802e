/*
 * Shows one web page under a custom action bar. onCreate reads the "title" and "url" intent extras
 * and sets the title text in a font loaded from the app's assets. Tapping the bar's back area
 * closes the screen. The page loads in a WebView whose client keeps followed links inside it.
 */
package com.privaria.privaria;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** Shows the page of the "url" extra under the custom bar titled with the "title" extra. */
public class WebPageClass extends ActionBarActivity {
	/**
	 * Package-visible, so code in the same package can reach the view directly, as AccountTest
	 * does to read the last loaded address.
	 */
	WebView wvPage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);
		// The font is read from the asset file on each create; the name must match the asset
		// exactly or createFromAsset throws.
		Typeface avMedium = Typeface.createFromAsset(getAssets(), "Avenir LT 65 Medium.ttf");
		ActionBar action = getSupportActionBar();
		action.setCustomView(R.layout.actionbar_title);
		action.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		action.setDisplayHomeAsUpEnabled(false);
		action.setDisplayUseLogoEnabled(false);
		// The lookup only works after setCustomView above has inflated actionbar_title into the
		// bar.
		TextView title = (TextView) action.getCustomView().findViewById(R.id.tvActiobarTitle);
		title.setText(getIntent().getStringExtra("title"));
		title.setTypeface(avMedium);
		RelativeLayout rlActionBack = (RelativeLayout) action.getCustomView().findViewById(R.id.rlActionBack);
		rlActionBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing pops this screen and reveals whichever one started it.
				finish();
			}
		});
		wvPage = (WebView) findViewById(R.id.wvPage);
		// links open inside this screen instead of a browser
		wvPage.setWebViewClient(new WebViewClient());
		wvPage.loadUrl(getIntent().getStringExtra("url"));
	}
}
