// Stand-in for a fragment host callback; no screen of this app hosts fragments, so h() has
// nothing to do.
package androidx.fragment.app;

public class f {
    public void h() {
    }
}
