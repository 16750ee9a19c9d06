/*
 * Wire message of type 8 carrying a requester name, a version number and a signature string.
 * Fields are written and read as UTF string, int, UTF string, in the same order as the
 * constructor's arguments, so the two sides must keep this sequence.
 */
package sw.videob.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sw.videob.bluetooth.Command;

public final class RequestJoinCommand extends Command {
    public String signature;
    public String requesterName;
    public int version;

    /**
     * Leaves all three fields at their defaults, for readPayload to populate.
     */
    public RequestJoinCommand() {
    }

    public RequestJoinCommand(String requesterName, int version, String signature) {
        super();
        this.requesterName = requesterName;
        this.version = version;
        this.signature = signature;
    }

    @Override
    public final byte getType() {
        return 8;
    }

    @Override
    public final void readPayload(DataInputStream stream) throws IOException {
        this.requesterName = stream.readUTF();
        this.version = stream.readInt();
        this.signature = stream.readUTF();
    }

    @Override
    public final void writePayload(DataOutputStream stream) throws IOException {
        stream.writeUTF(this.requesterName);
        stream.writeInt(this.version);
        stream.writeUTF(this.signature);
    }

    @Override
    public final String toString() {
        // Prints no field values, so neither the name nor the signature appears in logs.
        return "CMD REQUEST_JOIN";
    }
}
