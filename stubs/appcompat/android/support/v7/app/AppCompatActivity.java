/*
 * Stand-in for appcompat-v7's AppCompatActivity. The real library is served, but the android.arch
 * libraries it needs are not, so it cannot load here. The app calls only Activity's members.
 */
package android.support.v7.app;

import android.app.Activity;

/**
 * A plain Activity, unlike the library's class, which extends FragmentActivity.
 */
public class AppCompatActivity extends Activity {
}
