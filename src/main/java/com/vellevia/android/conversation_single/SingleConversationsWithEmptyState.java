/*
 * Screen for a conversation with no messages yet. onCreate reads the contact's network id and name
 * from intent extras; onStart then fills in the empty-state image and texts and a button that
 * opens the store. The menu action opens the friend profile when the local database marks the
 * network id as an app user, and otherwise shows a warning dialog. Leaving through back or home
 * removes that contact from SelectRecipientsActivity's recipients.
 */
package com.vellevia.android.conversation_single;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.android.core.ModelUtils;
import com.vellevia.android.custom_views.Dialogs;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.friend_profile.FriendProfileActivity;
import com.vellevia.android.select_recipients.SelectRecipientsActivity;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.utils.UiUtils;

public class SingleConversationsWithEmptyState extends BetterActivity implements View.OnClickListener {
	/**
	 * Both stay null when their extras are missing; later uses check them with isEmptyOrNull.
	 */
	private String contactInfoNetwordId;
	private String contactInfoName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.v4_13_single_conversation_vellevia_empty_state);
		if(getIntent() != null && getIntent().getExtras()!= null
				&& getIntent().getExtras().containsKey("contactInfo"))
		{
			contactInfoNetwordId = getIntent().getExtras().getString("contactInfo");
		}
		
		if(getIntent() != null && getIntent().getExtras()!= null
				&& getIntent().getExtras().containsKey("contactInfo_name"))
		{
			contactInfoName = getIntent().getExtras().getString("contactInfo_name");
			// The title is only replaced when a name extra was passed.
			setTitle(contactInfoName);
		}
	}
	
	@Override
	protected void onStart() {
		// Layout setup runs on every start, not just once, and relies on the fields onCreate read
		// from the intent.
		super.onStart();

		setuplayout();
		setupActionBar();
	}
	
	
	private void setupActionBar() {
		ActionBar actionbar = getActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.single_conversation, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item removes the recipient before finishing. For the profile item, break falls
		// through to super, whose result is returned.
		switch (item.getItemId()) {
			case android.R.id.home:
				removeContactInfoFromSelectRecipients();
				finish();
				return true;
			case R.id.action_single_converstion:
				// A missing id and an id that is not an app user both lead to the same warning
				// dialog.
				if(!ModelUtils.isEmptyOrNull(contactInfoNetwordId))
				{
					boolean isVellevia = DatabaseHandler.checkIfNetworkIdIsVelleviaUser(contactInfoNetwordId);
					if(isVellevia)
					{
						// go to the friend profile page
						Intent intent = new Intent(this, FriendProfileActivity.class);
						intent.putExtra("actionId", contactInfoNetwordId);
						startActivity(intent);
					}
					else
					{
						Dialogs.showWarningDialog(getActivity(), getString(R.string.v4_12_single_conversation_menu_dialog_title)
								, getString(R.string.v4_12_single_conversation_menu_dialog_desc), null);
					}
					
				}
				else
				{
					Dialogs.showWarningDialog(getActivity(), getString(R.string.v4_12_single_conversation_menu_dialog_title)
							, getString(R.string.v4_12_single_conversation_menu_dialog_desc), null);
				}
				
			
				break;
		}
		
		return super.onOptionsItemSelected(item);
	}


	@Override
	protected boolean _onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		// The back key is routed through onBackPressed so the recipient removal there also runs
		// for key events.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onBackPressed();
			handled = true;
		}
		else {
			handled = super._onKeyDown(keyCode, event);
		}

		return handled;
	}
	
	@Override
	public void onBackPressed() {
		// remove contactInfoId from selectRecipients
		super.onBackPressed();
		removeContactInfoFromSelectRecipients();
	}

	/**
	 * Does nothing when no network id was passed in.
	 */
	private void removeContactInfoFromSelectRecipients() {
		if(!ModelUtils.isEmptyOrNull(contactInfoNetwordId))
		{
			SelectRecipientsActivity.removeRecipient(contactInfoNetwordId);
		}
	}

	private void setuplayout()
	{
		setEmptyState();
		
		LinearLayout sendVelleviaButton = (LinearLayout)findViewById(R.id.sendVelleviaButton);
		
		TextView sendVellevia = (TextView)findViewById(R.id.sendVellevia);
		
		UiUtils.fixViewSize(sendVelleviaButton, 320, 90);
	
		UiUtils.fixPositionMargin(sendVelleviaButton, 60, 0, 0, 30);
	
		sendVelleviaButton.setOnClickListener(this);
		
		// toUpperCase without a locale uses the device's default locale.
		sendVellevia.setText(getString(R.string.v4_12_send_vellevia_button).toUpperCase());
		
		// This padding is passed as raw pixels, unlike the values scaled through UiUtils.
		sendVellevia.setCompoundDrawablePadding(10);
		
		UiUtils.fixFont(sendVellevia, TypeFaces.createDefaultLight(getActivity()), 30, R.color.white, getActivity());
	}
	
	private void setEmptyState()
	{
		ImageView imageEmpty = (ImageView)findViewById(R.id.empty_state_image);
		TextView textEmptyTitle = (TextView)findViewById(R.id.empty_state_title);
		TextView textEmptyBody = (TextView)findViewById(R.id.empty_state_body);
		
		imageEmpty.setImageResource(R.drawable.v4_12_face);
		// With no contact name, the title format gets an empty string as its argument.
		if (ModelUtils.isEmptyOrNull(contactInfoName)) {
			textEmptyTitle.setText(getString(R.string.v4_13_single_conversation_empty_stage_title, ""));
		}else
		{
			textEmptyTitle.setText(getString(R.string.v4_13_single_conversation_empty_stage_title, contactInfoName));
		}
		UiUtils.fixFont(textEmptyTitle, TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_999999,  getActivity());
		UiUtils.fixPositionMargin(textEmptyTitle, 60, 20, 20, 50);
		
		textEmptyBody.setText(getString(R.string.v4_13_single_conversation_empty_stage_body));
		UiUtils.fixFont(textEmptyBody, TypeFaces.createDefaultLight(getActivity()), 40, R.color.v3_333333,  getActivity());
		UiUtils.fixPositionMargin(textEmptyBody, 0, 20, 20, 0);
	}
	
	@Override
	protected void _onDestroy() {
		super._onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only the send button is handled; clicks from any other view are ignored.
		switch (v.getId()) {
		case R.id.sendVelleviaButton:
			ActivitiesRouter.gotoStore(getActivity());
			break;
		}		
	}

}
