// Stand-in for the fragment manager; only its type is used (BackCallbackHolder's owner).
package androidx.fragment.app;

public class FragmentManager {
}
