/*
 * Runs the sign-up form for a new email account: name, email, password, birth date, gender and an
 * optional photo, with the email and password prefilled from the launching intent's extras. The
 * chosen date and gender are held in birthDate and isMale, which the date picker, the gender
 * dialog and the radio listener keep up to date; picking a date opens the gender dialog next.
 * Tapping the button starts its progress indicator, snapshots the fields into a UserProfile and
 * runs an email-existence check. If the address is free and the profile validates, a confirmation
 * dialog leads to a background registration call whose result goes to onPostConnect. The up arrow
 * and the back key return to the welcome screen.
 */
package com.vellevia.android.authentication;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.base.Statistics;
import com.vellevia.android.base.routing.ActivitiesRouter;
import com.vellevia.android.base.tools.BusinessException;
import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.base.tools.DataHandler;
import com.vellevia.android.base.tools.Logger;
import com.vellevia.android.base.tools.VelleviaConstants;
import com.vellevia.android.core.ModelUtils;
import com.vellevia.android.custom_views.ButtonWithProgressStatus;
import com.vellevia.android.custom_views.Dialogs;
import com.vellevia.android.custom_views.LazyLoadingCircularImageView;
import com.vellevia.android.custom_views.LazyLoadingImageView;
import com.vellevia.android.fbmvideo.utils.GAStatistics;
import com.vellevia.android.fonts.TypeFaces;
import com.vellevia.android.tasks.AsyncWaitingNetworkTask;
import com.vellevia.android.tasks.CheckEmailExistanceTask;
import com.vellevia.android.utils.UiUtils;
import com.vellevia.models.UpdateProfile;
import com.vellevia.models.UserProfile;
import com.tapreason.sdk.TapReasonAnnotations;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

@TapReasonAnnotations.TapReasonDontInvokeEventsForListener
public class ActSignupCustom extends BetterActivity implements CompoundButton.OnCheckedChangeListener
{
    /**
     * Starts at the app's default birth date so the picker opens there, but getUserProfile sends
     * null until the date field shows text, so this default is never sent on its own.
     */
    private Date birthDate = VelleviaConstants.DEFAULT_DATE_OF_BIRTH().getTime();
    /**
     * Read by getUserProfile when building the request; onCreate overwrites it at random, then the
     * radios and the gender dialog keep it current.
     */
    private boolean isMale = true;
    /**
     * Keys passed to showDialog and matched in onCreateDialog.
     */
    private static final int DATE_DIALOG_ID = 1, MALE_FEMALE_DIALOG_ID = 2;
    /**
     * Email from the launching extras, also used by signup's getEmail to tell whether the user
     * changed it.
     */
    private String getDefaultEmail()
    {
        return extras().getString("email");
    }
    // member variables
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        // Builds the date from the picker's parts on top of the current time of day; monthOfYear
        // is zero-based like Calendar.MONTH, so March arrives as 2 and is stored as is. It then
        // refreshes the text field and opens the gender dialog, so choosing a date leads straight
        // into choosing a gender.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.YEAR, year);
            cal.set(Calendar.MONTH, monthOfYear);
            cal.set(Calendar.DATE, dayOfMonth);
            ActSignupCustom.this.birthDate = cal.getTime();
            updateDateOfBirthField();
            showMaleFemalePicker(findViewById(R.id.radio_male));
        }
    };
    @Override
    protected boolean skipOverridingFonts()
    {
        // Fonts on this screen are set by the explicit fixFont calls in onCreate.
        return true;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v2_act_signup_custom);
        getUserProfile();
        // place the photo below the transparent action bar
        TypedArray styledAttributes = getTheme().obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        int actionBarSize = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        ((ViewGroup.MarginLayoutParams) findViewById(R.id.field_photo).getLayoutParams()).topMargin = (int) (actionBarSize * 1.2f);
        ActionBar actionBar = getActionBar();
        // getActionBar returns null when the theme has no action bar, so styling is skipped then.
        if (actionBar != null)
        {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // set fonts and margins
        for (int r : new int[] { R.id.field_fullname, R.id.field_password, R.id.field_dateofbirth, R.id.field_gender_title, R.id.field_gender_title })
        {
            TextView t = findTextViewById(r);
            if (r != R.id.field_gender_title)
            {
                ((LinearLayout.LayoutParams) t.getLayoutParams()).topMargin = UiUtils.toAndroidLength(getApplicationContext(), 30);
            }
            if (CommonUtils.isKindleFire())
            {
                UiUtils.fixFont(t, TypeFaces.createDefaultLight(getActivity()), 30, R.color.white, getActivity());
            }
            else
            {
                UiUtils.fixFont(t, TypeFaces.createDefaultLight(getActivity()), 34, R.color.white, getActivity());
            }
        }
        // translucent white font for email
        UiUtils.fixFont(findTextViewById(R.id.field_email), TypeFaces.createDefaultLight(getActivity()), 34, R.color.v3_99ffffff, getActivity());
        ((LinearLayout.LayoutParams) findTextViewById(R.id.field_email).getLayoutParams()).topMargin = UiUtils.toAndroidLength(getApplicationContext(), 30);
        ((ButtonWithProgressStatus) findViewById(R.id.button)).setBackgroundResource(R.drawable.v3_button_background_white);
        ((ButtonWithProgressStatus) findViewById(R.id.button)).fixTextViewFormat(40, TypeFaces.createDefaultLight(getActivity()), R.color.v3_13a89e);
        ((ButtonWithProgressStatus) findViewById(R.id.button)).setBackgroundColors(R.color.white, R.color.v3_dcdcdc);
        ((ButtonWithProgressStatus) findViewById(R.id.button)).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                signup(v);
            }
        });
        // for radios, set fonts and, on older Android versions, paddings
        UiUtils.fixFont(findRadioButtonById(R.id.radio_male), TypeFaces.createDefaultLight(getActivity()), 30, R.color.white, getActivity());
        UiUtils.fixFont(findRadioButtonById(R.id.radio_female), TypeFaces.createDefaultLight(getActivity()), 30, R.color.white, getActivity());
        // Only on versions before Jelly Bean MR1 do the radios get a 40-unit left padding.
        if (CommonUtils.isAndroidOlderThan(Build.VERSION_CODES.JELLY_BEAN_MR1))
        {
            findRadioButtonById(R.id.radio_male).setPadding(UiUtils.toAndroidLength(getApplicationContext(), 40), 0, 0, 0);
            findRadioButtonById(R.id.radio_female).setPadding(UiUtils.toAndroidLength(getApplicationContext(), 40), 0, 0, 0);
        }
        // mask the password, space the gender wrapper
        getFieldPassword().setTransformationMethod(new PasswordTransformationMethod());
        findViewById(R.id.field_gender_wrapper).setPadding(UiUtils.toAndroidLength(getApplicationContext(), 5), 0, UiUtils.toAndroidLength(getApplicationContext(), 5), 0);
        ((LinearLayout.LayoutParams) findViewById(R.id.field_gender_wrapper).getLayoutParams()).topMargin = UiUtils.toAndroidLength(getApplicationContext(), 30);
        ((LazyLoadingImageView) findViewById(R.id.background)).load(ModelUtils.strFormat("%sv2_welcome_background.jpg", "file:///android_asset/bundled/"), 0);
        // fix the width of container
        Point size = new Point();
        // The container and the button are both sized to 90% of the screen width, e.g. 1080 px
        // becomes Math.round(972.0) = 972 px.
        getWindowManager().getDefaultDisplay().getSize(size);
        View container = findViewById(R.id.container);
        if (container != null)
        {
            container.getLayoutParams().width = Math.round(size.x * 0.90f);
        }
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) findViewById(R.id.button).getLayoutParams();
        params.width = Math.round(size.x * 0.90f);
        // On narrow devices the photo is shrunk to a 60 dp square; height copies width to keep it
        // square.
        if (CommonUtils.isDeviceWidthLessThan(600, this))
        {
            LazyLoadingCircularImageView photo = (LazyLoadingCircularImageView) findViewById(R.id.field_photo);
            photo.getLayoutParams().width = CommonUtils.toPixelsFromDP(60, this);
            photo.getLayoutParams().height = photo.getLayoutParams().width;
        }
        // set email and password passed in the extras
        getFieldEmail().setText(getDefaultEmail());
        getFieldPassword().setText(extras().getString("password"));
        // set male / female 
        findRadioButtonById(R.id.radio_male).setOnCheckedChangeListener(this);
        findRadioButtonById(R.id.radio_female).setOnCheckedChangeListener(this);
        // The default gender is chosen at random, male roughly half the time, and the radios are
        // set to match.
        isMale = Math.random() < 0.5;
        if (Logger.LOG)
        {
            Logger.Log(getClass(), "Default is Male?", isMale);
        }
        if (isMale)
        {
            findRadioButtonById(R.id.radio_male).setChecked(true);
            findRadioButtonById(R.id.radio_female).setChecked(false);
        }
        else
        {
            findRadioButtonById(R.id.radio_male).setChecked(false);
            findRadioButtonById(R.id.radio_female).setChecked(true);
        }
        // date of birth
        getFieldDateOfBirth().setOnFocusChangeListener(new View.OnFocusChangeListener()
        {
            // Gaining focus triggers the field's click handler, so keyboard navigation into the
            // date field acts like tapping it.
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if (hasFocus)
                {
                    v.performClick();
                }
            }
        });
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The up arrow goes to the welcome screen without passing the typed credentials; any other
        // item goes to the superclass.
        boolean res = true;
        switch (item.getItemId())
        {
            case android.R.id.home:
            {
                ActivitiesRouter.gotoWelcome(this, null, null);
                break;
            }
            default:
            {
                res = super.onOptionsItemSelected(item);
            }
        }
        return res;
    }
    @Override
    protected boolean _onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key is consumed (returns true) and routes to the welcome screen; other keys go
        // to the superclass.
        boolean res = true;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            ActivitiesRouter.gotoWelcome(this, null, null);
        }
        else
        {
            res = super._onKeyDown(keyCode, event);
        }
        return res;
    }
    @Override
    public void goBack(View v)
    {
        // Unlike the up arrow and back key, this carries the typed email and password back to the
        // welcome screen.
        ActivitiesRouter.gotoWelcome(this, getFieldEmail().getText().toString(), getFieldPassword().getText().toString());
    }
    // //////////////////////////////////////////////////////////////////////////////
    // /// API CODE
    // //////////////////////////////////////////////////////////////////////////////
    private UserProfile getUserProfile()
    {
        // Captures the fields as they are at call time. The birth date stays null while the date
        // field is empty, and the photo is imageData, an empty array until a photo is chosen.
        UserProfile u = new UserProfile();
        u.setFullname(findEditTextById(R.id.field_fullname).getText().toString());
        u.setEmail(getFieldEmail().getText().toString());
        u.setPassword(getFieldPassword().getText().toString());
        u.setBirthDate(getFieldDateOfBirth().getText().length() == 0 ? null : birthDate);
        u.setMale(isMale);
        u.setPhoto(imageData);
        return u;
    }
    private String getSessionId()
    {
        // Session id from the launching intent, sent with the registration request.
        return getIntent().getExtras().getString("session_id");
    }
    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Called through showDialog; an unknown id yields null. Activity-managed dialogs are
        // created once per id and then reused, so the picker's start date comes from birthDate
        // only the first time it is shown.
        Dialog dialog = null;
        switch (id)
        {
            case DATE_DIALOG_ID:
            {
                Calendar cal = Calendar.getInstance();
                // birthDate starts non-null; the else branch covers it ever being null.
                if (birthDate != null)
                {
                    cal.setTime(birthDate);
                }
                else
                {
                    cal.setTime(VelleviaConstants.DEFAULT_DATE_OF_BIRTH().getTime());
                }
                int year = cal.get(Calendar.YEAR);
                int month = cal.get(Calendar.MONTH);
                int day = cal.get(Calendar.DAY_OF_MONTH);
                dialog = new DatePickerDialog(getActivity(), mDateSetListener, year, month, day);
                dialog.setTitle(R.string.v2_signup_date_of_birth_hint);
                break;
            }
            case MALE_FEMALE_DIALOG_ID:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.v2_gender_title).setItems(R.array.genders, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Item 0 of R.array.genders means male and any other index means female;
                        // the radios are updated to match.
                        isMale = (which == 0);
                        if (isMale)
                        {
                            findRadioButtonById(R.id.radio_male).setChecked(true);
                            findRadioButtonById(R.id.radio_female).setChecked(false);
                        }
                        else
                        {
                            findRadioButtonById(R.id.radio_male).setChecked(false);
                            findRadioButtonById(R.id.radio_female).setChecked(true);
                        }
                    }
                });
                dialog = builder.create();
                break;
            }
        }
        return dialog;
    }
    private void updateDateOfBirthField()
    {
        // The shown text doubles as the marker that a date was picked, which getUserProfile
        // checks.
        getFieldDateOfBirth().setText(CommonUtils.toString(birthDate));
    }
    public void showDatePicker(View v)
    {
        showDialog(DATE_DIALOG_ID);
    }
    public void showTakeOrChoosePhoto(View v)
    {
        // Hides the keyboard before opening the photo chooser; the chosen image comes back in
        // _onActivityResult.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        ActivitiesRouter.showPhotoChooser(this);
    }
    /**
     * Encoded photo sent with the registration; empty until a photo is chosen.
     */
    private byte[] imageData = new byte[] {};
    @Override
    protected void _onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super._onActivityResult(requestCode, resultCode, data);
        // result of the photo chooser
        if (ActivitiesRouter.REQUEST_PHOTO_CHOOSER == requestCode && RESULT_OK == resultCode)
        {
            String imagePath = data.getStringExtra("imagePath");
            if (imagePath != null)
            {
                Bitmap r = CommonUtils.toScaledProfileImage(imagePath);
                imageData = CommonUtils.toJPEG(r);
                LazyLoadingCircularImageView photo = getFieldPhoto();
                photo.setImageBitmap(CommonUtils.toCircular(r));
            }
        }
    }
    private void showMaleFemalePicker(View v)
    {
        showDialog(MALE_FEMALE_DIALOG_ID);
    }
    private LazyLoadingCircularImageView getFieldPhoto()
    {
        return (LazyLoadingCircularImageView) findImageViewById(R.id.field_photo);
    }
    private EditText getFieldDateOfBirth()
    {
        return findEditTextById(R.id.field_dateofbirth);
    }
    private EditText getFieldPassword()
    {
        return findEditTextById(R.id.field_password);
    }
    private TextView getFieldEmail()
    {
        return findTextViewById(R.id.field_email);
    }
    @SuppressWarnings("unused")
    private TextView getFieldName()
    {
        return findTextViewById(R.id.field_fullname);
    }
    public void signup(View v)
    {
        ((ButtonWithProgressStatus) findViewById(R.id.button)).startProgress();
        // The profile is captured once here, so edits made after tapping do not affect this
        // attempt.
        final UserProfile userProfile = getUserProfile();
        new CheckEmailExistanceTask()
        {
            @Override
            protected BetterActivity getActivity()
            {
                return ActSignupCustom.this;
            }
            @Override
            protected void onMailNotExist()
            {
                // Validation runs only once the check reports the address as unused.
                UserProfile.VALIDATION_ERROR validationError = userProfile.validate();
                if (validationError == UserProfile.VALIDATION_ERROR.NONE)
                {
                    Statistics.onSignupCustom(Statistics.SIGNUP_CUSTOM_STEP.CONFIRMATION_SHOWN);
                    Dialogs.showYesNoDialog(
                            getActivity(),
                            getString(R.string.v4_8_signup_confirmation_dialog_title),
                            ModelUtils.strFormat(getString(R.string.v4_8_signup_confirmation_dialog_body), userProfile.getEmail()),
                            getString(R.string.v4_8_signup_confirmation_dialog_yes),
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Statistics.onSignupCustom(Statistics.SIGNUP_CUSTOM_STEP.CONFIRMATION_YES);
                                    // Registration runs in a background task. Name parts come from
                                    // UserProfile, the birth date is sent as a string and the
                                    // gender as "male" or "female".
                                    new AsyncWaitingNetworkTask<Void, Void, UpdateProfile, ActSignupCustom>()
                                    {
                                        @Override
                                        protected ActSignupCustom getActivity()
                                        {
                                            return ActSignupCustom.this;
                                        }
                                        @Override
                                        protected UpdateProfile _doInBackground(Void... params) throws IOException, BusinessException
                                        {
                                            UpdateProfile u = DataHandler.wb_userRegisterOneStep(userProfile.getFirstName(), userProfile.getLastName(), userProfile
                                                    .getEmail(), userProfile.getPassword(), CommonUtils.toString(userProfile.getBirthDate()), CommonUtils
                                                    .getDevice(getActivity()), getSessionId(), userProfile.getPhoto(), (userProfile.isMale() ? 
                                                    		"male" : "female"), getActivity());
                                            // The response gets the local photo bytes and the
                                            // from-signup flag before it is handed on.
                                            u.setPhoto(userProfile.getPhoto());
                                            u.setFromSignup(true);
                                            return u;
                                        }
                                        @Override
                                        protected void _onPostExecute(UpdateProfile updateProfile)
                                        {
                                            super._onPostExecute(updateProfile);
                                            // On success, progress stops on the UI thread, the
                                            // step is recorded and the profile goes to
                                            // onPostConnect; on error only the progress is
                                            // stopped.
                                            if (!hasError())
                                            {
                                                runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {
                                                        ((ButtonWithProgressStatus) findViewById(R.id.button)).stopProgress();
                                                    }
                                                });
                                                Statistics.onSignupCustom(Statistics.SIGNUP_CUSTOM_STEP.COMPLETED);
                                                GAStatistics.onRegisterViaEmail(getActivity(), updateProfile);
                                                onPostConnect(updateProfile);
                                            }
                                            else
                                            {
                                                ((ButtonWithProgressStatus) findViewById(R.id.button)).stopProgress();
                                            }
                                        }
                                    }.executeIt();
                                }
                            },
                            getString(R.string.v4_8_signup_confirmation_dialog_no), new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // Declining records the step, focuses the email field and
                                    // shows the keyboard so the address can be corrected.
                                    Statistics.onSignupCustom(Statistics.SIGNUP_CUSTOM_STEP.CONFIRMATION_NO);
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            getFieldEmail().requestFocus();
                                            CommonUtils.showKeyboard(getActivity(), getFieldEmail());
                                            getFieldEmail().requestFocusFromTouch();
                                            ((ButtonWithProgressStatus) findViewById(R.id.button)).stopProgress();
                                        }
                                    });
                                }
                            });
                }
                else
                {
                    // An invalid profile stops progress and shows a warning whose title and body
                    // come from the validation error.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            ((ButtonWithProgressStatus) findViewById(R.id.button)).stopProgress();
                        }
                    });
                    Statistics.onSignupCustom(Statistics.SIGNUP_CUSTOM_STEP.INVALID_PROFILE);
                    Dialogs.showWarningDialog(getActivity(), getString(validationError.getStringResourceIdTitle()), getString(validationError
                            .getStringResourceIdBody()), null);
                }
            }
            @Override
            protected void onMailExistsButNoPasswordSpecified()
            {
                // The email is already registered: yes goes to the welcome screen with the email
                // prefilled and an empty password, no stays here and refocuses the email field.
                Dialogs.showYesNoDialog(
                        getActivity(),
                        getString(R.string.v4_8_signup_email_exists_dialog_title),
                        ModelUtils.strFormat(getString(R.string.v4_8_signup_email_exists_dialog_body), getEmail(), getEmail()),
                        ModelUtils.strFormat(getString(R.string.v4_8_signup_email_exists_dialog_yes), getEmail()),
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ((ButtonWithProgressStatus) findViewById(R.id.button)).stopProgress();
                                        ActivitiesRouter.gotoWelcome(getActivity(), userProfile.getEmail(), "");
                                    }
                                });
                            }
                        },
                        getString(R.string.v4_8_signup_email_exists_dialog_no), new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ((ButtonWithProgressStatus) findViewById(R.id.button)).stopProgress();
                                        getFieldEmail().requestFocus();
                                        CommonUtils.showKeyboard(getActivity(), getFieldEmail());
                                        getFieldEmail().requestFocusFromTouch();
                                    }
                                });
                            }
                        });
            }
            @Override
            protected String getEmail()
            {
                // Null while the email equals the prefilled one; otherwise the typed email.
                return getDefaultEmail().equals(userProfile.getEmail()) ? null : userProfile.getEmail();
            }
            @Override
            protected String getDefaultPassword()
            {
                return null;
            }
        }.executeIt();
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // A radio becoming checked clears the other one and sets isMale. Unchecks are ignored, so
        // the setChecked(false) on the other radio re-enters here with isChecked false and does
        // nothing.
        switch (buttonView.getId())
        {
            case R.id.radio_female:
            {
                if (isChecked)
                {
                    findRadioButtonById(R.id.radio_male).setChecked(false);
                    findRadioButtonById(R.id.radio_female).setChecked(true);
                    isMale = false;
                }
                break;
            }
            case R.id.radio_male:
            {
                if (isChecked)
                {
                    findRadioButtonById(R.id.radio_male).setChecked(true);
                    findRadioButtonById(R.id.radio_female).setChecked(false);
                    isMale = true;
                }
                break;
            }
        }
    }
}
