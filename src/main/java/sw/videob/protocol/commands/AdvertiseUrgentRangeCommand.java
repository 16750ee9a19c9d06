/*
 * Carries two long offsets as a command of type 19, in the same layout as the type 20 range
 * command. writePayload sends urgentStart and then urgentEnd as big-endian eight-byte values.
 * readPayload restores them in that order.
 */
package sw.videob.protocol.commands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sw.videob.bluetooth.Command;

public final class AdvertiseUrgentRangeCommand extends Command {

	public long urgentStart;
	public long urgentEnd;

	public AdvertiseUrgentRangeCommand(final long urgentStart, final long urgentEnd) {
		this.urgentStart = urgentStart;
		this.urgentEnd = urgentEnd;
	}

	public AdvertiseUrgentRangeCommand() {
	}

	@Override
	public final byte getType() {
		return 19;
	}

	@Override
	public final void readPayload(final DataInputStream in) throws IOException {

		this.urgentStart = in.readLong();
		this.urgentEnd = in.readLong();
	}

	@Override
	public final void writePayload(final DataOutputStream out) throws IOException {

		out.writeLong(this.urgentStart);
		out.writeLong(this.urgentEnd);

	}

	@Override
	public final String toString() {
		return "CMD ADVERTISE_URGENT_RANGE" + " (" + this.urgentStart + ", " + this.urgentEnd + ")";
	}

}
