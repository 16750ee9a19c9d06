/*
 * Drives the master-picking screen on the shadowed radio. Alice's phone hosts a group, a
 * remembered last group is stored in the default preferences, and this phone's service is started
 * and bound, all before the screen opens. The test waits for four list rows, reads headers and
 * addresses alternately, and checks the scan-finished toast. It then clicks a header and a group
 * and checks that only the group closes the screen, returning its nickname and address as extras.
 */
package sw.videob.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import sw.videob.R;
import sw.videob.radio.Radio;
import sw.videob.radio.RadioAdapterShadow;
import sw.videob.radio.RadioServerSocketShadow;
import sw.videob.radio.RadioSocketShadow;

/**
 * The master list: opening it makes the service look for groups; the groups found nearby and the
 * one last joined are listed, and the one picked goes back to the group screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioAdapterShadow.class, RadioSocketShadow.class, RadioServerSocketShadow.class})
public class ConnectToMasterActivityTest {

    // JUnit runs this after every test, failing ones included, so Radio.reset is never skipped.
    @After
    public void tearDown() {
        Radio.reset();
    }

    @Test
    public void listsTheMastersFoundAndReturnsThePickedOne() throws Exception {
        // Alice hosts before this phone starts; alicesGroup ends with Radio.actAs(null), so the
        // calls that follow act for this phone.
        ManageGroupActivityTest.alicesGroup();
        // the group this phone was in last time, not around now
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_group_address", "0D:00:00:00:00:04").putString("last_group_name", "Carol").commit();
        // The service must be started and bound before the activity is built, because the screen
        // binds it while it is being set up.
        ManageGroupActivityTest.startThisPhone();
        ConnectToMasterActivity screen = Robolectric.buildActivity(ConnectToMasterActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);

        // Four rows are expected: a header and Alice under the nearby section, then a header and
        // Carol under the last-joined section. await idles the main looper on wall time until the
        // count holds.
        ManageGroupActivityTest.await(() -> list.getChildCount() == 4);
        String[] rows = new String[4];
        for (int i = 0; i < rows.length; i++) {
            // Even rows are headers, read from header_text; odd rows are groups, read from
            // address. For i = 1 that address view holds "Alice".
            TextView text = (TextView) list.getChildAt(i).findViewById(i % 2 == 0 ? R.id.header_text : R.id.address);
            rows[i] = text.getText().toString();
        }
        assertEquals(screen.getString(R.string.local_new), rows[0]);
        assertEquals("Alice", rows[1]);
        assertEquals(screen.getString(R.string.last_joined), rows[2]);
        assertEquals("Carol", rows[3]);
        // The scan-finished toast must be the latest one shown by the time all four rows exist.
        assertEquals(screen.getString(R.string.finished_scanning), FeedbackActivityTest.toastText());

        // A header is not a group: the list stays open.
        shadowOf(list).performItemClick(0);
        assertFalse(screen.isFinishing());
        // Row 1 is Alice's group, so this click ends the screen with a result.
        shadowOf(list).performItemClick(1);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent picked = shadowOf(screen).getResultIntent();
        // The keys are EXTRA plus a suffix, the same keys that ManageGroupActivityTest sends back
        // when it simulates this screen's result.
        assertEquals("Alice", picked.getStringExtra(ManageGroupActivityTest.EXTRA + "NICKNAME_EXTRA"));
        assertEquals(ManageGroupActivityTest.ALICE, picked.getStringExtra(ManageGroupActivityTest.EXTRA + "ADDRESS_EXTRA"));
    }
}
