package com.vellevia.models;

import android.content.Context;
import android.util.Patterns;

import com.vellevia.android.R;
import com.vellevia.android.core.ModelUtils;

import java.util.Date;

/**
 * The profile as a form edits it, with its local validation.
 */
public class UserProfile {

    public enum VALIDATION_ERROR {
        NONE(0, 0),
        INVALID_NAME(R.string.validation_invalid_name_title, R.string.validation_invalid_name_body),
        INVALID_EMAIL(R.string.validation_invalid_email_title, R.string.validation_invalid_email_body),
        INVALID_PASSWORD(R.string.validation_invalid_password_title, R.string.validation_invalid_password_body);

        private final int title;
        private final int body;

        VALIDATION_ERROR(int title, int body) {
            this.title = title;
            this.body = body;
        }

        public int getStringResourceIdTitle() {
            return title;
        }

        public int getStringResourceIdBody() {
            return body;
        }
    }

    private static final int MIN_PASSWORD_LENGTH = 4;

    private String fullname;
    private String email;
    private String password;
    private Date birthDate;
    private boolean male;
    private byte[] photo;

    /** Name first, then e-mail, then password: the first failing rule is reported. */
    public VALIDATION_ERROR validate() {
        if (fullname == null || fullname.trim().isEmpty()) {
            return VALIDATION_ERROR.INVALID_NAME;
        }
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()) {
            return VALIDATION_ERROR.INVALID_EMAIL;
        }
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            return VALIDATION_ERROR.INVALID_PASSWORD;
        }
        return VALIDATION_ERROR.NONE;
    }

    public String getFirstName() {
        String name = fullname.trim();
        int space = name.indexOf(' ');
        return space < 0 ? name : name.substring(0, space);
    }

    public String getLastName() {
        String name = fullname.trim();
        int space = name.indexOf(' ');
        return space < 0 ? "" : name.substring(space + 1).trim();
    }

    public String getFullname() {
        return fullname;
    }

    /** The first letters of the first and last name, for the avatar shown before the photo. */
    public String getInitials() {
        return ModelUtils.initials(getFirstName(), getLastName());
    }

    /** The avatar colour, always the same for a name. */
    public int getBackgroundColor(Context context) {
        return ModelUtils.avatarColor(context, fullname);
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Date getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(Date birthDate) {
        this.birthDate = birthDate;
    }

    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    public byte[] getPhoto() {
        return photo;
    }

    public void setPhoto(byte[] photo) {
        this.photo = photo;
    }
}
