// Stand-in for the support library's FragmentActivity: a plain platform Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        return onRetainCustomNonConfigurationInstance();
    }

    /**
     * Passes the result on to no fragments, unlike the support FragmentActivity.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
