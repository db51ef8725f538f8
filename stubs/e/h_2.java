// Stand-in for AppCompatActivity: back dispatcher (h), action bar over the framework one (j, u),
// up navigation (t) and a result registry (j, k) over startActivityForResult.
package e;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.c_2;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.y_2;

import app.callbacks.BackCallbackHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class h_2 extends Activity {

    /** Counter for result registration keys and request codes. */
    public final AtomicInteger j = new AtomicInteger();

    /** Result registry: launchers registered here get their results in onActivityResult. */
    public final ResultRegistry k = new ResultRegistry();

    private final BackDispatcher backDispatcher = new BackDispatcher();
    private ActionBarWrapper actionBarWrapper;

    /** The back dispatcher of this activity. */
    public final BackDispatcher h() {
        return backDispatcher;
    }

    /** The action bar, or null when the window has none and no toolbar was set. */
    public final ActionBarWrapper j() {
        ActionBar bar = getActionBar();
        if (bar == null) return null;
        if (actionBarWrapper == null || actionBarWrapper.bar != bar) {
            actionBarWrapper = new ActionBarWrapper(bar);
        }
        return actionBarWrapper;
    }

    /** Makes the toolbar this activity's action bar. The theme must not supply one. */
    public final void u(Toolbar toolbar) {
        setActionBar(toolbar);
    }

    /**
     * Up navigation: to the manifest's parent activity when there is one, otherwise this
     * activity finishes. Returns true when handled.
     */
    public boolean t() {
        Intent up = getParentActivityIntent();
        if (up != null) {
            navigateUpTo(up);
        } else {
            finish();
        }
        return true;
    }

    /** The toolbar's up arrow arrives here as android.R.id.home and goes to t(). */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && t()) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** An enabled holder consumes the back press; without one the activity handles it. */
    @Override
    public void onBackPressed() {
        if (!backDispatcher.dispatch()) {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!k.dispatch(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Back press holders; the most recently added enabled one gets the press. */
    public static final class BackDispatcher {
        private final ArrayList<BackCallbackHolder> holders = new ArrayList<>();

        public final void a(Object owner, BackCallbackHolder holder) {
            holders.add(holder);
        }

        /** Returns true when an enabled holder took the press. */
        final boolean dispatch() {
            for (int i = holders.size() - 1; i >= 0; i--) {
                BackCallbackHolder holder = holders.get(i);
                if (holder.enabled) {
                    if (holder.callback != null) {
                        holder.callback.a();
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /** The framework action bar under the names the activities call. */
    public static final class ActionBarWrapper {
        final ActionBar bar;

        ActionBarWrapper(ActionBar bar) {
            this.bar = bar;
        }

        /** Shows or hides the up arrow. */
        public final void e0(boolean showUp) {
            bar.setDisplayHomeAsUpEnabled(showUp);
        }

        public final void f0() {
            bar.show();
        }

        /** Replaces the up arrow's drawable. */
        public final void h0(Drawable indicator) {
            bar.setHomeAsUpIndicator(indicator);
        }

        public final void j0(int titleRes) {
            bar.setTitle(titleRes);
        }

        public final void k0(CharSequence title) {
            bar.setTitle(title);
        }
    }

    /** Launchers by request code; a result is parsed by the launcher's contract. */
    public final class ResultRegistry {
        private final HashMap<Integer, c_2> launchers = new HashMap<>();

        /**
         * Registers a launcher under key. Its request code comes from j, above the small codes
         * the activities use themselves.
         */
        public final c_2 c(String key, h_2 owner, y_2 contract, ActivityResultCallback callback) {
            int requestCode = 0x10000 + j.getAndIncrement();
            c_2 launcher = new c_2(owner, key, requestCode, contract, callback);
            launchers.put(requestCode, launcher);
            return launcher;
        }

        /** Returns true when the request code belongs to a registered launcher. */
        final boolean dispatch(int requestCode, int resultCode, Intent data) {
            c_2 launcher = launchers.get(requestCode);
            if (launcher == null) return false;
            launcher.deliver(resultCode, data);
            return true;
        }
    }
}
