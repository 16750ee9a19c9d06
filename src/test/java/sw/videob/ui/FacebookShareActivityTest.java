/*
 * Opens the share screen with a link and a message as extras and checks that the message field is
 * prefilled. It then presses login and answers the SDK's login activity with a cancel. Posting
 * afterwards must end in the need-login error toast. The main looper is idled after each click and
 * result, so the posted work runs before the next step.
 */
package sw.videob.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.Settings;

import sw.videob.R;

/** Post to Facebook without Facebook's servers: the SDK's login starts, and the post ends in the error toast. */
@RunWith(RobolectricTestRunner.class)
public class FacebookShareActivityTest {

    @Test
    public void loginStartsAndPostingOfflineEndsInTheErrorToast() {
        // Keeps any request the SDK makes on this machine.
        Settings.setFacebookDomain("localhost");
        // These extra keys must match the strings the activity reads, character for character, or
        // the field starts empty.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FacebookShareActivity.class)
                .putExtra("shoelacewireless.videobee.ui.FacebookSahreActivity.VIDEO_LINK_TO_SHARE_EXTRA", "http://127.0.0.1/v/1")
                .putExtra("shoelacewireless.videobee.ui.FacebookSahreActivity.MESSAGE_TO_SHARE_EXTRA", "Check out this video");
        FacebookShareActivity activity = Robolectric.buildActivity(FacebookShareActivity.class, intent).setup().get();
        assertEquals("Check out this video",
                ((EditText) activity.findViewById(R.id.facebook_post_message)).getText().toString());

        activity.findViewById(R.id.login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records the started login activity instead of launching it, so the test can
        // inspect it and answer in its place.
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.facebook.LoginActivity", login.getComponent().getClassName());
        // A cancelled result with no data returns to the share screen with no login completed,
        // which sets up the error toast on posting.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();

        activity.findViewById(R.id.facebook_post_status).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.error_need_login_facebook), FeedbackActivityTest.toastText());
    }
}
