/*
 * Builds its layout in code: a horizontal row holding a spinner and then the message text from a
 * string resource.
 */
package ui;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A small dialog with a spinner and a message, shown while the chat page loads. */
public class LoadingDialog extends Dialog {
    public LoadingDialog(Context context, int messageRes) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        // 24dp turned into pixels by display density and truncated by the cast; at density 2.75
        // that is 66 px, at 1.5 it is 36.
        int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        layout.addView(new ProgressBar(context));
        TextView message = new TextView(context);
        message.setText(messageRes);
        // Only a left padding, which spaces the text from the spinner.
        message.setPadding(padding, 0, 0, 0);
        layout.addView(message);
        setContentView(layout);
    }
}
