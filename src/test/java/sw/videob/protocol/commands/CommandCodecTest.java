/*
 * Checks command payload encoding in two ways: exact bytes for a start-download request and its
 * answer, and a round trip for one sample of each listed command type through its factory. The
 * payload helper writes only a command's payload into a byte array and hex renders bytes as a
 * fixed-width lowercase string, so payloads are compared as text. Since payloads carry no length,
 * each round trip also checks that the reader leaves no byte unread.
 */
package sw.videob.protocol.commands;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;

import sw.videob.bluetooth.Command;
import sw.videob.bluetooth.CommandFactory;
import sw.videob.command.AcceptJoinCommand;
import sw.videob.command.AcceptJoinFactory;
import sw.videob.command.ProposeUriCommand;
import sw.videob.command.ProposeUriFactory;
import sw.videob.command.RequestJoinCommand;
import sw.videob.command.RequestJoinFactory;
import sw.videob.data.command.AdvertiseCommandFactory;
import sw.videob.data.command.AdvertiseDownloadingBlockCommand;
import sw.videob.util.RangeList;

import static org.junit.Assert.assertEquals;

/**
 * The payloads carry no length, so each side must read exactly what the other wrote.
 */
public class CommandCodecTest {

    private static byte[] payload(Command c) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        c.writePayload(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private static String hex(byte[] b) {
        // BigInteger with sign 1 reads the bytes as unsigned, and padding to two digits per byte
        // keeps leading zero bytes, so {0x00, 0x0e} gives "000e" rather than "e"; an empty array
        // gives an empty string.
        return b.length == 0 ? "" : String.format("%0" + (b.length * 2) + "x", new BigInteger(1, b));
    }

    @Test
    public void startDownloadMatchesTheWireFormat() throws IOException {
        StartDownloadCommand request = new StartDownloadCommand("http://x/v.mp4");
        assertEquals("000e" + hex("http://x/v.mp4".getBytes("UTF-8")), hex(payload(request)));

        RangeList ranges = new RangeList();
        ranges.add(0, 511999);
        request.ranges = ranges;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        request.writeAnswer(new DataOutputStream(answer));
        // The answer is a four-byte range count (1), then each range as two eight-byte longs:
        // start 0 and end 511999, which is 0x7cfff.
        assertEquals("00000001" + "0000000000000000" + "000000000007cfff", hex(answer.toByteArray()));

        // Decoded through a command built by the factory, as a receiving side would.
        StartDownloadCommand received = (StartDownloadCommand) new StartDownloadFactory().create();
        received.readAnswer(new DataInputStream(new ByteArrayInputStream(answer.toByteArray())));
        assertEquals(ranges, received.ranges);
    }

    @Test
    public void everyPayloadReadsBackAsWritten() throws IOException {
        RangeList ranges = new RangeList();
        ranges.add(1024000, 1535999);
        // Each row pairs a factory with a sample command, including several commands whose
        // payloads may be empty.
        Object[][] cases = {
                {new ProposeUriFactory(), new ProposeUriCommand("http://x/page", true)},
                {new StartDownloadFactory(), new StartDownloadCommand("http://x/v.mp4")},
                {new AdvertiseRangesFactory(), new AdvertiseRangesCommand(ranges, true, 42L)},
                {new AdvertiseCommandFactory(), new AdvertiseDownloadingBlockCommand(7, true)},
                {new RequestJoinFactory(), new RequestJoinCommand("Bob", 1, " [123]")},
                {new AcceptJoinFactory(), new AcceptJoinCommand("Alice", true, 1)},
                {new StopDownloadFactory(), new StopDownloadCommand()},
                {new AdvertiseUrgentRangeFactory(), new AdvertiseUrgentRangeCommand(512000L, 1023999L)},
                {new AdvertiseCurrentRangeFactory(), new AdvertiseCurrentRangeCommand(0L, 511999L)},
                {new FetchMetadataFactory(), new FetchMetadataCommand("video/mp4", 1200000L)},
                {new sw.videob.command.QuickDisconnectMasterDisbandFactory(), new sw.videob.command.QuickDisconnectMasterDisbandCommand()},
                {new StopDownloadHlsSegmentFactory(), new StopDownloadHlsSegmentCommand()},
        };
        for (Object[] c : cases) {
            Command sent = (Command) c[1];
            byte[] written = payload(sent);
            Command received = ((CommandFactory) c[0]).create();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(written));
            received.readPayload(in);
            // No bytes left over means the reader consumed exactly what the writer wrote.
            assertEquals(sent.toString(), 0, in.available());
            assertEquals(sent.toString(), sent.getType(), received.getType());
            // Re-encoding the received command must give the same bytes, so every field survived
            // the round trip.
            assertEquals(sent.toString(), hex(written), hex(payload(received)));
        }
    }
}
