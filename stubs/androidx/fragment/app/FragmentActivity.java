// Stand-in for androidx.fragment (not served by the registries reached here): the platform Activity is all the
// code uses of it.
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
