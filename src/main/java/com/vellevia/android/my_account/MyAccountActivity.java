/*
 * Shows and edits the signed-in user's profile: name, birth date, gender and photo, plus the
 * Facebook, phone and email connection rows, all read from VelleviaSharedPreferences. onCreate
 * sets the layout, onStart runs the one-time sizing in onPostCreate and wires the gender radios,
 * and onAttachedToWindow refreshes the connection rows and calls load to fill the fields. The save
 * button's tag is the shared unsaved-changes flag: onChanged sets it to HAS_CHANGES on each edit
 * path and onSaved resets it to "". save, back navigation and the background profile refresh all
 * read it. Network work runs in task subclasses whose fields block a second concurrent run until
 * the first completes.
 */
package com.vellevia.android.my_account;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.facebook.login.LoginManager;
import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.ConnectivityReceiver;
import com.vellevia.android.base.VelleviaApplication;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.base.tools.VelleviaSharedPreferences;
import com.vellevia.android.core.ModelUtils;
import com.vellevia.android.custom_views.ButtonWithProgressStatus;
import com.vellevia.android.custom_views.DatePickerFragment;
import com.vellevia.android.custom_views.Dialogs;
import com.vellevia.android.custom_views.LinedEditText;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.select_recipients.SelectRecipientsActivity;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.GetProfileTask;
import com.vellevia.android.tasks.LogoutTask;
import com.vellevia.android.tasks.UpdateProfileTask;
import com.vellevia.android.tasks.UserEmailRequestVerificationTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.GetProfile;
import com.vellevia.models.UpdateProfile;
import com.vellevia.models.UserProfile;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements View.OnClickListener only for the birth-date button, which onPostCreate registers
 * with this activity.
 */
public class MyAccountActivity extends BetterActivity implements View.OnClickListener {

	/**
	 * Guards onPostCreate so its sizing and listener setup run once per activity instance,
	 * although onStart runs again each time the activity returns to the foreground.
	 */
	private final AtomicBoolean INITIALIZED = new AtomicBoolean(false);
	/**
	 * Passed to showDialog and matched in onCreateDialog on the path that uses the built-in dialog
	 * instead of DatePickerFragment.
	 */
	private static final int DATE_DIALOG_ID = 1;
	/**
	 * Kept apart from the birth-date text view; getUserProfile sends this value, not the displayed
	 * text. It is filled by setUserProfile and by mDateSetListener.
	 */
	private Date birthDate;
	/**
	 * JPEG bytes of a newly picked photo that has not been saved yet; null means there is no
	 * pending photo. While it is non-null, setUserProfile shows these bytes instead of the remote
	 * image. A successful save resets it to null.
	 */
	private byte[] imageData = null;
	/**
	 * Tag value put on the save button while there are unsaved edits; "" means there are none.
	 */
	private static final String HAS_CHANGES = "has_changes";

	/**
	 * Non-null while an UpdateProfileTask is running; save() refuses to start another until the
	 * task clears this field.
	 */
	private UpdateProfileTask<MyAccountActivity> saveTask;
	/**
	 * Non-null while a verification request is running; verifyEmail checks it to allow only one at
	 * a time.
	 */
	private UserEmailRequestVerificationTask<MyAccountActivity> userEmailRequestVerificationTask;

	@Override
	public void onAttachedToWindow() {
		// The connection rows are refreshed first, then load fills the editable fields from the
		// stored profile.
		super.onAttachedToWindow();
		updateFacebookState();
		updatePhoneState();
		updateGenderState();
		load();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Does work only on the first onStart. It runs before the radio listeners are attached, so
		// the sizing done there fires no change events.
		onPostCreate();
		// The two radios are kept mutually exclusive in code. Only a change to checked reacts.
		// Unchecking the other button fires its listener with false, which is ignored, so there is
		// no loop. Programmatic setChecked(true), as in setUserProfile, also reaches onChanged.
		getFieldIsMale().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					getFieldIsMale().setChecked(isChecked);
					getFieldIsFemale().setChecked(!isChecked);
					onChanged();
				}
			}
		});
		getFieldIsFemale().setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					getFieldIsMale().setChecked(!isChecked);
					getFieldIsFemale().setChecked(isChecked);
					onChanged();
				}
			}
		});

		CommonUtils.isDeviceWidthLessThan(600, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Every findViewById lookup in this class depends on this layout being set first.
		setContentView(R.layout.v3_my_account);

	}

	@Override
	protected void _onActivityResult(int requestCode, int resultCode, Intent data) {
		super._onActivityResult(requestCode, resultCode, data);

		// Results arrive here from the photo chooser opened by showTakeOrChoosePhoto and from the
		// phone registration screen opened by connectPhone.
		switch (requestCode) {
		case 3:
			break;
		case ActivitiesRouter.REQUEST_PHOTO_CHOOSER:
			// photo chooser result
			if (resultCode == Activity.RESULT_OK) {
				// The chooser returns a file path in the "imagePath" extra; a null path or a
				// non-OK result leaves the current photo untouched.
				String filePath = data.getStringExtra("imagePath");
				if (filePath != null) {
					// Marks the form as changed before the photo is scaled, converted and shown by
					// updatePhoto.
					onChanged();
					updatePhoto(CommonUtils.toScaledProfileImage(filePath));
				}
			}
			break;
		case ActivitiesRouter.REQUEST_PHONE_REGISTRATION:
			// phone registration result
		      VelleviaSharedPreferences.resetUserprofile();
				updatePhoneState();
				CommonUtils.hideKeyboard(this, getContainerView());
				break;
		}
	}

	/**
	 * The "yes" action of the unsaved-changes dialog in onBackPressed. save() runs first because
	 * it acts only while the tag is HAS_CHANGES. Clearing the tag before it would turn the save
	 * into a no-op. finish() is called right away, without waiting for the save task to complete.
	 */
	Runnable runYes = new Runnable() {
		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					save(getContainerView());
					View saveBtn = findViewById(R.id.btn_save);
					if (saveBtn != null) {
						saveBtn.setTag("");
					}
					finish();
				}
			});
		}
	};
	/**
	 * The "no" action does nothing, so the dialog just closes and the user stays on the screen
	 * with the edits intact.
	 */
	Runnable runNo = new Runnable() {
		@Override
		public void run() {
		}
	};

	@Override
	public void onBackPressed() {
		// The confirmation dialog appears only when the save button carries HAS_CHANGES; with no
		// save button or no pending changes the activity closes directly.
		View saveBtn = findViewById(R.id.btn_save);
		if (saveBtn != null) {
			if (saveBtn.getTag().equals(HAS_CHANGES)) {

				Dialogs.showYesNoDialog(	getActivity(),
											getString(R.string.v4_5_0_my_account_dialog_title),
											getString(R.string.v4_5_0_my_account_dialog_desc),
											getString(R.string.v4_7_0_my_account_activity_dialog_yes),
											runYes,
											getString(R.string.v4_7_0_my_account_activity_dialog_no),
											runNo);
			} else {
				finish();
			}
		} else {
			finish();
		}

	}

	@Override
	protected void _onDestroy() {
		// Loads null into the photo view and drops the references to profile data, the date
		// listener and the running tasks.
		super._onDestroy();
		if (getFieldPhotoImage() != null) {
			getFieldPhotoImage().load(null, 0);
		}
		birthDate = null;
		imageData = null;
		mDateSetListener = null;
		saveTask = null;
		userEmailRequestVerificationTask = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.myaccount, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home/up item goes through onBackPressed, so the unsaved-changes prompt applies to it
		// as well. Handled items return true; all others go to the superclass.
		switch (item.getItemId()) {

		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.action_myaccount:
			ActivitiesRouter.gotoContest(getActivity());
			break;

		default:
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	private void onPostCreate() {
		// getAndSet returns the previous value, so only the first call, which sees false, gets
		// past this check.
		if (!INITIALIZED.getAndSet(true)) {
			Statistics.onProfileShow();
			// Height below 500, as reported by UiUtils.getDeviceHeight, selects the compact sizes
			// used for icon margins here and for the photo block further down.
			boolean isShortScreen = UiUtils.getDeviceHeight(getActivity()) < 500;

			// Icon size and margins
			for (int field_icon : new int[] {	R.id.field_dateofbirth_icon, R.id.field_email_icon, R.id.field_gender_icon,
												R.id.field_facebook_icon, R.id.field_phone_icon }) {
				View ico = findViewById(field_icon);
				UiUtils.fixViewSize(ico, 46, 80);
				RelativeLayout.LayoutParams rel = (RelativeLayout.LayoutParams) ico.getLayoutParams();
				// Margin of 7 layout units on short screens and 14 otherwise, converted by
				// toAndroidLength. The birth-date icon gets a top margin of 0 and the others get
				// the full margin.
				int size = UiUtils.toAndroidLength(isShortScreen ? 7 : 14);
				rel.setMargins(size, field_icon == R.id.field_dateofbirth_icon ? 0 : size, size, size);
			}

			// Text widgets height
			for (int field : new int[] {	R.id.field_dateofbirth, R.id.field_email, R.id.field_gender, R.id.field_facebook,
										R.id.field_phone }) {
				View tv = findViewById(field);
				UiUtils.fixViewSize(tv, 1, 80);
				tv.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				if (tv instanceof TextView) {
					((TextView) tv).setTypeface(TypeFaces.createDefaultRegular(getActivity()));
					((TextView) tv).setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.toAndroidLength(30));
				}

			}

			// Button width and margins
			for (int field_btn : new int[] { R.id.field_dateofbirth_btn, R.id.field_email_btn, R.id.field_facebook_btn, R.id.field_phone_btn }) {
				// Date and email buttons are 120 units wide; Facebook and phone buttons need 160.
				int width = 120;
				if (field_btn == R.id.field_facebook_btn || field_btn == R.id.field_phone_btn) {
					width = 160;
				}
				View btn = findViewById(field_btn);
				UiUtils.fixViewSize(btn, width, 60);
				ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) btn.getLayoutParams();
				mlp.bottomMargin = UiUtils.toAndroidLength(10);
				if (btn instanceof Button) {
					((Button) btn).setTypeface(TypeFaces.createDefaultRegular(getActivity()));
					((Button) btn).setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.toAndroidLength(30));
				}
			}
			TextView networks_title = (TextView) findViewById(R.id.networks_title);
			networks_title.getLayoutParams().height = UiUtils.toAndroidLength(50);
			networks_title.setTypeface(TypeFaces.createDefaultRegular(getActivity()));
			networks_title.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiUtils.toAndroidLength(30));

			
			final TextView field_fullname = (TextView) findViewById(R.id.field_fullname);
			if (CommonUtils.isKindleFire()) {
				UiUtils.fixFont(field_fullname, TypeFaces.createDefaultLight(getActivity()), 32, R.color.v3_my_account_field_textcolor, getActivity());
			} else {
				UiUtils.fixFont(field_fullname, TypeFaces.createDefaultLight(getActivity()), 36, R.color.v3_my_account_field_textcolor, getActivity());
			}
			
			// The full-name field becomes focusable only 400 ms after setup, so during that window
			// it cannot take focus.
			field_fullname.postDelayed(new Runnable() {
				public void run() {
					TextView field_fullname = (TextView) findViewById(R.id.field_fullname);
					field_fullname.setFocusable(true);
					field_fullname.setFocusableInTouchMode(true);
						}
					}, 400);
				

			ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) field_fullname.getLayoutParams();
			marginLayoutParams.topMargin = UiUtils.toAndroidLength(2);
			marginLayoutParams.bottomMargin = UiUtils.toAndroidLength(2);

			for (int field_id : new int[] { R.id.field_dateofbirth, R.id.field_email, R.id.field_gender, R.id.field_facebook, R.id.field_phone }) {
				TextView field = (TextView) findViewById(field_id);
				field.setLineSpacing(0, 0.8f);
				UiUtils.fixFont(field, TypeFaces.createDefaultLight(getActivity()), 28, R.color.v3_my_account_field_textcolor, getActivity());
			}

			for (int field_id : new int[] { R.id.field_dateofbirth_btn, R.id.field_email_btn, R.id.field_facebook_btn, R.id.field_phone_btn }) {
				TextView field = (TextView) findViewById(field_id);
				UiUtils.fixFont(field, TypeFaces.createDefaultLight(getActivity()), 32, R.color.white, getActivity());
				UiUtils.fixPositionRight(field, UiUtils.toAndroidLength(15));
			}

			UiUtils.fixPositionRight(getFieldIsMale(), UiUtils.toAndroidLength(15));
			UiUtils.fixPositionRight(getFieldIsFemale(), UiUtils.toAndroidLength(15));

			// On platforms older than JELLY_BEAN_MR1 the radios get 40 units of left padding in
			// code.
			if (CommonUtils.isAndroidOlderThan(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
				getFieldIsMale().setPadding(UiUtils.toAndroidLength(40), 0, 0, 0);
				getFieldIsFemale().setPadding(UiUtils.toAndroidLength(40), 0, 0, 0);
			}

			UiUtils.fixFont(networks_title, TypeFaces.createDefaultLight(getActivity()), 28, R.color.v3_my_account_networks_title_textcolor, getActivity());

			ButtonWithProgressStatus btn_logout = (ButtonWithProgressStatus) findViewById(R.id.btn_logout);
			btn_logout.setBackgroundColors(R.color.white, R.color.v4_e3e3e3);
			String logout = getString(R.string.v2_act_configuration_profile_logout);
			btn_logout.setButtonText(logout);
			btn_logout.fixTextViewFormat(34, TypeFaces.createDefaultRegular(getActivity()), R.color.v3_13a89e);
			((ViewGroup.MarginLayoutParams) btn_logout.getLayoutParams()).leftMargin = UiUtils.toAndroidLength(15);
			((ViewGroup.MarginLayoutParams) btn_logout.getLayoutParams()).bottomMargin = UiUtils.toAndroidLength(15);
			UiUtils.fixViewSize(btn_logout, 290, 80);
			// Logout goes through the confirmation flow in logout(View).
			btn_logout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					logout(v);
				}
			});

			ButtonWithProgressStatus btn_save = (ButtonWithProgressStatus) findViewById(R.id.btn_save);
			btn_save.setBackgroundColors(R.color.v4_00b5af, R.color.v4_0d6262);
			String save = getString(R.string.v2_act_configuration_profile_save);
			btn_save.setButtonText(save);

			// The empty tag means no unsaved changes. Together with removeOnTouchEvent, the save
			// button starts out inert until onChanged enables it.
			btn_save.setTag("");
			btn_save.fixTextViewFormat(34, TypeFaces.createDefaultRegular(getActivity()), R.color.white);
			((ViewGroup.MarginLayoutParams) btn_save.getLayoutParams()).rightMargin = UiUtils.toAndroidLength(15);
			((ViewGroup.MarginLayoutParams) btn_save.getLayoutParams()).bottomMargin = UiUtils.toAndroidLength(15);
			UiUtils.fixViewSize(btn_save, 290, 80);
			btn_save.removeOnTouchEvent();
			
			btn_save.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					save(v);
				}
			});
			
			View premium_badge = findViewById(R.id.premium_badge);
			View field_photo_wrapper = findViewById(R.id.field_photo_wrapper);


			// Short screens get a 125-unit-high photo block with a 100-unit wrapper and a 90-unit
			// image. Other screens get 155, 140 and 130. The badge is 257 by 43 in both cases.
			if (UiUtils.getDeviceHeight(getActivity()) < 500) {
				UiUtils.fixViewSizeAndMarginTopAndLeft(getFieldPhoto(), 257, 125, 20, 0);
				UiUtils.fixViewSize(premium_badge, 257, 43);
				UiUtils.fixViewSizeAndMarginTopAndLeft(field_photo_wrapper, 100, 100, 0, 0);
				UiUtils.fixViewSizeAndMarginTopAndLeft(getFieldPhotoImage(), 90, 90, 0, 0);
			} else {
				UiUtils.fixViewSizeAndMarginTopAndLeft(getFieldPhoto(), 257, 155, 20, 0);
				UiUtils.fixViewSize(premium_badge, 257, 43);
				UiUtils.fixViewSizeAndMarginTopAndLeft(field_photo_wrapper, 140, 140, 0, 0);
				UiUtils.fixViewSizeAndMarginTopAndLeft(getFieldPhotoImage(), 130, 130, 0, 0);
			}
			UiUtils.fixFont(getFieldIsMale(), TypeFaces.createDefaultLight(getActivity()), 28, R.color.v3_my_account_networks_title_textcolor, getActivity());
			UiUtils.fixFont(getFieldIsFemale(), TypeFaces.createDefaultLight(getActivity()), 28, R.color.v3_my_account_networks_title_textcolor, getActivity());

				// Click handling goes to onClick in this class, which opens the date picker.
				Button btnDate = (Button) findViewById(R.id.field_dateofbirth_btn);
				btnDate.setOnClickListener(this);
		}
	}

	/**
	 * Called by every edit path: name text, gender radios, birth date and photo. It re-enables
	 * touch and the button, restores full opacity, and sets the HAS_CHANGES flag that save() and
	 * onBackPressed check.
	 */
	public void onChanged() {
		ButtonWithProgressStatus saveBtn = (ButtonWithProgressStatus) findViewById(R.id.btn_save);
		saveBtn.enableOnTouchEvent();
		saveBtn.setEnabled(true);
		saveBtn.setAlpha(1f);
		saveBtn.setTag(HAS_CHANGES);
	}

	/**
	 * Opposite of onChanged: disables the save button, dims it to half opacity, clears the flag
	 * and stops the progress spinner started in save().
	 */
	public void onSaved() {
		View saveBtn = findViewById(R.id.btn_save);
		saveBtn.setEnabled(false);
		saveBtn.setAlpha(0.5f);
		saveBtn.setTag("");
		((ButtonWithProgressStatus) findViewById(R.id.btn_save)).stopProgress();
	}

	private void load() {
		// With no stored profile the fields are left unfilled, but the connection rows are still
		// refreshed below.
		UpdateProfile profile = VelleviaSharedPreferences.getUserProfile(this);
		if (profile != null) {
			setUserProfile(profile.toUserProfile());
		}
		updateFacebookState();
		updateEmailState();
		updateGenderState();

		ButtonWithProgressStatus btn_save = (ButtonWithProgressStatus) findViewById(R.id.btn_save);
		if (btn_save != null) {
			// Touch on the save button stays off until onChanged turns it back on.
			btn_save.removeOnTouchEvent();
		}

		// A background refresh runs only for an unverified custom email whose stored profile is
		// more than 60000 ms old. Example: a profile updated 45 s ago is skipped; one updated 2
		// minutes ago triggers the refresh.
		if (VelleviaSharedPreferences.getCustomEmailConnected(this) && !VelleviaSharedPreferences.isVerifiedEmail(this)
				&& System.currentTimeMillis() - VelleviaSharedPreferences.getUserProfileLastUpdate(this) > 60000L) {
			// Runs quietly in the background and leaves the configuration profile alone. On
			// success it updates the email row, so the verify button hides once the email shows as
			// verified.
			new GetProfileTask<MyAccountActivity>() {

				@Override
				protected boolean isBackground() {
					return true;
				}

				@Override
				protected boolean shouldRefreshConfigurationProfile() {
					return false;
				}

				@Override
				protected MyAccountActivity getActivity() {
					return MyAccountActivity.this;
				}

				@Override
				protected void _onPostExecute(GetProfile result) {
					super._onPostExecute(result);
					if (!hasError()) {
						// The task's completion may not be on the UI thread, so the view updates
						// are posted to the main thread.
						CommonUtils.runOnMainThread(getActivity(), new Runnable() {

							@Override
							public void run() {
								// Edits made while the profile was refreshing stay unsaved.
								if (!HAS_CHANGES.equals(findViewById(R.id.btn_save).getTag())) {
									onSaved();
								}
								updateEmailState();
							}
						});
					}
				};

			}.executeIt();
		}

	}

	public void setUserProfile(final UserProfile _userProfile) {
		// The birth date is stored synchronously so getUserProfile and the date picker have it
		// even before the posted UI update runs.
		birthDate = _userProfile.getBirthDate();

		CommonUtils.runOnMainThread(this, new Runnable() {
			@Override
			public void run() {

				getFieldFullname().setText(_userProfile.getFullname());
				// An empty or null email leaves the email text unchanged. In API test mode the
				// shown address carries an " (APITEST)" suffix.
				if (!ModelUtils.isEmptyOrNull(_userProfile.getEmail())) {
					if (VelleviaApplication.isApiTest()) {
						getFieldEmail().setText(_userProfile.getEmail() + " (APITEST)");
					} else {
						getFieldEmail().setText(_userProfile.getEmail());
					}
				}
				LinedEditText fullname = (LinedEditText) findViewById(R.id.field_fullname);
				// The watcher is attached after the name text is set above, so filling the field
				// from the profile does not mark a change; later typing calls onChanged.
				fullname.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					}
					
					@Override
					public void afterTextChanged(Editable s) {
						onChanged();
					}
				});
				getFieldDateOfBirth().setText(CommonUtils.toString(_userProfile.getBirthDate()));

				// These setChecked calls fire the radio listeners attached in onStart, which call
				// onChanged.
				if (_userProfile.isMale()) {
					getFieldIsMale().setChecked(true);
					getFieldIsFemale().setChecked(false);
				} else {
					getFieldIsMale().setChecked(false);
					getFieldIsFemale().setChecked(true);
				}

				getFieldPhotoImage().setHasPriority(true);
				// With no pending photo, initials on a background colour are shown as a
				// placeholder and the stored image URL is loaded. A lastUpdate parameter is
				// appended so the URL differs after each profile update. Example: a URL with no
				// query gets "?lastUpdate=123", one already holding "?s=1" gets "&lastUpdate=123".
				if (imageData == null) {
					getFieldPhotoImage().setFriendInitials(_userProfile.getBackgroundColor(MyAccountActivity.this), _userProfile.getInitials());
					String url = VelleviaSharedPreferences.getProfileImageUrl(MyAccountActivity.this);
					if (url != null) {
						if (url.contains("?")) {
							url += "&";
						} else {
							url += "?";
						}
						url += "lastUpdate=" + VelleviaSharedPreferences.getUserProfileLastUpdateTime();

						getFieldPhotoImage().load(url, null, null);
					}
				} else {
					// A pending photo is decoded from the JPEG bytes and shown, so reloading the
					// profile does not replace an unsaved picture.
					Bitmap bm = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
					getFieldPhotoImage().setImageBitmap(bm);

				}

				// Same verify-button rule as updateEmailState, but the email row is not hidden
				// here when no custom email is connected.
				if (VelleviaSharedPreferences.getCustomEmailConnected(getActivity())) {
					if (VelleviaSharedPreferences.isVerifiedEmail(getActivity())) {
						findViewById(R.id.field_email_btn).setVisibility(View.INVISIBLE);
					} else {
						findViewById(R.id.field_email_btn).setVisibility(View.VISIBLE);
					}
				}

				// For a Facebook-only account the Facebook toggle is hidden, so it cannot be
				// disconnected from here.
				if (VelleviaSharedPreferences.getUserProfile(getActivity()).isFacebookOnly()) {
					findViewById(R.id.field_facebook_btn).setVisibility(View.INVISIBLE);
					findTextViewById(R.id.field_facebook).setSingleLine(false);

				} else {
					findViewById(R.id.field_facebook_btn).setVisibility(View.VISIBLE);
					findTextViewById(R.id.field_facebook).setSingleLine(false);
				}
				
				
				View premium_badge = findViewById(R.id.premium_badge);
				if (VelleviaSharedPreferences.isPremium(getActivity())) {
					premium_badge.setVisibility(View.VISIBLE);
				} else {
					premium_badge.setVisibility(View.INVISIBLE);
				}

			}
		});
		// With a pending photo the form stays in the changed state, so the picked photo can still
		// be saved.
		if (imageData == null) {
			onSaved();
		}
	}

	/**
	 * Builds the profile to send from the current widgets and fields. No email is set on it,
	 * gender comes from the male radio alone, and photo is null unless a new picture is pending.
	 */
	private UserProfile getUserProfile() {
		UserProfile userProfile = new UserProfile();
		userProfile.setFullname(getFieldFullname().getText().toString());

		userProfile.setBirthDate(birthDate);

		userProfile.setMale(getFieldIsMale().isChecked());
		userProfile.setPhoto(imageData);
		return userProfile;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Returns null for any id other than DATE_DIALOG_ID.
		DatePickerDialog picker = null;
		switch (id) {
		case DATE_DIALOG_ID:
			// With no stored birth date, the picker opens on
			// VelleviaConstants.DEFAULT_DATE_OF_BIRTH.
			Calendar c = Calendar.getInstance();
			if (birthDate != null) {
				c.setTime(birthDate);
			} else {
				// Calendar.MONTH is zero-based, as DatePickerDialog expects, so the values below
				// pass through unchanged.
				c.setTime(VelleviaConstants.DEFAULT_DATE_OF_BIRTH().getTime());
			}
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			picker = new DatePickerDialog(getActivity(), mDateSetListener, year, month, day);
			// On newer platforms the picker shows spinners and no calendar view.
			if (CommonUtils.isAdroidNewerThan21()) {
				DatePicker pic = picker.getDatePicker();
				pic.setSpinnersShown(true);
				pic.setCalendarViewShown(false);
			}
			picker.setTitle(R.string.v2_signup_date_of_birth_hint);
			break;
		}
		return picker;
	}

	/**
	 * Shared by the legacy dialog and DatePickerFragment. Only year, month and day are replaced,
	 * so the time of day from Calendar.getInstance is kept. Example: year 1990, monthOfYear 4, day
	 * 12 gives 12 May 1990 at the current clock time.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			Calendar selectedDate = Calendar.getInstance();
			selectedDate.set(Calendar.YEAR, year);
			selectedDate.set(Calendar.MONTH, monthOfYear);
			selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			birthDate = selectedDate.getTime();
			updateDateOfBirthField();
		}
	};

	

	/**
	 * Marks the form as changed and shows the new birthDate in the date field.
	 */
	private void updateDateOfBirthField() {
		onChanged();
		getFieldDateOfBirth().setText(CommonUtils.toString(birthDate));
	}

	/**
	 * The logout button's spinner starts before the confirmation. "No" stops it. "Yes" clears the
	 * selected recipients and then runs LogoutTask, with the spinner left running.
	 */
	public void logout(View v) {
		((ButtonWithProgressStatus) findViewById(R.id.btn_logout)).startProgress();
		Dialogs.showYesNoDialog(MyAccountActivity.this, getString(R.string.v2_menu_logout_confirm_title), getString(R.string.v2_menu_logout_confirm_text),
				getString(R.string.v2_yes), new Runnable() {
					@Override
					public void run() {
						SelectRecipientsActivity.clearSelectedRecipients(getApplicationContext());
						new LogoutTask() {
							@Override
							protected BetterActivity getActivity() {
								return MyAccountActivity.this;
							}
						}.executeIt();
					}
				}, getString(R.string.v2_no), new Runnable() {
					@Override
					public void run() {
						((ButtonWithProgressStatus) findViewById(R.id.btn_logout)).stopProgress();
					}
				});
	}

	/**
	 * Newer platforms use DatePickerFragment; older ones go through showDialog and onCreateDialog.
	 * Both deliver the result to mDateSetListener.
	 */
	public void showDatePicker(View v) {
		if (CommonUtils.isAdroidNewerThan21()) {
			FragmentManager fm = getFragmentManager();
			DatePickerFragment dialog = new DatePickerFragment(mDateSetListener);
			dialog.show(fm, "date_picker");
		} else {
			showDialog(DATE_DIALOG_ID);
		}
	}

	

	/**
	 * Hides the keyboard before opening the chooser; the picked image returns through
	 * _onActivityResult as REQUEST_PHOTO_CHOOSER.
	 */
	public void showTakeOrChoosePhoto(View v) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		ActivitiesRouter.showPhotoChooser(this);
	}
	
	
	
	/**
	 * A null bitmap clears the pending bytes but leaves the displayed image as it is. Otherwise
	 * the bitmap is stored as JPEG for upload and shown cropped to a circle.
	 */
	private void updatePhoto(Bitmap bm) {
		if (bm == null) {
			imageData = null;
		} else {
			imageData = CommonUtils.toJPEG(bm);
		}
		
		// The same bytes are also set on the profile returned by VelleviaSharedPreferences.
		UpdateProfile profile = VelleviaSharedPreferences.getUserProfile(getActivity());
		profile.setPhoto(imageData);
		if (bm != null) {
			getFieldPhotoImage().setImageBitmap(CommonUtils.toCircular(bm));
		}
	}

	private View getFieldPhoto() {
		return findViewById(R.id.field_photo);
	}

	/**
	 * Each view getter looks its view up again on every call; none of them is cached.
	 */
	private ProfileLazyLoadingCircularImageView getFieldPhotoImage() {
		return (ProfileLazyLoadingCircularImageView) findImageViewById(R.id.field_photo_image);
	}

	private RadioButton getFieldIsMale() {
		return (RadioButton) findViewById(R.id.radio_male);
	}

	private RadioButton getFieldIsFemale() {
		return (RadioButton) findViewById(R.id.radio_female);
	}

	private EditText getFieldFullname() {
		return findEditTextById(R.id.field_fullname);
	}

	private TextView getFieldEmail() {
		return findTextViewById(R.id.field_email);
	}
	private TextView getFieldDateOfBirth() {
		return findTextViewById(R.id.field_dateofbirth);
	}

	/**
	 * Sets only the row's label text; the selected gender lives in the two radios.
	 */
	private void updateGenderState() {
		TextView field_gender = (TextView) findViewById(R.id.field_gender);
		field_gender.setText(getString(R.string.singup_gender_title));

	}

	/**
	 * The toggle's checked state and the row text mirror the stored Facebook connection flag,
	 * whatever the user last tapped.
	 */
	private void updateFacebookState() {
		ToggleButton field_facebook_btn = (ToggleButton) findViewById(R.id.field_facebook_btn);
		TextView field_facebook = (TextView) findViewById(R.id.field_facebook);
		if (VelleviaSharedPreferences.getFacebookConnected(getActivity())) {
			field_facebook.setText(getString(R.string.v2_5_act_configuration_connnected_facebook));
			field_facebook_btn.setChecked(true);
		} else {
			field_facebook.setText(getString(R.string.v2_5_act_configuration_connnect_facebook));
			field_facebook_btn.setChecked(false);
		}
	}

	/**
	 * When offline, the toggle is reset and a no-internet dialog is shown. When connected and not
	 * Facebook-only, the user confirms, the server disconnects, and then the SDK session is logged
	 * out. When not connected, the SDK login starts, and success comes back through
	 * onFacebookLoginSuccess.
	 */
	public void connectFacebook(View v) {
		if (!ConnectivityReceiver.isConnected()) {
			updateFacebookState();
			Dialogs.simpleNoInternet(getActivity(), false);
		} else {
			if (VelleviaSharedPreferences.getFacebookConnected(getActivity())) {
				if (!VelleviaSharedPreferences.getUserProfile(getActivity()).isFacebookOnly()) {
					String title = getString(R.string.v2_5_grid_item_connect_network_facebook_disconnect_ask_title);
					String body = getString(R.string.v2_5_grid_item_connect_network_facebook_disconnect_ask_body);
					String yes = getString(R.string.v2_5_grid_item_connect_network_facebook_disconnect_ask_answer_yes);
					String no = getString(R.string.v2_5_grid_item_connect_network_facebook_disconnect_ask_answer_no);
					Dialogs.showYesNoDialog(getActivity(), title, body, yes, new Runnable() {
						@Override
						public void run() {
							new AsyncWaitingNetworkTask<Void, Void, Void, BetterActivity>() {
								@Override
								protected boolean isBackground() {
									return true;
								}

								@Override
								protected BetterActivity getActivity() {
									return MyAccountActivity.this;
								}

								@Override
								protected Void _doInBackground(Void... params) throws IOException, BusinessException {
									DataHandler.facebookDisconnect(getUid(), getAccessToken());
									return null;
								}

								@Override
								protected void _onPostExecute(Void result) {
									super._onPostExecute(result);
									if (!hasError()) {
										// The SDK session is ended only after the server call
										// succeeds, so a failed disconnect leaves both sides
										// connected.
										LoginManager.getInstance().logOut();
										updateFacebookState();
									}
								}
							}.executeIt();
						}
					}, no, null);
				}

			} else {
				LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList(VelleviaConstants.FACEBOOK_READ_PERMISSIONS));
			}
			// Redraws the toggle from stored state right after the tap; the async disconnect or
			// the login callback refreshes it again once done.
			updateFacebookState();
		}
	};

	@Override
	protected void onFacebookLoginSuccess(UpdateProfile profile) {
		super.onFacebookLoginSuccess(profile);
		// The superclass handles the login result first, so the row then reads the updated
		// connection flag.
		updateFacebookState();
	}

	// PHONE
	// ====================================================================

	private void updatePhoneState() {
		// With a registered phone, the row shows the formatted stored number and the toggle is
		// checked; otherwise it shows the connect prompt.
		ToggleButton field_phone_btn = (ToggleButton) findViewById(R.id.field_phone_btn);
		TextView field_phone = (TextView) findViewById(R.id.field_phone);
		boolean isPhoneRegistered = VelleviaSharedPreferences.getPhoneRegistered(getActivity());
		if (isPhoneRegistered) {
			String phoneNumber = CommonUtils.formatPhone(this, VelleviaSharedPreferences.getPhone(this));
			field_phone.setText(getString(R.string.v2_5_act_configuration_connnected_phone, phoneNumber));
			field_phone_btn.setChecked(true);
		} else {
			field_phone.setText(getString(R.string.v2_5_act_configuration_connnect_phone));
			field_phone_btn.setChecked(false);
		}
	};

	/**
	 * A registered phone is deregistered on the server after confirmation, then the row is
	 * refreshed. An unregistered phone opens the registration screen, whose result comes back as
	 * REQUEST_PHONE_REGISTRATION.
	 */
	public void connectPhone(View v) {
		if (!ConnectivityReceiver.isConnected()) {
			updatePhoneState();
			Dialogs.simpleNoInternet(getActivity(), false);
		} else {
			if (VelleviaSharedPreferences.getPhoneRegistered(getActivity())) {
				String title = getString(R.string.v2_5_grid_item_connect_network_phone_disconnect_ask_title);
				String body = getString(R.string.v2_5_grid_item_connect_network_phone_disconnect_ask_body);
				String yes = getString(R.string.v2_5_grid_item_connect_network_phone_disconnect_ask_answer_yes);
				String no = getString(R.string.v2_5_grid_item_connect_network_phone_disconnect_ask_answer_no);
				Dialogs.showYesNoDialog(getActivity(), title, body, yes, new Runnable() {
					@Override
					public void run() {
						new AsyncWaitingNetworkTask<Void, Void, Void, BetterActivity>() {
							@Override
							protected BetterActivity getActivity() {
								return MyAccountActivity.this;
							}
							@Override
							protected Void _doInBackground(Void... params) throws IOException, BusinessException {
								DataHandler.phoneDeregister(getUid(), getAccessToken());
								return null;
							}
							@Override
							protected void _onPostExecute(Void result) {
								super._onPostExecute(result);
								if (!hasError()) {
									updatePhoneState();
								}
							}
						}.executeIt();
					}
				}, no, null);
			} else if (ConnectivityReceiver.isConnected()) {
				ActivitiesRouter.gotoPhoneRegistration(getActivity(), false);
			} else {
				Dialogs.simpleNoInternet(getActivity(), false);
			}
			// Puts the toggle back to the stored state straight after the tap. The deregister task
			// or the registration result (REQUEST_PHONE_REGISTRATION) refreshes it again.
			updatePhoneState();
		}
	};

	
	
	// EMAIL
	// ====================================================================

	public void updateEmailState() {

		// Without a custom email the icon, text and button become GONE, which frees their space.
		// With one, the button turns INVISIBLE, keeping its space, once the email is verified.
		if (VelleviaSharedPreferences.getCustomEmailConnected(getActivity())) {
			if (VelleviaSharedPreferences.isVerifiedEmail(getActivity())) {
				findViewById(R.id.field_email_btn).setVisibility(View.INVISIBLE);
			} else {
				findViewById(R.id.field_email_btn).setVisibility(View.VISIBLE);
			}
		} else {
			
			findViewById(R.id.field_email_icon).setVisibility(View.GONE);
			findViewById(R.id.field_email).setVisibility(View.GONE);
			findViewById(R.id.field_email_btn).setVisibility(View.GONE);

		}
	}

	/**
	 * synchronized plus the null check allow only one verification request at a time. The field is
	 * cleared on completion and when the task cancels for lack of internet, so a new request can
	 * then be sent.
	 */
	public synchronized void verifyEmail(View v) {
		if (!ConnectivityReceiver.isConnected()) {
			Dialogs.simpleNoInternet(getActivity(), false);
		} else if (userEmailRequestVerificationTask == null) {
			userEmailRequestVerificationTask = new UserEmailRequestVerificationTask<MyAccountActivity>() {

				@Override
				protected boolean isBackground() {
					return true;
				}

				@Override
				protected void onNoInternetMessageAndCancel() {
					userEmailRequestVerificationTask = null;
				}

				@Override
				protected void _onPostExecute(Void result) {
					super._onPostExecute(result);
					userEmailRequestVerificationTask = null;
					if (!hasError()) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The confirmation appears only when the request finished without
								// error.
								showInfo(	getString(R.string.v2_act_configuration_profile_verification_confirmation_title),
											getString(R.string.v2_act_configuration_profile_verification_confirmation_message));
							}
						});
					}
				}

				@Override
				protected MyAccountActivity getActivity() {
					return MyAccountActivity.this;
				}
			};
			userEmailRequestVerificationTask.executeIt();
		}
	}

	// SAVE

	public void save(View v) {
		// Acts only while the tag is HAS_CHANGES, so taps without pending edits do nothing.
		ButtonWithProgressStatus saveBtn = (ButtonWithProgressStatus) findViewById(R.id.btn_save);
		if (saveBtn.getTag().equals(HAS_CHANGES)) {
			saveBtn.startProgress();
			// A save already in progress makes this tap just stop the spinner it started.
			if (saveTask != null) {
				saveBtn.stopProgress();
			} else {
				UserProfile userProfile = getUserProfile();
				final UserProfile.VALIDATION_ERROR validationError = userProfile.validate();
				// NONE and INVALID_EMAIL both let the save go ahead. Any other error shows its own
				// title and body and stops the spinner.
				if (validationError != UserProfile.VALIDATION_ERROR.NONE && validationError != UserProfile.VALIDATION_ERROR.INVALID_EMAIL) {
					Dialogs.showWarningDialog(	MyAccountActivity.this,
												getString(validationError.getStringResourceIdTitle()),
												getString(validationError.getStringResourceIdBody()),
												null);
					((ButtonWithProgressStatus) findViewById(R.id.btn_save)).stopProgress();
				} else if (!ConnectivityReceiver.isConnected()) {
					Dialogs.simpleNoInternet(getActivity(), false);
					saveBtn.stopProgress();
				} else {
					// On success the confirmation is shown, the pending photo is dropped and the
					// form returns to the saved state. On error the HAS_CHANGES tag stays, so the
					// edits remain unsaved. saveTask is cleared either way.
					saveTask = new UpdateProfileTask<MyAccountActivity>() {

						@Override
						protected void onNoInternetMessageAndCancel() {
							saveTask = null;
						}

						@Override
						protected void _onPostExecute(UpdateProfile result) {
							super._onPostExecute(result);
							saveTask = null;
							if (!hasError()) {
								runOnUiThread(new Runnable() {

									@Override
									public void run() {
										showInfo(	getString(R.string.v2_act_configuration_profile_save_confirmation_title),
													getString(R.string.v2_act_configuration_profile_save_confirmation_message));
										imageData = null;
										onSaved();
									}
								});
							}
						}

						@Override
						protected MyAccountActivity getActivity() {
							return MyAccountActivity.this;
						}
					};
					// The profile is built again from the widgets, not taken from the validated
					// instance above.
					saveTask.executeIt(getUserProfile());
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// Only the birth-date button is routed here; any other view is ignored.
		switch (v.getId()) {
		case R.id.field_dateofbirth_btn:
			showDatePicker(v);
			break;
		default:
			break;
		}
	}
}
