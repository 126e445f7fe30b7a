package com.vellevia.android.base.localstorage;

import android.content.Context;

import com.vellevia.android.base.tools.CommonUtils;
import com.vellevia.android.stickers.models.Sticker;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The sticker files kept on the device.
 */
public class FileStorageManager {

    /** Where the sticker's GIF (or, with sound, its sound) is kept, whether or not it is there. */
    public static File getStickerFile(Context context, Sticker sticker, boolean sound) {
        return new File(new File(context.getFilesDir(), "stickers"),
                sticker.getFamilyId() + "-" + sticker.getEm() + (sound ? ".sound" : ".gif"));
    }

    /** The sticker's GIF on the device, or null when it is not downloaded yet. */
    public static File getStickerGifAsFile(Context context, Sticker sticker) {
        File file = getStickerFile(context, sticker, false);
        return file.exists() ? file : null;
    }

    public static byte[] fileToByteArray(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(file)) {
            CommonUtils.copy(in, bytes);
        }
        return bytes.toByteArray();
    }
}
