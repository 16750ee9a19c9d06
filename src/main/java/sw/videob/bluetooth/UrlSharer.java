package sw.videob.bluetooth;

import android.content.Intent;
import android.net.Uri;

import java.util.HashSet;

import sw.videob.BoostService;
import sw.videob.command.ProposeUriCommand;
import sw.videob.command.ProposeUriFactory;
import sw.videob.util.AppLogger;
import sw.videob.util.Utils;

/**
 * Maintains a list of peers that have been added via the addPeer() method, sends shared URLs
 * to them and broadcasts URLs proposed by peers.
 */
public final class UrlSharer implements CommandHandler {
    private BoostService service;
    private boolean sharingEnabled = false;
    /**
     * shareUrl iterates this set under its lock, and addPeer and removePeer change it under it.
     */
    private HashSet<BluetoothConnection> sharePeers = new HashSet<BluetoothConnection>();

    public UrlSharer(BoostService service) {
        this.service = service;
    }

    /**
     * If isVideo is true, metadata must be known for url
     */
    public final void shareUrl(String peerAddress, String url, boolean isVideo) {
        // A URL of 65536 or more characters is rejected and nothing is sent.
        if (url.length() > 65535) {
            AppLogger.error(getClass(), "Cannot share a URI that is too long");
        } else {
            if (isVideo) {
                Uri uri = Uri.parse(url);
                // A video URL is sent only if the video cache can fetch its metadata; otherwise the
                // call returns without sending.
                if (service.getVideoCache().fetchMetadata(uri) == null) {
                    AppLogger.error(getClass(), "Cannot share a video URI for which we cannot find the metadata");
                    return;
                }
            }

            ProposeUriCommand command = new ProposeUriCommand(url, isVideo);
            synchronized (sharePeers) {
                for (BluetoothConnection connection : sharePeers) {
                    // A null peerAddress sends to every share peer; otherwise only to connections
                    // with that exact address.
                    if (peerAddress == null || connection.getAddress().equals(peerAddress)) {
                        connection.sendRequest(command);
                    }
                }
            }
        }
    }

    public final void addPeer(BluetoothConnection connection) {
        synchronized (sharePeers) {
            sharePeers.add(connection);
        }
        // Only type 2 is routed to handle(), which is why handle() can cast without checking.
        connection.registerCommand((byte) 2, new ProposeUriFactory(), this);
    }

    /**
     * This method is called when a peer proposes a URI
     */
    @Override
    public final void handle(BluetoothConnection connection, Command command) {
        ProposeUriCommand proposeUriCommand = (ProposeUriCommand) command;

        String nickname = service.getPeerTable().getPeerName(connection);
        String address = connection.getAddress();
        String urlString = proposeUriCommand.uri;
        boolean isVideo = proposeUriCommand.isVideo;

        Uri uri = Uri.parse(urlString);
        // URIs for which Utils.hasUnsupportedScheme returns true are dropped without a broadcast.
        if (Utils.hasUnsupportedScheme(uri)) {
            AppLogger.error(getClass(), "Ignoring evil uri");
        } else {
            Intent intent = new Intent();
            intent.setAction("com.shoelacewireless.videobee.VideoProxyService.SHOW_URL_INTENT");
            // The parsed uri's string form is sent, not the raw string received.
            intent.putExtra("com.shoelacewireless.videobee.VideoProxyService.URL_EXTRA", uri.toString());
            intent.putExtra("com.shoelacewireless.videobee.VideoProxyService.IS_VIDEO_EXTRA", isVideo);
            intent.putExtra("com.shoelacewireless.videobee.UrlSharing.NICKNAME_EXTRA", nickname);
            intent.putExtra("com.shoelacewireless.videobee.UrlSharing.ADDRESS_EXTRA", address);
            service.sendBroadcast(intent);
        }
    }

    public final void removePeer(BluetoothConnection connection) {
        synchronized (sharePeers) {
            sharePeers.remove(connection);
        }
    }

}
