/*
 * Calls the app's server and keeps parts of its answers on the device. Every public method except
 * download builds a form of name/value pairs and hands it to post. post sends the form to the
 * configured base URL plus a path, parses the JSON answer, and turns server-reported errors into
 * BusinessException. Calls that change the profile pass their answer through store, which saves it
 * in shared preferences. Conversation calls pass pages of rows through saveRows, which writes them
 * to the database and then broadcasts an update for the thread.
 */
package com.vellevia.android.base.tools;

import android.content.Context;
import android.util.Base64;

import com.alratec.managersdk.OctopusApplication;
import android.content.Intent;

import com.vellevia.android.base.ApplicationConfiguration;
import com.vellevia.android.base.BroadcastMessageHelper;
import com.vellevia.android.sqlite.DatabaseHandler;
import com.vellevia.android.stickers.models.Sticker;
import com.vellevia.models.Conversation;
import com.vellevia.models.ConversationRow;
import com.vellevia.models.LightContact;
import com.vellevia.models.GetProfile;
import com.vellevia.models.UpdateProfile;
import com.vellevia.models.UserProfile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The client of the app's server: form-encoded requests to the base URL of
 * ApplicationConfiguration, JSON answers. An error that the server reports becomes a
 * BusinessException with its message; a failed connection an IOException.
 */
public class DataHandler {

    public static boolean checkEmailExists(String email) throws IOException, BusinessException {
        // optBoolean gives false when the answer has no exists field.
        return post("user/emailExists", "email", email).optBoolean("exists");
    }

    public static UpdateProfile login(String email, String password) throws IOException, BusinessException {
        // The profile is returned without being stored, unlike the profile-changing calls below.
        return new UpdateProfile(post("user/login", "email", email, "password", password));
    }

    public static UpdateProfile wb_userRegisterOneStep(String firstName, String lastName, String email, String password,
                                                       String birthDate, String device, String sessionId, byte[] photo,
                                                       String gender, Context ctx) throws IOException, BusinessException {
        // A null photo is left out of the form; otherwise it is sent as Base64 on one line,
        // because NO_WRAP adds no line breaks.
        return new UpdateProfile(post("user/register", "firstName", firstName, "lastName", lastName, "email", email,
                "password", password, "birthDate", birthDate, "device", device, "sessionId", sessionId,
                "photo", photo == null ? null : Base64.encodeToString(photo, Base64.NO_WRAP), "gender", gender));
    }

    public static GetProfile getProfile(String uid, String accessToken) throws IOException, BusinessException {
        GetProfile profile = new GetProfile(post("user/profile", "uid", uid, "accessToken", accessToken));
        // The profile is saved as the signed-in user's profile before it is returned.
        store(profile);
        return profile;
    }

    /** Sends the full name, birth date, gender and, when there is one, a new photo. */
    public static UpdateProfile updateProfile(String uid, String accessToken, UserProfile profile) throws IOException, BusinessException {
        // gender is sent as male when isMale, else female. A null birth date or photo leaves that
        // field out of the form. The answer replaces the stored profile.
        return store(new UpdateProfile(post("user/update", "uid", uid, "accessToken", accessToken,
                "fullname", profile.getFullname(), "birthDate", CommonUtils.toString(profile.getBirthDate()),
                "gender", profile.isMale() ? "male" : "female",
                "photo", profile.getPhoto() == null ? null : Base64.encodeToString(profile.getPhoto(), Base64.NO_WRAP))));
    }

    public static void logout(String uid, String accessToken) throws IOException, BusinessException {
        post("user/logout", "uid", uid, "accessToken", accessToken);
    }

    public static void requestEmailVerification(String uid, String accessToken) throws IOException, BusinessException {
        post("user/requestVerification", "uid", uid, "accessToken", accessToken);
    }

    public static UpdateProfile facebookConnect(String uid, String accessToken, String facebookToken) throws IOException, BusinessException {
        return store(new UpdateProfile(post("user/facebookConnect", "uid", uid, "accessToken", accessToken, "facebookToken", facebookToken)));
    }

    public static UpdateProfile facebookDisconnect(String uid, String accessToken) throws IOException, BusinessException {
        return store(new UpdateProfile(post("user/facebookDisconnect", "uid", uid, "accessToken", accessToken)));
    }

    public static UpdateProfile phoneRegister(String uid, String accessToken, String phone) throws IOException, BusinessException {
        return store(new UpdateProfile(post("user/phoneRegister", "uid", uid, "accessToken", accessToken, "phone", phone)));
    }

    public static UpdateProfile phoneDeregister(String uid, String accessToken) throws IOException, BusinessException {
        return store(new UpdateProfile(post("user/phoneDeregister", "uid", uid, "accessToken", accessToken)));
    }

    public static JSONArray getStickerFamilies() throws IOException, BusinessException {
        // Null when the answer has no families array.
        return post("stickers").optJSONArray("families");
    }

    /** A session for a user who has not signed in: {uid, accessToken}. */
    public static JSONObject guestLogin() throws IOException, BusinessException {
        return post("guest/login");
    }

    /** Writes what the URL serves into the file. */
    public static void download(String url, File file) throws IOException {
        // This request does not go through post, so no timeouts are set and the body is kept as
        // raw bytes.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            // Parent folders are made first because FileOutputStream does not create missing
            // directories.
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(file)) {
                CommonUtils.copy(in, out);
            }
        } finally {
            connection.disconnect();
        }
    }

    /** The user's conversations; their contacts are kept on the device. */
    public static ArrayList<Conversation> getConversations(String uid, String accessToken) throws IOException, BusinessException {
        JSONArray list = post("conversations", "uid", uid, "accessToken", accessToken).optJSONArray("conversations");
        ArrayList<Conversation> conversations = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            Conversation conversation = new Conversation(list.optJSONObject(i));
            // Each conversation's other user is saved under its thread id, so saveRows can later
            // find the contact for that thread.
            DatabaseHandler.saveThreadContact(conversation.getId(), conversation.getOtherUser());
            conversations.add(conversation);
        }
        return conversations;
    }

    /**
     * Keeps the rows sent after the newest kept one (with none kept, the newest page). True when
     * rows came or older ones are left on the server.
     */
    public static boolean saveNewerSingleConversationRowsFromServerToDatabase(String uid, String accessToken, String threadId)
            throws IOException, BusinessException {
        // The newest sent-on time already kept for the thread; the server returns rows sent after
        // it.
        long after = bounds(threadId).maxSentOn;
        JSONObject answer = post("conversation/newer", "uid", uid, "accessToken", accessToken, "threadId", threadId,
                "after", String.valueOf(after));
        int saved = saveRows(answer, threadId, BroadcastMessageHelper.SINGLE_CONVERSATION_TABLE_UPDATED_WITH_NEWER);
        // bounds is read again after saveRows, so previous reflects any value this answer just
        // stored.
        return saved > 0 || bounds(threadId).previous > 0;
    }

    /** The thread's stored bounds, its rows' cursor closed. */
    private static DatabaseHandler.CursorWithBounds bounds(String threadId) {
        DatabaseHandler.CursorWithBounds kept = DatabaseHandler.getSingleConversation(threadId);
        // Only the bounds are needed, so the cursor is closed at once.
        kept.cursor.close();
        return kept;
    }

    /** Keeps the page of rows sent before the oldest kept one. */
    public static boolean saveOlderSingleConversationRowsFromServerToDatabase(String uid, String accessToken, String threadId)
            throws IOException, BusinessException {
        // before is the oldest kept sent-on time, so the answer holds rows older than that.
        JSONObject answer = post("conversation/older", "uid", uid, "accessToken", accessToken, "threadId", threadId,
                "before", String.valueOf(DatabaseHandler.getMinSentOn(threadId)));
        saveRows(answer, threadId, BroadcastMessageHelper.SINGLE_CONVERSATION_TABLE_UPDATED);
        // Always true, whatever the answer held.
        return true;
    }

    /** Sends a comment (a text or a sticker, maybe in reply to a message) and keeps the new row. */
    public static void sendComment(String uid, String accessToken, String threadId, String text, Sticker sticker, String replyTo)
            throws IOException, BusinessException {
        // A sticker is sent as its family id and em joined by a slash; a null text, sticker or
        // replyTo is left out of the form.
        JSONObject row = post("conversation/comment", "uid", uid, "accessToken", accessToken, "threadId", threadId,
                "text", text, "sticker", sticker == null ? null : sticker.getFamilyId() + "/" + sticker.getEm(), "replyTo", replyTo);
        // The answer is the new row itself, so it is wrapped as {rows:[row]} to reuse saveRows.
        // With no otherUser or previous key in the wrapper, the stored contact is used and the
        // stored bound stays as it is.
        saveRows(new JSONObject(Collections.singletonMap("rows", new JSONArray().put(row))), threadId,
                BroadcastMessageHelper.SINGLE_CONVERSATION_TABLE_UPDATED_WITH_NEWER);
    }

    /** The answer to the question a card asked. */
    public static void userCallback(String uid, String accessToken, String messageId, boolean answer)
            throws IOException, BusinessException {
        // The boolean answer is sent as yes or no.
        post("user/callback", "uid", uid, "accessToken", accessToken, "messageId", messageId, "answer", answer ? "yes" : "no");
    }

    public static void sendContacts(String uid, String accessToken, JSONArray contacts) throws IOException, BusinessException {
        // The whole contacts array is sent as one JSON string field.
        post("contacts", "uid", uid, "accessToken", accessToken, "contacts", contacts.toString());
    }

    public static void messageDelivered(String uid, String accessToken, String threadId, String messageId)
            throws IOException, BusinessException {
        post("conversation/delivered", "uid", uid, "accessToken", accessToken, "threadId", threadId, "messageId", messageId);
    }

    /** Keeps the answer's rows (and its "previous" bound), then announces the change. */
    private static int saveRows(JSONObject answer, String threadId, String announcement) {
        JSONArray rows = answer.optJSONArray("rows");
        // Starts from the stored contact for the thread; it is replaced when the answer carries
        // otherUser, which is then saved for later pages.
        LightContact otherUser = DatabaseHandler.getThreadContact(threadId);
        if (answer.has("otherUser")) {
            otherUser = new LightContact(answer.optJSONObject("otherUser"));
            DatabaseHandler.saveThreadContact(threadId, otherUser);
        }
        for (int i = 0; i < rows.length(); i++) {
            // Every row of the page gets the same contact.
            DatabaseHandler.saveRow(ConversationRow.fromServer(rows.optJSONObject(i), threadId, otherUser));
        }
        if (answer.has("previous")) {
            DatabaseHandler.setPrevious(threadId, answer.optLong("previous"));
        }
        // Sent after all rows are written, so a receiver that reads the database sees the whole
        // page; the intent action is the announcement, and the intent carries threadId.
        BroadcastMessageHelper.sendBroadcastMessage(new Intent(announcement).putExtra("threadId", threadId));
        // The count of rows in the answer, which the newer-rows call uses to decide its result.
        return rows.length();
    }

    /** Keeps the server's answer as the signed-in user's profile. */
    private static <P extends UpdateProfile> P store(P profile) {
        // The generic type hands back the same subtype it was given, e.g. a GetProfile in
        // getProfile.
        VelleviaSharedPreferences.setUserProfile(OctopusApplication.getInstance(), profile);
        return profile;
    }

    /** Posts the named values (null ones left out) and returns the server's JSON answer. */
    static JSONObject post(String path, String... namesAndValues) throws IOException, BusinessException {
        StringBuilder form = new StringBuilder();
        // Pairs are read two at a time, and a trailing name without a value is skipped. Names are
        // not encoded; values are URL-encoded. post(p, "a", "1", "b", null, "c", "x y") sends
        // a=1&c=x+y.
        for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                // The & is added only once the form already has text, so a pair skipped at the
                // start leaves no leading &.
                form.append(form.length() == 0 ? "" : "&").append(namesAndValues[i]).append('=')
                        .append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(ApplicationConfiguration.getBaseUrl() + path).openConnection();
        try {
            // Both timeouts are in milliseconds: 15 s to connect and 30 s to read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // Closing the output stream ends the request body before the response code is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // From status 400 on, the body comes from the error stream, so the server's JSON error
            // can still be parsed.
            JSONObject answer = new JSONObject(read(status >= 400 ? connection.getErrorStream() : connection.getInputStream()));
            if (status >= 400 || answer.has("error")) {
                // The message is the server's error text when present, else e.g. "Server error
                // 500"; a 200 answer with an error field also throws.
                throw new BusinessException(answer.optString("error", "Server error " + status));
            }
            return answer;
        } catch (JSONException e) {
            throw new IOException("Unreadable answer from " + path, e);
        } finally {
            // Runs on every exit, including thrown exceptions.
            connection.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is closed once it has been read, and the bytes are decoded as UTF-8.
        try (InputStream stream = in) {
            CommonUtils.copy(stream, bytes);
        }
        return bytes.toString("UTF-8");
    }
}
