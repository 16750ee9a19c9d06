/*
 * Command of type 3 whose payload is a URI sent with writeUTF. It requires an answer, and the
 * answer carries a RangeList through readAnswer and writeAnswer. An empty string on the wire
 * stands for a null URI in both directions.
 */
package sw.videob.protocol.commands;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sw.videob.bluetooth.Command;
import sw.videob.util.RangeList;

public final class StartDownloadCommand extends Command {

	public String uri;
	public RangeList ranges;

	public StartDownloadCommand(final String uri) {
		this.uri = uri;
	}

	public StartDownloadCommand() {

	}

	@Override
	public final byte getType() {
		return 3;
	}

	@Override
	public final void readPayload(final DataInputStream in) throws IOException {
		this.uri = in.readUTF();
		// Because null is sent as an empty string, a real empty URI arrives as null.
		if (this.uri.equals("")) {
			this.uri = null;
		}
	}

	@Override
	public final void writePayload(final DataOutputStream out) throws IOException {
		if (this.uri == null) {
			out.writeUTF("");
		} else {
			out.writeUTF(this.uri);
		}
	}

	@Override
	public final void readAnswer(final DataInputStream in) throws IOException {
		this.ranges = RangeList.read(in);
	}

	@Override
	public final void writeAnswer(final DataOutputStream out) throws IOException {
		// ranges must be set on the answering side before the answer is written.
		this.ranges.write(out);
	}

	@Override
	public final boolean requiresAnswer() {
		return true;
	}

	@Override
	public final String toString() {
		// URIs longer than 20 characters are cut to their first 20 plus an ellipsis.
		return "CMD START_DOWNLOAD (uri: " + (this.uri != null && this.uri.length() > 20 ? this.uri.substring(0, 20) + "..." : this.uri) + " ranges: " + this.ranges + ")";
	}
}
