/*
 * Stand-in for the native engine's launcher activity, which can't run here. On a phone the engine
 * renders the game into this activity's SurfaceView, the view every bridge looks up; here the
 * activity shows that SurfaceView, full size, and nothing more.
 */
package julz.selrelor.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(new SurfaceView(this));
    }
}
