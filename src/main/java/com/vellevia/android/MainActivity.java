package com.vellevia.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.my_account.MyAccountActivity;

/**
 * The launcher. A signed-out user is sent to the welcome screen; a signed-in one sees home.
 */
public class MainActivity extends BetterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!VelleviaSharedPreferences.isSignedIn(this)) {
            ActivitiesRouter.gotoWelcome(this, null, null);
            return;
        }
        setContentView(R.layout.activity_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_my_account) {
            startActivity(new Intent(this, MyAccountActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.action_faq) {
            ActivitiesRouter.gotoFaq(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
