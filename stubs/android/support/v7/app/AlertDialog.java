// Stand-in for the support library's AlertDialog: a platform AlertDialog built from the Builder's settings.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {

    protected AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final Context context;
        private CharSequence message;
        private View view;
        private int positiveTextId;
        private DialogInterface.OnClickListener positiveListener;
        private boolean hasPositive;
        private int negativeTextId;
        private DialogInterface.OnClickListener negativeListener;
        private boolean hasNegative;
        private DialogInterface.OnCancelListener cancelListener;
        private boolean cancelable = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            positiveTextId = textId;
            positiveListener = listener;
            hasPositive = true;
            return this;
        }

        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            negativeTextId = textId;
            negativeListener = listener;
            hasNegative = true;
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancelListener = listener;
            return this;
        }

        public Builder setView(View view) {
            this.view = view;
            return this;
        }

        public Builder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public AlertDialog create() {
            // Builds a plain platform dialog on the given context. The support Builder wraps the
            // context in an AppCompat alert theme and lays the dialog out itself.
            AlertDialog dialog = new AlertDialog(context);
            if (message != null) {
                dialog.setMessage(message);
            }
            if (view != null) {
                dialog.setView(view);
            }
            if (hasPositive) {
                dialog.setButton(BUTTON_POSITIVE, context.getText(positiveTextId), positiveListener);
            }
            if (hasNegative) {
                dialog.setButton(BUTTON_NEGATIVE, context.getText(negativeTextId), negativeListener);
            }
            dialog.setOnCancelListener(cancelListener);
            dialog.setCancelable(cancelable);
            if (cancelable) {
                dialog.setCanceledOnTouchOutside(true);
            }
            return dialog;
        }
    }
}
