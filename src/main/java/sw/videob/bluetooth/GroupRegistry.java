package sw.videob.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import sw.videob.BoostService;
import sw.videob.util.AppLogger;

/**
 * The group side of this device's Bluetooth radio. It listens for peers on every service record,
 * hosts a group (MASTER), discovers masters to join (SLAVE), or both at once (QUICK_CONNECT), and
 * dials a master. Devices running the app carry the suffix computeSignatureSuffix gives for their
 * address at the end of their Bluetooth name; setNickname puts it there and discovery looks for it.
 */
public final class GroupRegistry {
    /**
     * Service records a device listens on, tried in this order by BluetoothConnection.connect.
     */
    public static final String[] serviceUuids = {
            "7f6b0648-10d9-41c9-a718-c9a9f7af9f2d",
            "25efa70a-c751-4101-971b-e7bd2c0ba9a2",
            "73afb594-1d24-4c87-9061-125b2b5305e9" };
    /**
     * Record on which a quick connecting device tells another one it exists. No link is kept: the
     * other device reports this one as a master found (QuickConnectTask).
     */
    static final String quickConnectUuid = "ee702dcd-aabe-42fb-90ac-397849709a35";
    /**
     * Protocol version by peer address.
     */
    public static final Map<String, String> versions = new ConcurrentHashMap<String, String>();
    /**
     * Nickname (Bluetooth name without its signature suffix) by peer address.
     */
    public static final Map<String, String> peerNames = new ConcurrentHashMap<String, String>();

    BluetoothAdapter adapter;
    volatile ConnectionMode mode = ConnectionMode.IDLE;
    BoostService service;
    private final ArrayList<PeerListener> listeners = new ArrayList<PeerListener>();
    private boolean receiverRegistered = false;
    private volatile boolean connectCancelled = false;

    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                connectDevice(GroupRegistry.this, device, true, false);
                if (mode == ConnectionMode.QUICK_CONNECT) {
                    // the device may not have found this one: tell it, off the main thread
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            connectDevice(GroupRegistry.this, device, false, true);
                        }
                    }).start();
                }
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
                service.notifyScanFinished();
            }
        }
    };

    public GroupRegistry(BoostService service, BluetoothAdapter adapter) {
        this.service = service;
        this.adapter = adapter;
    }

    /**
     * Reports a device of the app (its name ends with the suffix of its address) as a master found
     * and/or tells it about this device by dialling its quick connect record.
     */
    static void connectDevice(GroupRegistry registry, BluetoothDevice device, boolean report, boolean poke) {
        String name = device.getName();
        String suffix = registry.service.computeSignatureSuffix(device.getAddress());
        if (name == null || !name.endsWith(suffix)) {
            return;
        }
        if (report) {
            name = name.substring(0, name.length() - suffix.length());
            peerNames.put(device.getAddress(), name);
            registry.service.onMasterFound(name, device.getAddress());
        }
        if (poke) {
            BluetoothSocket socket = null;
            try {
                socket = device.createInsecureRfcommSocketToServiceRecord(UUID.fromString(quickConnectUuid));
                socket.connect();
            } catch (IOException e) {
                AppLogger.error(GroupRegistry.class, "Unable to tell " + device.getAddress() + " about this device");
            } finally {
                try {
                    if (socket != null)
                        socket.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Bluetooth is on: listen for peers, in no group yet.
     */
    public final void start() {
        mode = ConnectionMode.IDLE;
        startScan();
    }

    /**
     * Starts a listener on every service record and on the quick connect record, where none runs.
     * Incoming links are kept only in MASTER and QUICK_CONNECT mode.
     */
    public final synchronized void startScan() {
        for (int i = 0; i <= serviceUuids.length; i++) {
            if (i < listeners.size() && listeners.get(i).isAlive())
                continue;
            PeerListener listener = i < serviceUuids.length ? new PeerListener(this, serviceUuids[i], false)
                    : new PeerListener(this, quickConnectUuid, true);
            if (i < listeners.size())
                listeners.set(i, listener);
            else
                listeners.add(listener);
            listener.start();
        }
    }

    /**
     * Stops listening and discovering. Runs when a peer asks to join (a group takes one slave) and
     * when the service ends. A quick connecting device that a peer joins becomes its master.
     */
    public final synchronized void stop() {
        stopListeners();
        adapter.cancelDiscovery();
        if (receiverRegistered) {
            service.unregisterReceiver(discoveryReceiver);
            receiverRegistered = false;
        }
        if (mode == ConnectionMode.QUICK_CONNECT)
            mode = ConnectionMode.MASTER;
    }

    private void stopListeners() {
        for (PeerListener listener : listeners) {
            listener.shutdown();
        }
        listeners.clear();
    }

    private void startDiscovery() {
        synchronized (this) {
            if (!receiverRegistered) {
                IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
                service.registerReceiver(discoveryReceiver, filter);
                receiverRegistered = true;
            }
        }
        adapter.startDiscovery();
    }

    /**
     * Hosts a group: slaves may join from now on.
     */
    public final void startHosting() {
        mode = ConnectionMode.MASTER;
        service.notifyStartMasterNotification();
    }

    /**
     * Discovers masters to join; each one found goes to BoostService.onMasterFound.
     */
    public final void discoverMasters() {
        mode = ConnectionMode.SLAVE;
        service.startMasterScan();
        startDiscovery();
    }

    /**
     * Quick connect: listens and discovers at once. The first of two devices to join the other
     * becomes its slave (BoostService.onMasterFound schedules the join).
     */
    public final void startQuickConnect() {
        mode = ConnectionMode.QUICK_CONNECT;
        startScan();
        service.startMasterScan();
        startDiscovery();
    }

    /**
     * Leaves quick connect to join a master found.
     */
    public final void pauseDiscovery() {
        mode = ConnectionMode.SLAVE;
        adapter.cancelDiscovery();
    }

    public final void cancelDiscovery() {
        adapter.cancelDiscovery();
    }

    /**
     * Back to no group after leaving, disbanding or a quick disconnect.
     */
    public final void reset() {
        mode = ConnectionMode.IDLE;
        adapter.cancelDiscovery();
    }

    public final boolean isHosting() {
        return mode == ConnectionMode.MASTER;
    }

    public final boolean isQuickConnecting() {
        return mode == ConnectionMode.QUICK_CONNECT;
    }

    /**
     * Dials the master at address. Throws IOException when no service record answers and
     * InterruptedException when cancelConnect was called meanwhile.
     */
    public final BluetoothConnection connect(String address) throws IOException, InterruptedException {
        connectCancelled = false;
        service.notifyJoinStarted();
        BluetoothConnection connection = new BluetoothConnection();
        connection.connect(address);
        if (connectCancelled) {
            if (!connection.isDisconnected())
                connection.disconnect();
            throw new InterruptedException("Connection to " + address + " cancelled");
        }
        if (connection.isDisconnected())
            throw new IOException("Unable to connect to " + address);
        return connection;
    }

    public final void cancelConnect() {
        connectCancelled = true;
    }

    /**
     * The nickname is shown to other devices as this device's Bluetooth name, followed by the
     * signature suffix of its address.
     */
    public final void setNickname(String nickname) {
        adapter.setName(nickname + service.computeSignatureSuffix(adapter.getAddress()));
    }
}
