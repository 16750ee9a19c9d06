/*
 * Exercises the group screen with this phone and other phones on the shadowed radio. The static
 * helpers, which the other screen tests also use, set up this phone and Alice's group, collect
 * broadcasts, and wait for a condition by idling the main looper on wall time. This phone is
 * Robolectric's adapter with address ME, a signed package and a bound BoostService, with tasks run
 * on fresh threads. Each test clicks a button, then waits until the service state and the visible
 * buttons agree. The tests cover nickname, create and disband; a start with Bluetooth off; and
 * joining Alice's group through a simulated list result, then leaving.
 */
package sw.videob.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import sw.videob.BoostService;
import sw.videob.BoostServiceBinder;
import sw.videob.R;
import sw.videob.radio.Phone;
import sw.videob.radio.Radio;
import sw.videob.radio.RadioAdapterShadow;
import sw.videob.radio.RadioServerSocketShadow;
import sw.videob.radio.RadioSocketShadow;

/**
 * The group screen shows the state the service reports, and its buttons change it: nickname,
 * create (and make visible), disband, join a master picked from the list, leave. The other phones
 * are the app's service on the stand-in radio.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RadioAdapterShadow.class, RadioSocketShadow.class, RadioServerSocketShadow.class})
public class ManageGroupActivityTest {
    // The address given to this phone's adapter; Alice passes it to acceptSlave to let this phone
    // in.
    public static final String ME = "0C:00:00:00:00:03";
    // The address of Alice's phone, which the simulated list result also returns.
    static final String ALICE = "0A:00:00:00:00:01";
    // Prefix for the nickname and address keys of the list screen's result extras.
    static final String EXTRA = "com.shoelacewireless.videobee.ui.ConnectToMasterActivity.";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Runs after every test, failing ones included.
        Radio.reset();
    }

    /**
     * This phone: Robolectric's own Bluetooth adapter on the radio, and the app's service, which
     * the screens bind.
     */
    public static BoostService startThisPhone() {
        return startThisPhone(true);
    }

    /** This phone, its Bluetooth on or off when the service starts. */
    static BoostService startThisPhone(boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        // alicesGroup ends with this same call, so making it here too lets startThisPhone work
        // whichever phone acted last.
        Radio.actAs(null);
        // the app as installed: signed (as the other phones)
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = new Signature[] {new Signature("0123456789abcdef")};
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setAddress(ME);
        // Passing false lets a test see the screen as it is before Bluetooth is on.
        adapter.setEnabled(bluetoothOn);
        BoostService service = Robolectric.buildService(BoostService.class).create().get();
        // Every bind to BoostService now receives this service's binder, so each screen built
        // later talks to the same service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BoostService.class),
                service.onBind(new Intent(app, BoostService.class)));
        // the screens' tasks run on new threads, which act for this phone
        ShadowPausedAsyncTask.overrideExecutor(task -> new Thread(task).start());
        return service;
    }

    /** Another phone, hosting a group as Alice. */
    static Phone alicesGroup() {
        // A second phone named alice, with its own service, at address ALICE.
        Phone alice = new Phone("alice", ALICE);
        BoostServiceBinder binder = alice.service.getBinder();
        binder.setNickname("Alice");
        // The order is listen first, then host, and both happen before the service is returned to
        // this phone.
        binder.startListening();
        binder.hostGroup();
        // Hands acting back to this phone before the caller starts it.
        Radio.actAs(null);
        return alice;
    }

    /** Broadcasts of this action sent in a phone (or the app). */
    public static List<Intent> received(Context context, String action) {
        // A copy-on-write list lets the test read the intents while deliveries are still being
        // added.
        List<Intent> intents = new CopyOnWriteArrayList<>();
        // The receiver is registered on the given context, so passing a Phone collects that
        // phone's broadcasts.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    @Test
    public void nicknameCreateAndDisbandChangeTheGroupState() throws Exception {
        BoostServiceBinder boost = startThisPhone().getBinder();
        ManageGroupActivity screen = Robolectric.buildActivity(ManageGroupActivity.class).setup().get();
        // With no group yet, the status bar says not in group and create, join and nickname are
        // all shown.
        assertEquals(screen.getString(R.string.not_in_group), text(screen, R.id.group_status_bar));
        assertTrue(shown(screen, R.id.button_advertise) && shown(screen, R.id.button_join)
                && shown(screen, R.id.button_update_nickname));

        screen.findViewById(R.id.button_update_nickname).performClick();
        // The latest dialog is the nickname dialog the click just opened.
        AlertDialog nickname = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) nickname.findViewById(R.id.updated_nickname)).setText("Dana");
        nickname.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's work reach the service before the nickname is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Dana", boost.getNickname());

        // Create: the service listens for slaves, then the system is asked to make the phone visible.
        screen.findViewById(R.id.button_advertise).performClick();
        // A one-element array holds the request, because the lambda can only capture an
        // effectively final local; await fills it on the first non-null poll.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        await(() -> (request[0] = shadowOf(screen).getNextStartedActivityForResult()) != null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, request[0].intent.getAction());
        // The scan mode is set before answering, and the result code 120 is how the discoverable
        // request reports its duration in seconds.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setScanMode(BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE);
        shadowOf(screen).receiveResult(request[0].intent, 120, null);
        await(() -> boost.isMaster() && shown(screen, R.id.button_disband));
        // "1 member": the new group holds only this phone.
        assertEquals(String.format(screen.getString(R.string.status_advertised_group), "Dana", "1 member"),
                text(screen, R.id.group_status_bar));
        assertFalse(shown(screen, R.id.button_advertise) || shown(screen, R.id.button_join));

        screen.findViewById(R.id.button_disband).performClick();
        await(() -> !boost.isMaster() && shown(screen, R.id.button_advertise));
        assertEquals(screen.getString(R.string.not_in_group), text(screen, R.id.group_status_bar));
        assertFalse(shown(screen, R.id.button_disband));
    }

    @Test
    public void withBluetoothOffAndNoNicknameYetTheScreenOffersCreateJoinAndNickname() throws Exception {
        startThisPhone(false);
        ManageGroupActivity screen = Robolectric.buildActivity(ManageGroupActivity.class).setup().get();
        assertTrue(shown(screen, R.id.button_advertise) && shown(screen, R.id.button_join)
                && shown(screen, R.id.button_update_nickname) && shown(screen, R.id.button_update_nickname_bottom_divider));
        // With no nickname yet, the line reads "your phone : " plus the no-name string,
        // upper-cased with the US locale.
        assertEquals(screen.getString(R.string.your_phone) + " : "
                + screen.getString(R.string.bluetooth_device_without_name).toUpperCase(Locale.US), text(screen, R.id.my_group));
    }

    @Test
    public void joinsTheMasterPickedThenLeaves() throws Exception {
        Phone alice = alicesGroup();
        // Registered on Alice before the join starts, so that no accept request can be missed.
        List<Intent> asked = received(alice, "shoelacewireless.videobee.VideoProxyService.ACCEPT_SLAVE_INTENT");
        BoostServiceBinder boost = startThisPhone().getBinder();
        ManageGroupActivity screen = Robolectric.buildActivity(ManageGroupActivity.class).setup().get();

        screen.findViewById(R.id.button_join).performClick();
        // Join opens the master list for a result instead of connecting at once.
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(ConnectToMasterActivity.class.getName(), pick.intent.getComponent().getClassName());
        // The list answers with the master picked (ConnectToMasterActivityTest).
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK,
                new Intent().putExtra(EXTRA + "NICKNAME_EXTRA", "Alice").putExtra(EXTRA + "ADDRESS_EXTRA", ALICE));
        // The clock moves by only 1 s, below the 3 s connect watchdog, which is enough to show the
        // joining toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(screen.getString(R.string.joining), FeedbackActivityTest.toastText());

        // Alice must receive exactly one accept request for this phone.
        await(() -> asked.size() == 1);
        // act() makes the call act for Alice, and the next line hands acting back to this phone.
        alice.act().service.getBinder().acceptSlave(ME);
        Radio.actAs(null);
        await(() -> shown(screen, R.id.button_leave));
        assertTrue(boost.isSlave());
        assertEquals(String.format(screen.getString(R.string.toast_connected_to), "Alice"), text(screen, R.id.group_status_bar));
        assertFalse(shown(screen, R.id.button_advertise) || shown(screen, R.id.button_join));

        screen.findViewById(R.id.button_leave).performClick();
        await(() -> !boost.isSlave() && shown(screen, R.id.button_join));
        assertEquals(screen.getString(R.string.not_in_group), text(screen, R.id.group_status_bar));
        // Leaving is complete only when Alice's side also counts zero peers.
        await(() -> alice.service.getBinder().getPeerCount() == 0);
    }

    /**
     * Runs the main looper until the condition holds, without moving its clock, so the links'
     * delayed tasks (such as the 3 s connect watchdog) do not fire early.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives the condition 20 s of wall time before the assertion fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idle runs only the tasks already due, without moving the clock; the sleep gives the
            // other threads time to progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static boolean shown(Activity screen, int id) {
        // True only for VISIBLE; both INVISIBLE and GONE count as hidden.
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
