// Stand-in for androidx.fragment's FragmentActivity (the AndroidX AAR is not served here).
package androidx.fragment.app;

import android.app.Activity;

public class FragmentActivity extends Activity {
}
