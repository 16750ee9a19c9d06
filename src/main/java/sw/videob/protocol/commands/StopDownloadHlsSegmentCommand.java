/*
 * Command of type 23 whose payload is empty in both directions, so only its type identifies it.
 * requiresAnswer returns true.
 */
package sw.videob.protocol.commands;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import sw.videob.bluetooth.Command;

public final class StopDownloadHlsSegmentCommand extends Command {

	@Override
	public final byte getType() {
		return 23;
	}

	@Override
	public final void readPayload(final DataInputStream in) {

	}

	@Override
	public final void writePayload(final DataOutputStream out) {

	}

	@Override
	public final boolean requiresAnswer() {
		return true;
	}

	@Override
	public final String toString() {
		return "CMD STOP_DOWNLOAD_HLS_SEGMENT";
	}

}
