// Stand-in for appcompat-v7's shortened activity class android.support.v7.app.e, the base of the
// app's activities: the same as AppCompatActivity.
package android.support.v7.app;

public class e extends AppCompatActivity {
}
