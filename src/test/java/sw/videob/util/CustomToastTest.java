/*
 * Shows a toast through Utils.showToast and reads it back from Robolectric's latest-toast record.
 * The test checks that the custom view's toast_text carries the message and that the requested top
 * gravity is kept.
 */
package sw.videob.util;

import static org.junit.Assert.assertEquals;

import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import sw.videob.R;

@RunWith(RobolectricTestRunner.class)
public class CustomToastTest {

    @Test
    public void theCustomToastShowsItsText() {
        Utils.showToast(RuntimeEnvironment.getApplication(), "Cache cleared", Toast.LENGTH_SHORT, Gravity.TOP);

        Toast toast = ShadowToast.getLatestToast();
        assertEquals("Cache cleared",
                ((TextView) toast.getView().findViewById(R.id.toast_text)).getText().toString());
        assertEquals(Gravity.TOP, toast.getGravity());
    }
}
