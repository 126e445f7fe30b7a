package com.vellevia.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.vellevia.android.base.tools.CommonUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks the system for an image, copies it to a file of the app and answers that file's path in
 * the extra "imagePath".
 */
public class ActPhotoChooser extends Activity {

    public static final String EXTRA_IMAGE_PATH = "imagePath";
    private static final int REQUEST_GET_CONTENT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GET_CONTENT);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            File photo = new File(getCacheDir(), "photo-" + System.currentTimeMillis() + ".jpg");
            try (InputStream in = getContentResolver().openInputStream(data.getData());
                 OutputStream out = new FileOutputStream(photo)) {
                CommonUtils.copy(in, out);
                setResult(RESULT_OK, new Intent().putExtra(EXTRA_IMAGE_PATH, photo.getAbsolutePath()));
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
