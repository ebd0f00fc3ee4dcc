// Stand-in for com.linchaolong.android.imagepicker (not served here): opens the gallery and hands back the picked image as a file Uri. No cropping: setCropImage only records the flag (callers pass false).
package com.linchaolong.android.imagepicker;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImagePicker {
    private static final String TAG = "ImagePicker";
    /** Own request code, outside the codes the app uses (1..5) and within 16 bits. */
    private static final int REQUEST_PICK = 0x3A11;

    public static abstract class Callback {
        /** imageUri is a file:// Uri: getPath() is a readable file. */
        public abstract void onPickImage(Uri imageUri);
    }

    private Callback callback;
    private boolean cropImage;

    public void setCropImage(boolean cropImage) {
        // Cropping is not implemented; the picked image is always handed back whole.
        this.cropImage = cropImage;
    }

    public void startGallery(Activity activity, Callback callback) {
        this.callback = callback;
        try {
            activity.startActivityForResult(pickIntent(activity), REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no gallery app", e);
        }
    }

    public void startGallery(Fragment fragment, Callback callback) {
        this.callback = callback;
        try {
            fragment.startActivityForResult(pickIntent(fragment.getContext()), REQUEST_PICK);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no gallery app", e);
        }
    }

    private static Intent pickIntent(Context context) {
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pick.setType("image/*");
        if (context != null && pick.resolveActivity(context.getPackageManager()) != null) {
            return pick;
        }
        Intent get = new Intent(Intent.ACTION_GET_CONTENT);
        get.setType("image/*");
        get.addCategory(Intent.CATEGORY_OPENABLE);
        return get;
    }

    /** Handles only its own request code; other results are left to the caller. */
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK) return;
        Callback cb = callback;
        callback = null;
        if (cb == null || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri fileUri = toFileUri(activity, data.getData());
        if (fileUri != null) {
            cb.onPickImage(fileUri);
        }
    }

    /** file:// is returned as is; content:// is copied into the cache dir. */
    private static Uri toFileUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath() != null ? Uri.fromFile(new File(uri.getPath())) : null;
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme) || context == null) {
            return null;
        }
        File out = new File(context.getCacheDir(), "image_picker_pick.jpg");
        InputStream in = null;
        OutputStream os = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            if (in == null) return null;
            os = new FileOutputStream(out);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                os.write(buf, 0, n);
            }
            os.flush();
            return Uri.fromFile(out);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "copy of " + uri + " failed", e);
            out.delete();
            return null;
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException ignored) {
            }
            try {
                if (os != null) os.close();
            } catch (IOException ignored) {
            }
        }
    }
}
