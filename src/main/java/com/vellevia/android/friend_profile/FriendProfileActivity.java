/*
 * Looks up a stored contact by the network id in the launching extras and shows its name as title
 * and label, with its initials first and its small photo loaded over them when one exists. An
 * unknown id leaves the layout as inflated.
 */
package com.vellevia.android.friend_profile;

import android.os.Bundle;

import com.vellevia.android.R;
import com.vellevia.android.base.BetterActivity;
import com.vellevia.android.custom_views.ProfileLazyLoadingCircularImageView;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.models.LightContact;

/**
 * A contact's profile: the name and photo of the contact whose network id is the extra "actionId".
 */
public class FriendProfileActivity extends BetterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_profile);
        LightContact contact = DatabaseHandler.getContact(extras().getString("actionId"));
        if (contact != null) {
            setTitle(contact.getFullName());
            findTextViewById(R.id.friend_name).setText(contact.getFullName());
            ProfileLazyLoadingCircularImageView photo = (ProfileLazyLoadingCircularImageView) findImageViewById(R.id.friend_photo);
            // Initials go in first, so something is shown while the photo loads and stays there if
            // it fails.
            photo.setFriendInitials(contact.getBackgroundColor(), contact.getInitials());
            if (contact.getProfileImageUrlSmall() != null) {
                // No callbacks are needed; a failed load simply leaves the initials.
                photo.load(contact.getProfileImageUrlSmall(), null, null);
            }
        }
    }
}
