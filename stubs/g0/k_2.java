// Stand-in for the recycler's default item animator; g is whether row changes are animated.
// The RecyclerView stand-in rebinds rows without animation either way.
package g0;

public class k_2 {
    public boolean g = true;
}
