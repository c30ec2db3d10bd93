package brush.luck.com.brush.dialog;

import android.content.Context;

/**
 * The same confirmation dialog as CustomAlertDialog, under the name some screens use.
 */
public class AlertDialog extends CustomAlertDialog {

    public AlertDialog(Context context) {
        super(context);
    }

    @Override
    public AlertDialog builder() {
        super.builder();
        return this;
    }
}
