/*
 * Command of type 21 that carries a content type string and a long length. The string goes first,
 * in DataOutputStream's modified UTF-8 with a two-byte length prefix, and the eight-byte length
 * follows it. readPayload reads both fields in the same order.
 */
package sw.videob.protocol.commands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sw.videob.bluetooth.Command;

public final class FetchMetadataCommand extends Command {

	public String contentType;
	public long length;

	public FetchMetadataCommand(final String contentType, final long length) {
		this.contentType = contentType;
		this.length = length;
	}

	public FetchMetadataCommand() {
	}

	@Override
	public final byte getType() {
		return 21;
	}

	@Override
	public final void readPayload(final DataInputStream in) throws IOException {
		this.contentType = in.readUTF();
		this.length = in.readLong();
	}

	@Override
	public final void writePayload(final DataOutputStream out) throws IOException {
		// contentType must be non-null, and its encoded form must fit in 65535 bytes, or writeUTF
		// throws.
		out.writeUTF(this.contentType);
		out.writeLong(this.length);
	}

	@Override
	public final String toString() {
		return "CMD FETCH METADATA (contenttype = " + this.contentType + " len = " + this.length + ")";

	}
}
