package sw.videob.ui;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog; the activity argument is not stored.
 */
final class BrowserActivity$9 implements DialogInterface.OnClickListener {
    BrowserActivity$9(BrowserActivity activity) 
    {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        dialog.dismiss();
    }
}
