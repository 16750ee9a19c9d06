package sw.videob.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sw.videob.bluetooth.Command;

public final class RequestJoinCommand extends Command {
    public String requesterName;
    public String requesterId;
    public int flags;

    public RequestJoinCommand() {
    }

    public RequestJoinCommand(String requesterId, int version, String requesterName) {
        super();
        this.requesterId = requesterId;
        this.flags = version;
        this.requesterName = requesterName;
    }

    @Override
    public final byte getType() {
        return 8;
    }

    @Override
    public final void readPayload(DataInputStream stream) throws IOException {
        this.requesterId = stream.readUTF();
        this.flags = stream.readInt();
        this.requesterName = stream.readUTF();
    }

    @Override
    public final void writePayload(DataOutputStream stream) throws IOException {
        stream.writeUTF(this.requesterId);
        stream.writeInt(this.flags);
        stream.writeUTF(this.requesterName);
    }

    @Override
    public final String toString() {
        return "CMD REQUEST_JOIN";
    }
}
