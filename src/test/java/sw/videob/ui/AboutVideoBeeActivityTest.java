/*
 * Robolectric test that each link on the about screen starts the expected intent. Four links open
 * ACTION_VIEW intents for URLs from string resources. The feedback link starts FeedbackActivity,
 * and the email link starts a chooser wrapping an ACTION_SENDTO mailto intent.
 */
package sw.videob.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.content.Intent;
import android.net.Uri;

import sw.videob.R;

/** About screen: each link starts its intent. */
@RunWith(RobolectricTestRunner.class)
public class AboutVideoBeeActivityTest {

    @Test
    public void eachLinkOpensItsIntent() {
        // setup() takes the activity through create, start and resume, so the views exist and
        // accept clicks.
        AboutVideoBeeActivity about = Robolectric.buildActivity(AboutVideoBeeActivity.class).setup().get();

        assertView(about, R.id.about_link_give_review, about.getString(R.string.update_url));
        assertView(about, R.id.about_link_visit_us, about.getString(R.string.shoelace_website));
        assertView(about, R.id.about_link_like_us, about.getString(R.string.shoelace_facebook_url));
        assertView(about, R.id.about_link_follow_us, about.getString(R.string.shoelace_twitter_url));

        // getNextStartedActivity removes the intent it returns, so each click's intent is read
        // straight after that click.
        about.findViewById(R.id.about_link_give_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(),
                shadowOf(about).getNextStartedActivity().getComponent().getClassName());

        about.findViewById(R.id.about_link_email_us).performClick();
        Intent chooser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The address comes from a string resource and is compared with a mailto URI built from
        // it, with no fragment.
        assertEquals(Uri.fromParts("mailto", about.getString(R.string.shoelace_email), null), mail.getData());
    }

    /**
     * Clicks one link, then checks that the started intent is ACTION_VIEW and that its data equals
     * the URL parsed into a Uri.
     */
    private static void assertView(AboutVideoBeeActivity about, int link, String url) {
        about.findViewById(link).performClick();
        Intent started = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(url), started.getData());
    }
}
