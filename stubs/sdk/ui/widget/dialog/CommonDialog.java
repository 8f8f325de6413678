// Stand-in for the Xiaomi game SDK's dialog builder, which cannot be had here: a plain dialog
// holding the given layout, placed with the given gravity.
package sdk.ui.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.Window;

public class CommonDialog {
    public static class Builder {
        private final Context mContext;
        private int mGravity = Gravity.CENTER;
        private int mLayoutResId;

        public Builder(Context context) {
            mContext = context;
        }

        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder setContentLayout(int layoutResId) {
            mLayoutResId = layoutResId;
            return this;
        }

        public Dialog create() {
            Dialog dialog = new Dialog(mContext);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(mLayoutResId);
            dialog.getWindow().setGravity(mGravity);
            return dialog;
        }
    }
}
