package com.selrelor.apkinstaller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Lets the user pick an image through the system picker, shrinks it to a
 * low-resolution, compressed JPEG and writes it to the file named by the
 * "out" extra (empty file on failure or cancel).
 */
public class PickImageActivity extends Activity {

    private static final int REQUEST = 71;
    // Longest side of the output image, in pixels.
    private static final int MAX_SIDE = 900;
    // Largest accepted JPEG size, in bytes.
    private static final int MAX_BYTES = 290000;

    public static void pick(Activity from, String outPath) {
        Intent i = new Intent(from, PickImageActivity.class);
        i.putExtra("out", outPath);
        from.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When the activity is recreated, the picker launched earlier is still pending and its
        // result still arrives in onActivityResult, so launching it again would stack a second
        // chooser.
        if (saved != null) return;
        try {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(Intent.createChooser(pick, "Choose a screenshot"), REQUEST);
        } catch (Exception e) {
            done(new byte[0]);
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code != REQUEST) return;
        final Uri uri = (result == RESULT_OK && data != null) ? data.getData() : null;
        if (uri == null) { done(new byte[0]); return; }

        // Decode/scale off the UI thread.
        new Thread(new Runnable() {
            @Override public void run() {
                byte[] out;
                // Throwable also catches OutOfMemoryError from decoding, which then yields an
                // empty result instead of a crash.
                try { out = shrink(uri); } catch (Throwable t) { out = new byte[0]; }
                final byte[] bytes = out;
                runOnUiThread(new Runnable() {
                    @Override public void run() { done(bytes); }
                });
            }
        }).start();
    }

    private byte[] shrink(Uri uri) throws Exception {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, o);
        }
        // A stream that is not a decodable image leaves the bounds unset, so this returns an empty
        // result.
        if (o.outWidth <= 0 || o.outHeight <= 0) return new byte[0];

        BitmapFactory.Options dec = new BitmapFactory.Options();
        int sample = 1;
        int longest = Math.max(o.outWidth, o.outHeight);
        // Doubles the sample size while the decode would still be at least MAX_SIDE. Example: a
        // 4000 px image gets 4 and decodes at 1000 px.
        while (longest / (sample * 2) >= MAX_SIDE) sample *= 2;
        dec.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bmp = BitmapFactory.decodeStream(in, null, dec);
        }
        if (bmp == null) return new byte[0];

        // Continuing the 4000 px example, the decoded longest side of 1000 gives a scale of 0.9,
        // for a final 900 px. An image already within MAX_SIDE keeps scale 1 and is not resized.
        float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bmp.getWidth(), bmp.getHeight()));
        if (scale < 1f) {
            bmp = Bitmap.createScaledBitmap(bmp,
                    Math.max(1, Math.round(bmp.getWidth() * scale)),
                    Math.max(1, Math.round(bmp.getHeight() * scale)), true);
        }

        // Drop quality until the JPEG fits the budget.
        for (int q = 75; q >= 30; q -= 15) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, q, bos);
            if (bos.size() <= MAX_BYTES) return bos.toByteArray();
        }
        return new byte[0];
    }

    private void done(byte[] bytes) {
        try {
            String out = getIntent().getStringExtra("out");
            if (out != null) {
                // The bytes go to a sibling .tmp file first and are then renamed, so the out path
                // never holds a partly written image. The rename result is ignored.
                File f = new File(out + ".tmp");
                try (FileOutputStream fos = new FileOutputStream(f)) { fos.write(bytes); }
                f.renameTo(new File(out));
            }
        } catch (Exception ignored) { }
        // Runs whether or not the write succeeded. Callers only see the file, and an empty one
        // means nothing was picked.
        finish();
    }
}
