/*
 * Shows a static FAQ screen on a white background with the action bar hidden; close returns home
 * when opened with the router's flag and otherwise finishes.
 */
package com.vellevia.android.authentication;

import android.os.Bundle;
import android.view.View;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.routing.ActivitiesRouter;

public class ActWelcomeFaq extends BetterActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_5_welcome_faq);
        getWindow().getDecorView().setBackgroundResource(R.color.white);
        if (getActionBar() != null)
        {
            getActionBar().hide();
        }
    }
    
    public void close(View v)
    {
        // Only the presence of the key matters; its value is never read.
        if (extras().containsKey("from_activities_router"))
        {
            ActivitiesRouter.gotoHome(this);
        }
        else
        {
            finish();
        }
    }

}
