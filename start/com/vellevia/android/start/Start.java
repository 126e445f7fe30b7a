/*
 * Drives one manual run of the app under Robolectric. start() brings up the server replacement,
 * points the app's configuration at it and builds the first intent, then hands each intent to
 * launch(). launch() creates and settles the activity, prints its texts through the recursive
 * printTexts walk and saves a picture of its window. The intent that an activity starts becomes
 * the next one to launch, so screens are visited in the order the app itself moves through them.
 */
package com.vellevia.android.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.vellevia.android.base.ApplicationConfiguration;
import com.vellevia.server.VelleviaServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Map;

/**
 * The start: starts the server replacement on 127.0.0.1 (system property `port`, default 8080),
 * then does the host's part of starting an activity of the manifest, the way the launcher or
 * `am start` does. System property `activity` names it (".x.Y" is relative to the package;
 * none: the launcher activity), each `extra.KEY=VALUE` becomes a string extra. It runs the main
 * looper, follows the activities that the app itself starts, prints the texts of the visible
 * views, and writes a PNG of each window to target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Caps the chain of launches, so activities that keep starting one another still end the run
     * after five windows.
     */
    private static final int MAX_SCREENS = 5;

    @Test
    public void start() throws Exception {
        VelleviaServer server = VelleviaServer.start(Integer.getInteger("port", 8080));
        // This must happen before the first launch, because the activity's setup in launch may
        // already send requests to the server.
        ApplicationConfiguration.setBaseUrl(server.baseUrl());
        System.out.println("== server replacement on " + server.baseUrl());
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String name = System.getProperty("activity", "");
        if (name.isEmpty()) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            // The manifest must declare a MAIN/LAUNCHER activity in this package; with none, found
            // is empty and get(0) throws, failing the run. When there are several, the first one
            // the package manager lists is taken.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
            name = found.get(0).activityInfo.name;
        } else if (name.startsWith(".")) {
            // For example, in package a.b the name ".c.D" becomes a.b.c.D; a name without a
            // leading dot is taken as a full class name.
            name = app.getPackageName() + name;
        }
        intent.setComponent(new ComponentName(app.getPackageName(), name));
        // Each system property whose key starts with "extra." adds one string extra; for example
        // -Dextra.threadId=t1 puts "threadId" with "t1".
        for (Map.Entry<Object, Object> property : System.getProperties().entrySet()) {
            String key = property.getKey().toString();
            if (key.startsWith("extra.")) {
                intent.putExtra(key.substring("extra.".length()), property.getValue().toString());
            }
        }
        for (int screen = 0; intent != null && screen < MAX_SCREENS; screen++) {
            Activity activity = launch(intent);
            // Robolectric's getNextStartedActivity takes the first intent this activity passed to
            // startActivity, or null when it started none, which ends the loop; any further
            // intents it started are not followed.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity launch(Intent intent) throws Exception {
        // The cast is unchecked because forName returns Class<?>; the named class must be on the
        // test's classpath.
        Class<? extends Activity> activityClass =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // In Robolectric, setup() runs create, start, postCreate, resume and visible, so the
        // window is attached before anything is read from it.
        Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
        // Twenty rounds of idling with 50 ms sleeps give about one second for work done on other
        // threads, such as server answers, to post back to the main looper and run.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The last idle runs whatever was posted during the final sleep.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + activityClass.getName() + " \"" + activity.getTitle() + "\"");
        // The decor view is the window's root, so both the printed texts and the picture cover the
        // whole window.
        View window = activity.getWindow().getDecorView();
        printTexts(window);
        // The file is named after the activity's simple class name, so a second screen of the same
        // class overwrites the first. The target directory must already exist, or FileOutputStream
        // throws.
        File png = new File("target", "start-" + activityClass.getSimpleName() + ".png");
        // Bitmap.createBitmap rejects a zero width or height, so the decor view must have been
        // laid out with a size.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        // GraphicsMode NATIVE is what makes draw produce real pixels here.
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== window: " + png.getAbsolutePath());
        return activity;
    }

    /**
     * The walk visits each view before its children. isShown is false when the view or any
     * ancestor is not visible, so a hidden subtree is skipped as a whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        // Buttons and edit fields are TextView subclasses, so their texts print too; empty texts
        // are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof WebView) {
            // The page content is not rendered here, so only the URL that Robolectric's shadow
            // recorded as last loaded is printed.
            System.out.println("[web page " + shadowOf((WebView) view).getLastLoadedUrl() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
