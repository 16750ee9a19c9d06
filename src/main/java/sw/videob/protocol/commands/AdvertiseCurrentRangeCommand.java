/*
 * Carries two long offsets as a command of type 20. writePayload sends rangeStart and then
 * rangeEnd as two big-endian eight-byte values. readPayload reads them back in the same order,
 * usually into an instance made by the no-argument constructor.
 */
package sw.videob.protocol.commands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sw.videob.bluetooth.Command;

public final class AdvertiseCurrentRangeCommand extends Command {

	public long rangeStart;
	public long rangeEnd;

	public AdvertiseCurrentRangeCommand(final long rangeStart, final long rangeEnd) {
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
	}

	public AdvertiseCurrentRangeCommand() {
	}

	@Override
	public final byte getType() {
		return 20;
	}

	@Override
	public final void readPayload(final DataInputStream in) throws IOException {

		this.rangeStart = in.readLong();
		this.rangeEnd = in.readLong();

	}

	@Override
	public final void writePayload(final DataOutputStream out) throws IOException {

		out.writeLong(this.rangeStart);
		out.writeLong(this.rangeEnd);

	}

	@Override
	public final String toString() {
		return "CMD ADVERTISE_CURRENT_RANGE (" + this.rangeStart + ", " + this.rangeEnd + ")";
	}
}
