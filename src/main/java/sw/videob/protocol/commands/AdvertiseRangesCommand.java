/*
 * Command of type 5 that sends a RangeList with a forIncoming flag and an upload rate.
 * RangeList.write and RangeList.read handle the list's own encoding. The boolean and the long
 * follow the list wherever its bytes end, so the two sides stay in step only if both use the same
 * RangeList format.
 */
package sw.videob.protocol.commands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sw.videob.bluetooth.Command;
import sw.videob.util.RangeList;

/**
 * Payload order is the range list, one boolean byte, then an eight-byte upload rate in bit/s;
 * readPayload must keep that order.
 */
public final class AdvertiseRangesCommand extends Command {

	public RangeList ranges;
	public long uploadRate;
	public boolean forIncoming;

	/**
	 * Arguments come in wire order (ranges, flag, rate), not in field declaration order.
	 */
	public AdvertiseRangesCommand(final RangeList ranges, final boolean forIncoming, final long uploadRate) {
		this.ranges = ranges;
		this.forIncoming = forIncoming;
		this.uploadRate = uploadRate;
	}

	public AdvertiseRangesCommand() {
	}

	@Override
	public final byte getType() {
		return 5;
	}

	@Override
	public final void readPayload(final DataInputStream in) throws IOException {

		this.ranges = RangeList.read(in);
		this.forIncoming = in.readBoolean();
		this.uploadRate = in.readLong();

	}

	@Override
	public final void writePayload(final DataOutputStream out) throws IOException {

		// ranges must be set before writing; a null list makes this call throw
		// NullPointerException.
		this.ranges.write(out);
		out.writeBoolean(this.forIncoming);
		out.writeLong(this.uploadRate);
	}

	@Override
	public final String toString() {
		return "CMD ADVERTISE_RANGES (ranges: " + this.ranges.toString() + " forIncoming: " + this.forIncoming + ")";
	}
}
