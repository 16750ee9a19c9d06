/*
 * Command of type 12 whose payload is empty, so readPayload and writePayload move no bytes.
 * requiresAnswer returns true.
 */
package sw.videob.protocol.commands;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import sw.videob.bluetooth.Command;

public final class StopDownloadCommand extends Command {

	@Override
	public final byte getType() {
		return 12;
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
		return "CMD STOP_DOWNLOAD";
	}

}
