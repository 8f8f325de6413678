// Stand-in for the Xiaomi game SDK's feedback screen, which cannot be had here: a plain screen.
package com.xiaomi.ggsdk.ui;

import android.app.Activity;

public class FeedbackActivity extends Activity {
}
