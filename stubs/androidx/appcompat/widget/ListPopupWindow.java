// Stand-in for a list popup window: mDropDownList its list, mPopup the popup, mHandler the handler
// that runs mResizePopupRunnable (the delayed expand action).
package androidx.appcompat.widget;

import android.os.Handler;
import android.os.Looper;
import android.widget.PopupWindow;

public class ListPopupWindow {
    public DropDownListView mDropDownList;
    public PopupWindow mPopup;
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    public Runnable mResizePopupRunnable;
}
