/*
 * Shows the stored user's account fields, read from the local Database: first name, email, slot
 * count and membership tier, each in a custom typeface. onCreate builds a custom action bar whose
 * back area finishes the activity, then styles the title and content views. Next it opens the
 * database, reads the first row from getUser and fills the content views. Any failure in that
 * read, such as an empty cursor or a missing column, is caught and printed, and the content views
 * keep whatever text the layout gave them.
 */
package com.privaria.privaria;

import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class AccountDetails extends ActionBarActivity {
    Typeface avBlack,avMedium,avLight;
    TextView email,fName,membership,slot,tvAccountMembershipTitle,tvAccounFnameTitle,tvAccountSlotTitle,tvAccountEmailTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_layout);
        avBlack=Typeface.createFromAsset(getAssets(), "Avenir LT 95 Black.ttf");
        avMedium=Typeface.createFromAsset(getAssets(), "Avenir LT 65 Medium.ttf");
        avLight=Typeface.createFromAsset(getAssets(), "Avenir LT 35 Light.ttf");
        ActionBar action = getSupportActionBar();
        action.setCustomView(R.layout.actionbar_title);
        // Only the custom-view flag stays set, so the title and back control come from the
        // actionbar_title layout.
        action.setDisplayOptions(action.DISPLAY_SHOW_CUSTOM);
        action.setDisplayHomeAsUpEnabled(false);
        TextView title = (TextView) action.getCustomView().findViewById(R.id.tvActiobarTitle);
        title.setText("Account");
        title.setTypeface(avMedium);
        RelativeLayout rlActionBack=(RelativeLayout)action.getCustomView().findViewById(R.id.rlActionBack);
        action.setDisplayUseLogoEnabled(false);
        rlActionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fName=(TextView)findViewById(R.id.tvAccountFnameContent);
        email=(TextView)findViewById(R.id.tvAccountEmailContent);
        membership=(TextView)findViewById(R.id.tvAccountMembershipContent);
        slot=(TextView)findViewById(R.id.tvAccountSlotContent);
        tvAccountEmailTitle=(TextView)findViewById(R.id.tvAccountEmailTitle);
        tvAccounFnameTitle=(TextView)findViewById(R.id.tvAccounFnameTitle);
        tvAccountMembershipTitle=(TextView)findViewById(R.id.tvAccountMembershipTitle);
        tvAccountSlotTitle=(TextView)findViewById(R.id.tvAccountSlotTitle);
        slot.setTypeface(avLight);
        fName.setTypeface(avLight);
        email.setTypeface(avLight);
        membership.setTypeface(avLight);
        tvAccountEmailTitle.setTypeface(avMedium);
        tvAccounFnameTitle.setTypeface(avMedium);
        tvAccountMembershipTitle.setTypeface(avMedium);
        tvAccountSlotTitle.setTypeface(avMedium);
        // Runs after the views are looked up and styled, because it writes into them.
        try{
            Database db=new Database(this);
            db.open();
            Cursor c=db.getUser();
            // Only the first row is used. With no rows the cursor stays before the first position,
            // the getString calls throw, and the catch below absorbs the exception.
            c.moveToFirst();
            email.setText(c.getString(c.getColumnIndex("email")));
            fName.setText(c.getString(c.getColumnIndex("firstname")));
            slot.setText(c.getString(c.getColumnIndex("slots")));
            // isPre is compared as text. Only the exact string "1" gives Premium in green; any
            // other value, such as "0", gives Regular in the layout's default color. A null value
            // throws here and is caught below.
            if(c.getString(c.getColumnIndex("isPre")).contentEquals("1")){
                membership.setText("Premium");
                membership.setTextColor(Color.GREEN);
            }   else
            {
                membership.setText("Regular");
            }

            c.close();
            db.close();
        }catch (Exception c){
            c.printStackTrace();

        }
    }
    /**
     * Finishes on the platform home item, then passes every item on to the superclass handling.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
