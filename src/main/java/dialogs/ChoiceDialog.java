/*
 * Builds the dialog from two parallel string-array resources, in which the label at each index
 * pairs with the value at the same index.
 */
package dialogs;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import ads.PrefUtils;

/**
 * A single-choice list of the labels array. The row whose value equals the stored preference
 * {@code prefKey} (when given) is checked; a tap calls the listener with (dialog, label, value),
 * and the listener closes the dialog.
 */
public class ChoiceDialog {

    public interface ChoiceListener {
        void onChoice(DialogInterface dialog, String label, String value);
    }

    public interface OnChoiceListener extends ChoiceListener {
    }

    public void show(Activity activity, int titleRes, int labelsRes, int valuesRes, String prefKey, final ChoiceListener listener) {
        final String[] labels = activity.getResources().getStringArray(labelsRes);
        final String[] values = activity.getResources().getStringArray(valuesRes);
        // A value of -1 leaves every row unchecked. That is what happens when no key is given or
        // when the stored value matches none of the values.
        int checked = -1;
        if (!TextUtils.isEmpty(prefKey)) {
            String current = PrefUtils.getString(activity.getApplicationContext(), prefKey, null);
            for (int i = 0; i < values.length; i++) {
                // There is no break, so a value listed twice selects its last index; a null stored
                // value never matches.
                if (values[i].equals(current)) {
                    checked = i;
                }
            }
        }
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is not dismissed here, so it stays open until the listener
                        // closes it. The same index reads both arrays, so the values array must be
                        // at least as long as the labels array.
                        listener.onChoice(dialog, labels[which], values[which]);
                    }
                })
                .show();
    }
}
