// Stand-in for the recycler's item animator; mSupportsChangeAnimations is whether row changes
// are animated. The RecyclerView stand-in rebinds rows without animation either way.
package androidx.recyclerview.widget;

public class SimpleItemAnimator {
    public boolean mSupportsChangeAnimations = true;
}
