package sw.videob.radio;

// Stands in for one phone of a group test: an adapter of its own on the radio (see Radio), and a
// context of its own (preferences, files, broadcasts) in which the app's BoostService runs.
// Broadcasts sent in a phone reach only the receivers registered in it, on the main looper.

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import sw.videob.BoostService;

public final class Phone extends ContextWrapper {
    public final BluetoothAdapter adapter;
    public final BoostService service;
    private final String id;
    private final File dir;
    private final Map<BroadcastReceiver, IntentFilter> receivers = new ConcurrentHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    /** A phone with this Bluetooth address, its service created. */
    public Phone(String id, String address) {
        super(RuntimeEnvironment.getApplication());
        this.id = id;
        this.dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "phone-" + id);
        adapter = Radio.newPhone(address, this);
        act();
        // the app as installed: signed
        PackageInfo app = Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName());
        app.signatures = new Signature[] {new Signature("0123456789abcdef")};
        service = new BoostService();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, service, "attachBaseContext", ClassParameter.from(Context.class, this));
        service.onCreate();
    }

    /** The calling thread (and the threads it starts) acts for this phone from now on. */
    public Phone act() {
        Radio.actAs(adapter);
        return this;
    }

    @Override
    public Context getApplicationContext() {
        return this;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return super.getSharedPreferences(id + "-" + name, mode);
    }

    @Override
    public File getFilesDir() {
        return mkdirs(new File(dir, "files"));
    }

    @Override
    public File getCacheDir() {
        return mkdirs(new File(dir, "cache"));
    }

    @Override
    public File getDatabasePath(String name) {
        return new File(mkdirs(new File(dir, "databases")), name);
    }

    private static File mkdirs(File f) {
        f.mkdirs();
        return f;
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        receivers.put(receiver, filter);
        return null;
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter, int flags) {
        return registerReceiver(receiver, filter);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        receivers.remove(receiver);
    }

    @Override
    public void sendBroadcast(final Intent intent) {
        List<BroadcastReceiver> targets = new ArrayList<>();
        for (Map.Entry<BroadcastReceiver, IntentFilter> r : receivers.entrySet()) {
            if (r.getValue().match(getContentResolver(), intent, false, "Phone") >= 0)
                targets.add(r.getKey());
        }
        for (final BroadcastReceiver receiver : targets) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    BluetoothAdapter caller = Radio.current();
                    act();
                    receiver.onReceive(Phone.this, intent);
                    Radio.actAs(caller);
                }
            });
        }
    }
}
