package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;
import android.support.v7.widget.Toolbar;

/**
 * Stand-in for the support library's AppCompatActivity (not served by any registry here): the
 * framework Activity, with the support action-bar calls handed to the framework's own.
 */
public class AppCompatActivity extends Activity {

    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Framework ActionBar, not the support one.
     */
    public ActionBar getSupportActionBar() {
        return getActionBar();
    }
}
