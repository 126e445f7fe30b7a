package com.vellevia.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.my_account.MyAccountActivity;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.models.Conversation;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The launcher. A signed-out user is sent to the welcome screen; a signed-in one sees home, its
 * conversation tab: the user's conversations, each opening on a tap. Started with the extras
 * "tab" and "args" (JSON), it opens the conversation whose "threadId" the arguments name.
 */
public class MainActivity extends BetterActivity {

    public static final String TAB_CONVERSATION = "conversation";
    public static final String EXTRA_TAB = "tab";
    public static final String EXTRA_ARGS = "args";

    private ArrayAdapter<Conversation> conversations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!VelleviaSharedPreferences.isSignedIn(this)) {
            ActivitiesRouter.gotoWelcome(this, null, null);
            return;
        }
        setContentView(R.layout.activity_main);
        conversations = new ArrayAdapter<Conversation>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Conversation conversation = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1)).setText(conversation.getOtherUser().getFullName());
                ((TextView) row.findViewById(android.R.id.text2)).setText(conversation.getLastText());
                return row;
            }
        };
        ListView list = (ListView) findViewById(R.id.conversations);
        list.setAdapter(conversations);
        list.setEmptyView(findViewById(R.id.conversations_empty));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActivitiesRouter.currentConversation = conversations.getItem(position);
                ActivitiesRouter.gotoSingleConversation(MainActivity.this, conversations.getItem(position).getId(), null);
            }
        });
        route(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        route(intent);
    }

    /** Opens what the extras ask for. */
    private void route(Intent intent) {
        String args = intent.getStringExtra(EXTRA_ARGS);
        if (TAB_CONVERSATION.equals(intent.getStringExtra(EXTRA_TAB)) && args != null) {
            try {
                ActivitiesRouter.gotoSingleConversation(this, new JSONObject(args).getString("threadId"), null);
            } catch (JSONException e) {
                // No conversation named: home is shown.
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (conversations != null) {
            new AsyncWaitingNetworkTask<Void, Void, ArrayList<Conversation>, BetterActivity>() {
                @Override
                protected BetterActivity getActivity() {
                    return MainActivity.this;
                }

                @Override
                protected boolean isBackground() {
                    return true;
                }

                @Override
                protected ArrayList<Conversation> _doInBackground(Void... params) throws IOException, BusinessException {
                    return DataHandler.getConversations(getUid(), getAccessToken());
                }

                @Override
                protected void _onPostExecute(ArrayList<Conversation> result) {
                    super._onPostExecute(result);
                    if (!hasError()) {
                        conversations.clear();
                        conversations.addAll(result);
                    }
                }
            }.executeIt();
        }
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
