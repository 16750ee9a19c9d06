/*
 * Carries a block index and a boosting flag as a type 6 command. The payload is written as a
 * four-byte big-endian int followed by one boolean byte. The no-argument constructor leaves both
 * fields at their defaults until readPayload fills them from a stream.
 */
package sw.videob.data.command;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import sw.videob.bluetooth.Command;

public final class AdvertiseDownloadingBlockCommand extends Command
{
	public int blockIndex;
	public boolean forBoosting;
	
	public AdvertiseDownloadingBlockCommand()
	{
		
	}
	
	public AdvertiseDownloadingBlockCommand(int blockIndex, boolean forBoosting)
	{
		this.blockIndex = blockIndex;
		this.forBoosting = forBoosting;
	}

	@Override
	public final byte getType()
	{
		return 6;
	}

	@Override
	public final void readPayload(DataInputStream dataIn)
			throws IOException
	{
		// Fields must be read in the same order writePayload writes them, five bytes in all.
		blockIndex = dataIn.readInt();
		forBoosting = dataIn.readBoolean();
	}

	@Override
	public final void writePayload(DataOutputStream dataOut)
			throws IOException
	{
		dataOut.writeInt(blockIndex);
		dataOut.writeBoolean(forBoosting);
	}
	
	@Override
	public final String toString()
	{
		return "CMD ADVERTISE_DOWNLOADING_BLOCK (blockIndex = " + blockIndex + " forBoosting = " + forBoosting + ")"; 
	}
}
