/*
 * Answers DNS over UDP on a free loopback port. The constructor binds the socket, makes the name
 * end in a dot, and starts a daemon thread running serve, which loops until close() closes the
 * socket. Each datagram is parsed with dnsjava's Message, and the reply echoes the question with
 * the QR and AA flags set, adds address records of the asked type or sets NXDOMAIN, and goes back
 * to the sender. address() gives the host:port that callers put in the resolver property.
 */
package sw.videob.util;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * A tiny UDP DNS server on 127.0.0.1 for tests: A and AAAA questions for the served name are
 * answered with the given IPv4 and IPv6 addresses respectively, any other name with NXDOMAIN.
 */
public final class LoopbackDnsServer implements Closeable {
    private final DatagramSocket socket;
    private final String name;
    private final String[] addresses;
    private final Thread thread;

    public LoopbackDnsServer(String name, String... addresses) throws Exception {
        // Port 0 lets the system pick a free port on loopback.
        this.socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        // Question names arrive fully qualified with a trailing dot, so "localhost" is stored as
        // "localhost." to compare equal.
        this.name = name.endsWith(".") ? name : name + ".";
        this.addresses = addresses;
        this.thread = new Thread(this::serve, "LoopbackDnsServer");
        // As a daemon, the thread does not keep the JVM alive if close() is never called.
        this.thread.setDaemon(true);
        this.thread.start();
    }

    /** The value for the videob.dns.server property. */
    public String address() {
        return "127.0.0.1:" + socket.getLocalPort();
    }

    private void serve() {
        // 512 bytes is the classic limit for a DNS message over UDP; the one buffer is reused for
        // every packet.
        byte[] buf = new byte[512];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
                // Only the received length is copied, so bytes left over from an earlier, longer
                // packet are never parsed.
                Message query = new Message(java.util.Arrays.copyOf(packet.getData(), packet.getLength()));
                Record question = query.getQuestion();
                // The reply keeps the query's ID so the client can match it to its question.
                Message answer = new Message(query.getHeader().getID());
                answer.getHeader().setFlag(Flags.QR);
                answer.getHeader().setFlag(Flags.AA);
                answer.addRecord(question, Section.QUESTION);
                if ((question.getType() == Type.A || question.getType() == Type.AAAA)
                        && question.getName().toString().equalsIgnoreCase(name)) {
                    for (String a : addresses) {
                        InetAddress address = InetAddress.getByName(a);
                        if (question.getType() == Type.A && address instanceof Inet4Address) {
                            answer.addRecord(new ARecord(question.getName(), question.getDClass(), 60, address),
                                    Section.ANSWER);
                        } else if (question.getType() == Type.AAAA && address instanceof Inet6Address) {
                            answer.addRecord(new AAAARecord(question.getName(), question.getDClass(), 60, address),
                                    Section.ANSWER);
                        }
                    }
                } else {
                    // Any other name, and any type other than A or AAAA even for the served name,
                    // gets NXDOMAIN.
                    answer.getHeader().setRcode(Rcode.NXDOMAIN);
                }
                byte[] wire = answer.toWire();
                // The reply goes to the address and port the query came from.
                socket.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a packet that is not a DNS query
            }
        }
    }

    @Override
    public void close() {
        // Closing the socket makes the blocked receive throw; the exception is caught, and the
        // loop ends because isClosed is now true.
        socket.close();
    }
}
