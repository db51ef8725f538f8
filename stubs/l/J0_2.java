// Stand-in for a list popup window: c its list, z the popup, v the handler that runs r (the
// delayed expand action).
package l;

import android.os.Handler;
import android.os.Looper;
import android.widget.PopupWindow;

public class J0_2 {
    public z0_2 c;
    public PopupWindow z;
    public final Handler v = new Handler(Looper.getMainLooper());
    public Runnable r;
}
