package sw.videob.bluetooth;

import android.content.Intent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import sw.videob.BoostService;
import sw.videob.BoostServiceBinder;
import sw.videob.command.AcceptJoinCommand;
import sw.videob.command.AcceptJoinFactory;
import sw.videob.command.QuickDisconnectMasterDisbandFactory;
import sw.videob.command.RequestJoinCommand;
import sw.videob.command.RequestJoinFactory;
import sw.videob.util.AppLogger;
import sw.videob.util.BlockingResult;
import sw.videob.util.NetworkUtils;

/**
 * Tracks join state per Bluetooth connection and handles the AcceptJoin (type 9), RequestJoin
 * (type 8) and type 22 commands that addPeer registers on each connection.
 */
public class PeerManager implements CommandHandler {

    /**
     * One monitor shared by every requestAuthorization call. handle() calls notify(), which wakes
     * only one waiter, and each waiter then reads its own peer's responseQueue.
     */
    private static final Object AUTH_LOCK = new Object();

    private BoostService service;
    private boolean initialized = false;
    private HashMap<BluetoothConnection, PeerState> peers = new HashMap<BluetoothConnection, PeerState>();

    /**
     * State for one connection. version holds the protocol version from the peer's
     * AcceptJoinCommand. The fields are read and written outside the peers lock.
     */
    private final class PeerState {
        String name;
        public int version;
        BlockingResult<Boolean> responseQueue = new BlockingResult<Boolean>();
        boolean authorized;
        boolean connected;
    }

    public PeerManager(BoostService service) {
        this.service = service;
    }

    /**
     * Calling this again for a known connection keeps the existing state, but the three command
     * registrations are repeated on every call.
     */
    public final void addPeer(BluetoothConnection connection) {
        synchronized (peers) {
            PeerState state = peers.get(connection);
            if (state == null) {
                state = new PeerState();
                peers.put(connection, state);
            }
        }
        connection.registerCommand((byte) 9, new AcceptJoinFactory(), this);
        connection.registerCommand((byte) 8, new RequestJoinFactory(), this);
        connection.registerCommand((byte) 22, new QuickDisconnectMasterDisbandFactory(), this);
    }

    /**
     * Removes the state under the lock and cancels its pending response outside it. Does nothing
     * for an unknown connection.
     */
    public final void removePeer(BluetoothConnection connection) {
        PeerState state = null;
        synchronized (peers) {
            state = peers.remove(connection);
        }

        if (state != null) {
            state.responseQueue.cancel();
        }
    }

    /**
     * Sends a join request and waits up to 10 s for the answer. Returns true only if the peer
     * accepted. On success the connection moves from the Bluetooth manager to the peer roster. An
     * unknown peer or any exception gives false.
     */
    public final boolean requestAuthorization(BluetoothConnection connection) {
        PeerState state = null;
        boolean result = false;
        synchronized (peers) {
            state = peers.get(connection);
        }
        if (state == null) {
            AppLogger.error(getClass(), "Unable to find peer with address " + connection.getAddress() + " to request authorization");
        } else {
            // Set before the request is sent, so isConnected reports true even if the peer later
            // refuses or never answers.
            state.connected = true;
            connection.sendAsync(new RequestJoinCommand(service.getBinder().getNickname(), 1, service.computeSignatureSuffix(NetworkUtils.getBluetoothAddress())));
            // Wait for the peer's answer, which handle() signals through AUTH_LOCK
            synchronized (AUTH_LOCK) {
                try {
                    // Ends on notify, after 10000 ms, or on a spurious wakeup. An interrupt is
                    // only logged, and the result is still read below.
                    AUTH_LOCK.wait(10000);
                } catch (InterruptedException e) {
                    AppLogger.error(PeerManager.class, "Interrupted while waiting for authorization");
                }
            }
            try {
                result = state.responseQueue.get();
                if (result) {
                    // handle() has already joined the link to the cache exchange.
                    service.getUrlSharer().addPeer(connection);
                }
            } catch (Exception e) {
                // Any exception while reading or acting on the answer counts as a refusal.
                AppLogger.debug(getClass(), "Error while requesting authorization from " + connection.getAddress());
                result = false;
            }
        }
        return result;
    }

    /**
     * Dispatches on command type. Commands from a connection with no state are logged and dropped.
     */
    @Override
    public final void handle(final BluetoothConnection connection, Command command) {
        PeerState state = null;
        synchronized (peers) {
            state = peers.get(connection);
        }
        if (state == null) {
            AppLogger.error(getClass(), "Unable to find peer with address " + connection.getAddress() + " process message");
        } else if (command.getType() == 9) {
            AcceptJoinCommand response = (AcceptJoinCommand) command;
            state.name = response.peerName;
            state.version = response.version;
            if (response.accepted) {
                // The link joins the cache exchange as soon as the answer is handled. A cache
                // command the master sends before that still finds its type unregistered.
                service.getBluetoothManager().attachPeer(connection);
            }
            // The result is stored before notify, so the woken waiter finds it set.
            state.responseQueue.set(response.accepted);
            synchronized (AUTH_LOCK) {
                AUTH_LOCK.notify();
            }
        } else if (command.getType() == 8) {
            AppLogger.error(getClass(), "Received authorization request from " + connection.getAddress());
            // The scanner stops on every incoming join request, including ones that are refused
            // below. A quick connect join is accepted at once, any other is put to the user.
            final boolean quickConnect = service.getScanner().isQuickConnecting();
            service.getScanner().stop();

            final BoostServiceBinder binder = service.getBinder();
            RequestJoinCommand request = (RequestJoinCommand) command;
            final String name = request.requesterName;
            final int protocol = request.version;
            final String address = connection.getAddress();
            final String signature = request.signature;

            // With no binder, the request is dropped without any reply.
            if (binder != null) {
                // Refusal checks run in this order: group full (peer count 1), protocol other than
                // 1, not scanning, bad signature. Each refusal calls refuseSlave on a new thread,
                // so handle() does not wait on it.
                if (binder.getPeerCount() == 1) {
                    AppLogger.error(PeerManager.class, "Group full: Refuse a slave name = " + name);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            binder.refuseSlave(address);
                    }}).start();
                } else if (protocol != 1) {
                    AppLogger.error(PeerManager.class, "Protocol not matched: Refuse a slave name = " + name);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            binder.refuseSlave(address);
                    }}).start();
                } else if (!binder.isMaster()) {
                    AppLogger.error(PeerManager.class, "Quick connect collision: Refuse a slave name = " + name);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            binder.refuseSlave(address);
                    }}).start();
                } else if (!signature.equals(service.computeSignatureSuffix(address))) {
                    AppLogger.error(PeerManager.class, "Signature check failed: Refuse a slave name = " + name);

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            binder.refuseSlave(address);
                    }}).start();
                } else { // Pass to join
                    // Only the name is recorded. authorized stays false until answerJoin runs.
                    state.name = name;
                    if (quickConnect) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                binder.acceptSlave(address);
                            }
                        }).start();
                    } else {
                        // The accept-slave dialog answers with acceptSlave (accept) or refuseSlave (refuse)
                        Intent intent = new Intent("shoelacewireless.videobee.VideoProxyService.ACCEPT_SLAVE_INTENT");
                        intent.putExtra("shoelacewireless.videobee.VideoProxyService.SLAVE_ADDRESS_EXTRA", address);
                        intent.putExtra("shoelacewireless.videobee.VideoProxyService.SLAVE_NAME_EXTRA", name);
                        service.sendBroadcast(intent);
                    }
                }
            }
        } else if (command.getType() == 22) {
            // Type 22: disband and broadcast when master, otherwise cancel a join in progress. The
            // group mode is reset in every case.
            if (service.getBinder().isMaster()) {
                service.getBinder().disbandGroup();
                service.sendBroadcast(new Intent("shoelacewireless.videobee.BoostService.QUICK_DISCONNECT_MASTER_DISBAND_INTENT"));
            } else if (service.getBinder().isJoining()) {
                service.getBinder().cancelJoin();
            }
            service.getBinder().resetGroupMode();
        }
    }

    /**
     * Returns null for an unknown connection or a peer whose name is not set yet.
     */
    public final String getPeerName(BluetoothConnection connection) {
        PeerState state = null;
        synchronized (peers) {
            state = peers.get(connection);
        }
        String result = null;
        if (state != null) {
            result = state.name;
        }
        return result;
    }

    public final boolean isConnected(BluetoothConnection connection) {
        PeerState state = null;
        synchronized (peers) {
            state = peers.get(connection);
        }
        boolean result = false;
        if (state != null) {
            result = state.connected;
        }
        return result;
    }


    /**
     * Answers the join request of the first connection whose address matches, with an
     * AcceptJoinCommand that accepts or refuses it. Returns null if none is found or if the
     * peer was already authorized. authorized is set before sending, so a second call for the same
     * peer returns null.
     */
    public final BluetoothConnection answerJoin(String address, boolean accept) {
        BluetoothConnection result = null;
        PeerState state = null;

        synchronized (peers) {
            Iterator<Map.Entry<BluetoothConnection, PeerState>> iterator = peers.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<BluetoothConnection, PeerState> entry = iterator.next();
                if (entry.getKey().getAddress().equals(address)) {
                    state = entry.getValue();
                    result = entry.getKey();
                    break;
                }
            }
        }

        if (state == null) {
            AppLogger.error(getClass(), "Unable to find peer with address " + address + " to accept it");
            result = null;
        } else if (state.authorized) {
            AppLogger.error(getClass(), "Already authorized");
            result = null;
        } else {
            state.authorized = true;
            // send the response first, so the peer has joined before any cache command reaches it
            result.sendAsync(new AcceptJoinCommand(service.getBinder().getNickname(), accept, 1));
            // On accept, the peer is moved to the roster and marked connected here. The answer
            // carries version 1.
            if (accept) {
                // Move the peer into the list of active peers
                service.getBluetoothManager().attachPeer(result);
                service.getUrlSharer().addPeer(result);
                state.connected = true;
            }
        }
        return result;
    }


    /**
     * Returns -1 for an unknown connection, and 0 until an AcceptJoinCommand has been received.
     */
    public final int getPeerVersion(BluetoothConnection connection) {
        PeerState state = null;
        synchronized (peers) {
            state = peers.get(connection);
        }
        int result = -1;
        if (state != null) {
            result = state.version;
        }
        return result;
    }

}
