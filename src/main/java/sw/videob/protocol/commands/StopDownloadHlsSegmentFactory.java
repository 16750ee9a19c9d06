/*
 * Returns a new StopDownloadHlsSegmentCommand; it has no fields to fill.
 */
package sw.videob.protocol.commands;

import sw.videob.bluetooth.Command;
import sw.videob.bluetooth.CommandFactory;

public final class StopDownloadHlsSegmentFactory implements CommandFactory {

	@Override
	public final Command create() {
		return new StopDownloadHlsSegmentCommand();
	}
}
