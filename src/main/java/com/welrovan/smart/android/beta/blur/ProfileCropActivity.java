package com.welrovan.smart.android.beta.blur;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import com.welrovan.smart.android.beta.theme.api.AppExecutors;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Makes the lock-screen profile photo from the picked image (the intent's data Uri): the
 * largest centred square, scaled to at most 512 px, saved as filesDir/_avatar.png. Returns
 * RESULT_OK when the file was written, RESULT_CANCELED otherwise.
 */
public class ProfileCropActivity extends Activity {

    private static final int MAX_SIZE = 512;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri source = getIntent().getData();
        if (source == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        final File target = new File(getFilesDir(), "_avatar.png");
        AppExecutors.INSTANCE.executeOnIoThread(() -> {
            boolean ok = crop(source, target);
            AppExecutors.INSTANCE.executeOnMainThread(() -> {
                setResult(ok ? RESULT_OK : RESULT_CANCELED);
                finish();
            });
        });
    }

    private boolean crop(Uri source, File target) {
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(source)) {
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            return false;
        }
        if (bitmap == null) return false;
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        int x = (bitmap.getWidth() - side) / 2;
        int y = (bitmap.getHeight() - side) / 2;
        Bitmap square = Bitmap.createBitmap(bitmap, x, y, side, side);
        if (side > MAX_SIZE) {
            square = Bitmap.createScaledBitmap(square, MAX_SIZE, MAX_SIZE, true);
        }
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            if (!square.compress(Bitmap.CompressFormat.PNG, 100, out)) return false;
        } catch (Exception e) {
            return false;
        }
        // Replaced in one step, so the lock screen never reads a half-written photo.
        return tmp.renameTo(target);
    }
}
