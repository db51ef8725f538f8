// Stand-in for a back press handler: e.h_2's back dispatcher runs it for the enabled holder.
package androidx.activity;

public interface t_2 {
    void a();
}
