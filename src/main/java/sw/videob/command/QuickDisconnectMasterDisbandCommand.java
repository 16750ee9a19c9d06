/*
 * Type 22 message with an empty payload: both payload methods neither read nor write anything, so
 * the message is fully described by its type code.
 */
package sw.videob.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import sw.videob.bluetooth.Command;

public final class QuickDisconnectMasterDisbandCommand extends Command {
    @Override
    public final byte getType() {
        return 22;
    }

    @Override
    public final void readPayload(DataInputStream dataInputStream) {
    }

    @Override
    public final void writePayload(DataOutputStream dataOutputStream) {
    }

    @Override
    public final String toString() {
        return "CMD COMMAND_QUICK_DISCONNECT_MASTER_DISBAND";
    }
}
