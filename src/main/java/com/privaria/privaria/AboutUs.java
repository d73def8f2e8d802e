/*
 * Shows a fixed about screen whose text views get typefaces loaded from bundled font assets, under
 * a custom action bar with its own title and back area. Two tappable rows each open WebPageClass.
 * Each passes a page address under the "url" extra and a heading under the "title" extra, so that
 * activity renders the legal pages. This activity is the click listener for both rows and also
 * holds the addresses they pass.
 */
package com.privaria.privaria;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AboutUs extends ActionBarActivity  implements View.OnClickListener{
    Typeface avBlack,avMedium,avLight;
    TextView tvAbout,tvAccountMembershipTitle,tvAccountMembershipContent,tvInformation,tvLegal,tvTerms,tvPolicy;
    RelativeLayout terms,privacy;
    /**
     * Address sent to WebPageClass when the terms row is tapped; the privacy row sends the next
     * field the same way.
     */
    String termUrl="http://www.legal-pages.example/termsofservice";
    String privacyUrl="http://www.legal-pages.example/privacypolicy";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.about_us);
        avBlack=Typeface.createFromAsset(getAssets(), "Avenir LT 95 Black.ttf");
        avMedium=Typeface.createFromAsset(getAssets(), "Avenir LT 65 Medium.ttf");
        avLight=Typeface.createFromAsset(getAssets(), "Avenir LT 35 Light.ttf");
        tvAbout=(TextView)findViewById(R.id.tvAbout);
        tvAccountMembershipTitle=(TextView)findViewById(R.id.tvAccountMembershipTitle);
        tvAccountMembershipContent=(TextView)findViewById(R.id.tvAccountMembershipContent);
        tvInformation=(TextView)findViewById(R.id.tvInformation);
        tvLegal=(TextView)findViewById(R.id.tvLegal);
        tvPolicy=(TextView)findViewById(R.id.tvPolicy);
        tvTerms=(TextView)findViewById(R.id.tvTerms);
        ActionBar action = getSupportActionBar();
        action.setCustomView(R.layout.actionbar_title);
        // Setting display options to only the custom-view flag clears the standard title and home
        // flags, so the custom layout supplies the title text and the back area itself.
        action.setDisplayOptions(action.DISPLAY_SHOW_CUSTOM);
        action.setDisplayHomeAsUpEnabled(false);
        TextView title = (TextView) action.getCustomView().findViewById(R.id.tvActiobarTitle);
        title.setText("About Us");
        title.setTypeface(avMedium);
        RelativeLayout rlActionBack=(RelativeLayout)action.getCustomView().findViewById(R.id.rlActionBack);
        action.setDisplayUseLogoEnabled(false);
        // Tapping the custom back area finishes the activity and returns to whatever started it.
        rlActionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        terms=(RelativeLayout)findViewById(R.id.rlAbout2);
        privacy=(RelativeLayout)findViewById(R.id.rlAbout3);
        // Both rows share this activity's onClick, which tells them apart by view id.
        privacy.setOnClickListener(this);
        terms.setOnClickListener(this);
        tvAbout.setTypeface(avLight);
        tvAccountMembershipContent.setTypeface(avLight);
        tvAccountMembershipTitle.setTypeface(avMedium);
        tvTerms.setTypeface(avMedium);
        tvPolicy.setTypeface(avMedium);
        tvInformation.setTypeface(avLight);
        tvLegal.setTypeface(avLight);

    }


    /**
     * Handles only the platform home item by finishing; every item, home included, still goes on
     * to the superclass handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
  }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        // Each case builds an explicit intent with the same two extra keys. A new row needs its
        // own case here and a matching listener registration in onCreate.
        switch (v.getId()){
            case R.id.rlAbout2:
                Intent it=new Intent(this,WebPageClass.class);
                it.putExtra("url",termUrl);
                it.putExtra("title","Terms of Service");
                startActivity(it);
                break;
            case R.id.rlAbout3:
                Intent ito=new Intent(this,WebPageClass.class);
                ito.putExtra("url",privacyUrl);
                ito.putExtra("title","Privacy Policy");
                startActivity(ito);
                break;
        }
     }
}
