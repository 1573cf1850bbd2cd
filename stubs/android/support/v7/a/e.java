// Stand-in for the support library's AppCompatActivity, under the obfuscated name the app code
// uses: a plain Activity base.
package android.support.v7.a;

import android.app.Activity;

/**
 * The activity base class. The app calls nothing beyond what Activity itself offers.
 */
public class e extends Activity {
}
