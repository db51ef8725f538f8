// Stand-in for AppCompatActivity: the support action bar over the framework one, a toolbar as
// the action bar, and up navigation.
package androidx.appcompat.app;

import android.content.Intent;
import android.view.MenuItem;

import androidx.activity.ComponentActivity;
import androidx.appcompat.widget.Toolbar;

public class AppCompatActivity extends ComponentActivity {

    private ActionBar supportActionBar;

    /** The action bar, or null when the window has none and no toolbar was set. */
    public final ActionBar getSupportActionBar() {
        android.app.ActionBar bar = getActionBar();
        if (bar == null) return null;
        if (supportActionBar == null || supportActionBar.bar != bar) {
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }

    /** Makes the toolbar this activity's action bar. The theme must not supply one. */
    public final void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Up navigation: to the manifest's parent activity when there is one, otherwise this
     * activity finishes. Returns true when handled.
     */
    public boolean onSupportNavigateUp() {
        Intent up = getParentActivityIntent();
        if (up != null) {
            navigateUpTo(up);
        } else {
            // With no parent this stub finishes the activity and returns true; AppCompatActivity
            // leaves the activity open and returns false.
            finish();
        }
        return true;
    }

    /** The toolbar's up arrow arrives here as android.R.id.home and goes to onSupportNavigateUp(). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && onSupportNavigateUp()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
