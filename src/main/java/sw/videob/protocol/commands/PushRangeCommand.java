/*
 * Command of type 7 that moves a block of bytes: a long start offset, an int length, then that
 * many data bytes. readPayload wraps the receive in startDownloadRange and endDownloadRange on the
 * service's stats, using source 0. writePayload wraps the send in startUploadRange and
 * endUploadRange. Because of this, every instance needs a non-null service.
 */
package sw.videob.protocol.commands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import sw.videob.BoostService;
import sw.videob.bluetooth.Command;

public final class PushRangeCommand extends Command {

	public int length;
	public long start;
	public byte[] data;

	private BoostService service;

	/**
	 * Used by the factory; length, start and data stay empty until readPayload fills them.
	 */
	PushRangeCommand(final BoostService service) {
		this.service = service;
	}

	public PushRangeCommand(final BoostService service, final int length, final long start, final byte[] data) {
		this.service = service;
		this.length = length;
		this.start = start;
		this.data = data;
	}

	@Override
	public final byte getType() {
		return 7;
	}

	@Override
	public final void readPayload(final DataInputStream in) throws IOException {

		this.start = in.readLong();
		this.length = in.readInt();
		if (this.length < 0) {
			throw new IOException("Invalid range length " + this.length);
		}

		// the buffer grows with the bytes actually received
		byte[] buffer = new byte[Math.min(this.length, 65536)];

		int read = 0;

		// source 0 is bluetooth
		final int download = this.service.getStats().startDownloadRange(this.start, this.length, 0);

		while (read < this.length) {
			if (read == buffer.length) {
				// Grows only when the buffer is full, by doubling capped at length, with long math
				// to avoid int overflow. Example: length 200000 grows 65536, 131072, then 200000,
				// so data ends up exactly length bytes long.
				buffer = Arrays.copyOf(buffer, (int) Math.min((long) buffer.length * 2, this.length));
			}
			// read may return fewer bytes than asked for, so the loop repeats until length bytes
			// have arrived.
			final int n = in.read(buffer, read, buffer.length - read);
			if (n == -1) {
				throw new IOException("End of stream");
			}
			read += n;
		}
		this.data = buffer;
		this.service.getStats().endDownloadRange(download, this.start, this.data.length, 0);

	}

	@Override
	public final void writePayload(final DataOutputStream out) throws IOException {

		final int upload = this.service.getStats().startUploadRange(this.start, this.length);

		out.writeLong(this.start);
		out.writeInt(this.length);
		// Only the first length bytes of data are sent; data must hold at least that many, or
		// write throws.
		out.write(this.data, 0, this.length);

		this.service.getStats().endUploadRange(upload, this.start, this.length);
	}

	@Override
	public final int getPriority() {
		return 20;
	}

	@Override
	public final String toString() {
		return "CMD PUSH_RANGE (start = " + this.start + " len = " + this.length + ")";
	}
}
