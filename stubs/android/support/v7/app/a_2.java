// Stand-in for appcompat-v7's shortened action bar type android.support.v7.app.a_2, returned by
// the activity delegate (g): the same as ActionBar.
package android.support.v7.app;

public class a_2 extends ActionBar {
    a_2(android.app.ActionBar bar) {
        super(bar);
    }
}
