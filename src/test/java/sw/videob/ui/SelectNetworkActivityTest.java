/*
 * Checks the network-mode screen with Robolectric. The first test binds a real BoostService and
 * reports wifi as connected. It then clicks the five mode buttons in order and, after each click,
 * requires exactly one saved preference and one checked radio button, with the service's transfer
 * mode equal to the button's index. The second test chooses mobile while on wifi, confirms the
 * prompt to turn wifi off and waits for the wifi-off toast. It also checks that the wifi radio's
 * state change happened on the main thread.
 */
package sw.videob.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RadioButton;
import android.widget.TextView;

import sw.videob.BoostService;
import sw.videob.R;

/** Network choice: each of the five modes is saved alone, checked alone and sent to the service as its level. */
@RunWith(RobolectricTestRunner.class)
public class SelectNetworkActivityTest {

    /**
     * PREFS, BUTTONS and RADIOS are parallel arrays: index i names the preference, button and
     * radio of level i.
     */
    private static final String[] PREFS = {"pref_download_none", "pref_download_wifi", "pref_download_cellular",
            "pref_download_dual", "pref_smart_download_dual"};
    private static final int[] BUTTONS = {R.id.button_select_none, R.id.button_select_wifi, R.id.button_select_mobile,
            R.id.button_select_dual, R.id.button_select_smart_dual};
    private static final int[] RADIOS = {R.id.select_networks_none_radio, R.id.select_networks_wifi_radio,
            R.id.select_networks_mobile_radio, R.id.select_networks_dual_radio, R.id.select_networks_smart_dual_radio};

    @Test
    public void eachOfTheFiveModesIsSavedAndSentToTheService() {
        Application app = RuntimeEnvironment.getApplication();
        BoostService service = Robolectric.buildService(BoostService.class).create().get();
        // Registers the service's binder so the activity's bindService gets this instance, whose
        // transfer manager is read below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoostService.class),
                service.onBind(new Intent(app, BoostService.class)));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wifi is reported as connected, so choosing mobile brings up the prompt to turn wifi off.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        SelectNetworkActivity activity = Robolectric.buildActivity(SelectNetworkActivity.class).setup().get();
        // Idles so that work the activity posted during setup runs before the first click.
        shadowOf(Looper.getMainLooper()).idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

        // Level = index: none 0, wifi 1, cellular 2, dual 3, smart dual 4.
        for (int level = 0; level < PREFS.length; level++) {
            activity.findViewById(BUTTONS[level]).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            for (int other = 0; other < PREFS.length; other++) {
                // The preference name serves as the failure message; a missing key reads as false.
                assertEquals(PREFS[other], other == level, prefs.getBoolean(PREFS[other], false));
                assertEquals(PREFS[other], other == level, ((RadioButton) activity.findViewById(RADIOS[other])).isChecked());
            }
            // Clicking the dual button, index 3, must set mode 3.
            assertEquals(PREFS[level], level, service.getTransferManager().getMode());
            if (BUTTONS[level] == R.id.button_select_mobile) {
                // Mobile chosen while on wifi offers to turn wifi off.
                AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
                assertTrue(prompt.isShowing());
                assertEquals(activity.getString(R.string.disconnect_wifi),
                        ((TextView) prompt.findViewById(R.id.dialog_title)).getText().toString());
            }
        }
    }

    @Test
    public void turningWifiOffForMobileEndsWithTheWifiIsOffMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        SelectNetworkActivity activity = Robolectric.buildActivity(SelectNetworkActivity.class).setup().get();
        activity.findViewById(R.id.button_select_mobile).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A one-element array lets the lambda record the thread that changed the wifi radio.
        final Thread[] changedOn = new Thread[1];
        ((RadioButton) activity.findViewById(R.id.select_networks_wifi_radio))
                .setOnCheckedChangeListener((button, checked) -> changedOn[0] = Thread.currentThread());

        // Wifi stays up here, so after the wait the refresh selects wifi again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        String off = activity.getString(R.string.wifi_is_off);
        // Polls up to 200 × 50 ms, or 10 seconds, idling the main looper each round so the toast
        // posted after the background wait can appear.
        for (int i = 0; i < 200 && !ShadowToast.showedCustomToast(off, R.id.toast_text); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(ShadowToast.showedCustomToast(off, R.id.toast_text));
        // If the listener never ran, changedOn[0] stays null and this assertion fails.
        assertEquals(Looper.getMainLooper().getThread(), changedOn[0]);
    }
}
