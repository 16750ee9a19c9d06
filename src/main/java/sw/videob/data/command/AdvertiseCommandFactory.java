/*
 * Supplies a fresh, empty AdvertiseDownloadingBlockCommand on each create call, for readPayload to
 * fill.
 */
package sw.videob.data.command;

import sw.videob.bluetooth.Command;
import sw.videob.bluetooth.CommandFactory;

public final class AdvertiseCommandFactory implements CommandFactory
{
	@Override
	public final Command create()
	{
		return new AdvertiseDownloadingBlockCommand();
	}
}
