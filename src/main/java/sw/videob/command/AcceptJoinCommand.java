/*
 * Wire message of type 9 answering a join request, carrying the responder's name, an accept flag
 * and a version number. writePayload and readPayload use the same field order (boolean, UTF
 * string, int), which differs from the constructor's argument order.
 */
package sw.videob.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sw.videob.bluetooth.Command;

public final class AcceptJoinCommand extends Command {
    public String peerName;
    public boolean accepted;
    public int version;

    /**
     * Leaves every field at its default, for readPayload to populate.
     */
    public AcceptJoinCommand() {
    }

    public AcceptJoinCommand(String peerName, boolean accepted, int version) {
        super();
        this.peerName = peerName;
        this.accepted = accepted;
        this.version = version;
    }

    @Override
    public final byte getType() {
        return 9;
    }

    @Override
    public final void readPayload(DataInputStream stream) throws IOException {
        this.accepted = stream.readBoolean();
        this.peerName = stream.readUTF();
        this.version = stream.readInt();
    }

    @Override
    public final void writePayload(DataOutputStream stream) throws IOException {
        stream.writeBoolean(this.accepted);
        stream.writeUTF(this.peerName);
        stream.writeInt(this.version);
    }

    @Override
    public final String toString() {
        // Shows only the accept flag, not the name or version.
        return "CMD ACCEPT_JOIN (accepted: " + this.accepted + ")";
    }
}
