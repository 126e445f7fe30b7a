package pl.droidsonroids.gif;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

/**
 * Stand-in for android-gif-drawable's GifDrawable, whose native decoder does not load on the JVM:
 * decodes the given GIF bytes into a drawable of their first frame. Bytes that are no GIF throw
 * IOException.
 */
public class GifDrawable extends BitmapDrawable {

    public GifDrawable(byte[] bytes) throws IOException {
        super(Resources.getSystem(), decode(bytes));
    }

    private static Bitmap decode(byte[] bytes) throws IOException {
        String header = bytes.length >= 6 ? new String(bytes, 0, 6, "US-ASCII") : "";
        if (!header.equals("GIF87a") && !header.equals("GIF89a")) {
            throw new IOException("Not a GIF");
        }
        Bitmap frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (frame == null) {
            throw new IOException("Unreadable GIF");
        }
        return frame;
    }
}
