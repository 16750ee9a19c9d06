/*
 * Dialog button handler that only dismisses the dialog, without writing a preference or opening
 * anything.
 */
package sw.videob.ui;

import android.content.DialogInterface;

final class FacebookLikeDismissListener implements DialogInterface.OnClickListener {
    FacebookLikeDismissListener(BrowserActivity activity) 
    {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
