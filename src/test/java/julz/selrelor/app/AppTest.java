/*
 * Tests app-level behaviour under Robolectric: the launcher intent opens GameActivity with its
 * SurfaceView, label and icons; PickImageActivity runs a chooser for an image and writes a shrunk
 * JPEG, or an empty file, to a given path; and RestartActivity kills the caller's process,
 * relaunches GameActivity and exits. pick drives the whole chooser round trip through shadows, and
 * restartWith blocks System.exit with a SecurityManager so the exit status can be checked.
 */
package julz.selrelor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.ViewGroup;
import com.selrelor.apkinstaller.PickImageActivity;
import com.selrelor.apkinstaller.RestartActivity;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Activity launch() {
        // Checks that the manifest's launcher intent resolves to GameActivity before building the
        // activity from that same intent.
        Intent i = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(GameActivity.class.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(GameActivity.class, i).setup().get();
    }

    @Test
    public void launchShowsTheGameScreenWithLabelAndIcons() {
        Activity game = launch();
        ViewGroup content = game.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof SurfaceView && content.getChildAt(0).isShown());
        PackageManager pm = app.getPackageManager();
        assertEquals(app.getString(R.string.app_name), app.getApplicationInfo().loadLabel(pm).toString());
        assertEquals(R.mipmap.app_icon, app.getApplicationInfo().icon);
        String p = app.getPackageName();
        assertEquals(R.string.app_name, app.getResources().getIdentifier("app_name", "string", p));
        assertEquals(R.mipmap.app_icon, app.getResources().getIdentifier("app_icon", "mipmap", p));
        assertEquals(R.mipmap.app_icon_round, app.getResources().getIdentifier("app_icon_round", "mipmap", p));
    }

    /** Picks through the chooser, answered with the given result; returns the out file's bytes. */
    private byte[] pick(int result, File chosen) throws Exception {
        ShadowBitmapFactory.setAllowInvalidImageData(false); // a device's decoder rejects non-images
        Activity game = launch();
        File out = new File(app.getCacheDir(), "out.jpg");
        PickImageActivity.pick(game, out.getPath());
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(PickImageActivity.class.getName(), started.getComponent().getClassName());
        PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class, started).setup().get();
        IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Intent get = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        assertEquals("image/*", get.getType());
        // The chosen image comes back as a file URI in the result, or as no data when the chooser
        // is cancelled.
        shadowOf(picker).receiveResult(chooser.intent, result,
                chosen == null ? null : new Intent().setData(Uri.fromFile(chosen)));
        // The picker may finish only after posted work runs, so the main looper is idled every 5
        // ms for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!picker.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(picker.isFinishing());
        return Files.readAllBytes(out.toPath());
    }

    private File png(int w, int h) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        // A gradient fills the image so that it is not a single flat colour; the file is named by
        // its width, for example 2400.png.
        g.setPaint(new GradientPaint(0, 0, Color.ORANGE, w, h, Color.BLUE));
        g.fillRect(0, 0, w, h);
        File f = new File(app.getCacheDir(), w + ".png");
        ImageIO.write(img, "png", f);
        return f;
    }

    private static BitmapFactory.Options bounds(byte[] jpeg) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Reads only the width and height, without decoding any pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, o);
        return o;
    }

    @Test
    public void pickShrinksTheChosenImageToASmallJpeg() throws Exception {
        byte[] big = pick(Activity.RESULT_OK, png(2400, 1600));
        // The output must start with the JPEG marker FF D8 and stay within 290_000 bytes.
        assertTrue(big.length <= 290_000 && big[0] == (byte) 0xFF && big[1] == (byte) 0xD8);
        assertEquals(900, bounds(big).outWidth);
        // The ratio is kept: 1600 × 900 / 2400 = 600.
        assertEquals(600, bounds(big).outHeight);
        byte[] small = pick(Activity.RESULT_OK, png(300, 200));
        // A 300 × 200 image keeps its size, so smaller images are not enlarged.
        assertEquals(300, bounds(small).outWidth);
        assertEquals(200, bounds(small).outHeight);
    }

    @Test
    public void cancelOrANonImageLeavesAnEmptyFile() throws Exception {
        assertEquals(0, pick(Activity.RESULT_CANCELED, null).length);
        File text = new File(app.getCacheDir(), "note.png");
        Files.writeString(text.toPath(), "not an image");
        // A text file named .png fails to decode once invalid image data is disallowed, and it
        // also yields an empty file.
        assertEquals(0, pick(Activity.RESULT_OK, text).length);
    }

    /**
     * Stays -1 until checkExit records a status.
     */
    private int exitStatus = -1;

    /** Creates RestartActivity from the intent, its exit blocked and its status kept. */
    private Activity restartWith(Intent intent) {
        SecurityManager old = System.getSecurityManager();
        // checkPermission allows everything else, so only exit is intercepted; checkExit keeps the
        // status and throws so that the test JVM stays up.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) {}
            @Override public void checkExit(int s) { exitStatus = s; throw new SecurityException("exit"); }
        });
        ActivityController<RestartActivity> c = Robolectric.buildActivity(RestartActivity.class, intent);
        try {
            c.create();
            // create() must reach exit; if it returns normally, the test fails.
            fail("did not exit");
        } catch (SecurityException expected) {
        } finally {
            // Restores the previous manager even when the exit was not reached.
            System.setSecurityManager(old);
        }
        return c.get();
    }

    @Test
    public void restartKillsTheCallerStartsTheLauncherAndExits() throws Exception {
        Activity game = launch();
        // The caller's pid, 4321, must travel to RestartActivity as EXTRA_PID, and RestartActivity
        // must run in a process of its own.
        ShadowProcess.setPid(4321);
        RestartActivity.restart(game);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertNotEquals(app.getApplicationInfo().processName,
                app.getPackageManager().getActivityInfo(started.getComponent(), 0).processName);
        assertEquals(4321, started.getIntExtra(RestartActivity.EXTRA_PID, 0));
        // RestartActivity's own pid differs from the caller's, so the check below proves that it
        // killed the caller and not itself.
        ShadowProcess.setPid(4322);
        Activity r = restartWith(started);
        assertEquals(0, exitStatus);
        assertTrue(ShadowProcess.wasKilled(4321) && r.isFinishing());
        Intent launcher = shadowOf(r).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), launcher.getComponent().getClassName());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both NEW_TASK and CLEAR_TASK must be set on the relaunch intent; other flags are
        // ignored.
        assertEquals(flags, launcher.getFlags() & flags);

        ShadowProcess.clearKilledProcesses();
        exitStatus = -1;
        // Without EXTRA_PID, RestartActivity still exits with 0 but kills no process, neither -1
        // nor either pid used above.
        restartWith(new Intent(app, RestartActivity.class));
        assertEquals(0, exitStatus);
        assertFalse(ShadowProcess.wasKilled(-1) || ShadowProcess.wasKilled(4321) || ShadowProcess.wasKilled(4322));
    }
}
