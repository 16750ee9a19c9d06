/*
 * Wire message of type 2 proposing a URI, with a flag saying whether it is video. The payload is
 * the URI as a length-prefixed modified-UTF-8 string followed by one boolean byte, read back in
 * that same order.
 */
package sw.videob.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sw.videob.bluetooth.Command;

public final class ProposeUriCommand extends Command {
    public String uri;
    public boolean isVideo;

    public ProposeUriCommand() {
    }

    public ProposeUriCommand(String uri, boolean isVideo) {
        super();
        this.uri = uri;
        this.isVideo = isVideo;
    }

    @Override
    public final byte getType() {
        return 2;
    }

    @Override
    public final void readPayload(DataInputStream stream) throws IOException {
        this.uri = stream.readUTF();
        this.isVideo = stream.readBoolean();
    }

    @Override
    public final void writePayload(DataOutputStream stream) throws IOException {
        // writeUTF throws UTFDataFormatException when the encoded URI exceeds 65535 bytes.
        stream.writeUTF(this.uri);
        stream.writeBoolean(this.isVideo);
    }

    @Override
    public final String toString() {
        String shown = this.uri;
        // Long URIs are shortened to their first 20 characters plus "...", so a 35-character URI
        // prints as 23 characters.
        if (this.uri.length() > 20) {
            shown = this.uri.substring(0, 20) + "...";
        }

        return "CMD PROPOSE_URI (isVideo: " + this.isVideo + " uri: " + shown + ")";
    }
}
