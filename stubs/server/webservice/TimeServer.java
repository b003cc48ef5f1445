/*
 * Stand-in for the pool's time servers (0.pool.ntp.org), which these machines cannot reach: a small
 * SNTP responder on this machine (UDP, 127.0.0.1, port 123), where the test JVM's hosts file points
 * the pool's name. It answers from this machine's clock plus an offset that the caller sets, so that
 * the app's clock check sees a device clock that far behind. The web service starts it.
 */
package webservice;

import org.apache.commons.net.ntp.NtpV3Impl;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeStamp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public class TimeServer implements AutoCloseable {

    /** What the server's clock is ahead of this machine's, in milliseconds. */
    public volatile long offset;

    private final DatagramSocket socket;

    TimeServer() throws IOException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", NtpV3Packet.NTP_PORT));
        Thread thread = new Thread(this::answer, "time server");
        thread.setDaemon(true);
        thread.start();
    }

    private void answer() {
        while (!socket.isClosed()) {
            try {
                NtpV3Impl question = new NtpV3Impl();
                DatagramPacket received = question.getDatagramPacket();
                socket.receive(received);
                TimeStamp now = TimeStamp.getNtpTime(System.currentTimeMillis() + offset);
                NtpV3Impl reply = new NtpV3Impl();
                reply.setMode(NtpV3Packet.MODE_SERVER);
                reply.setVersion(question.getVersion());
                reply.setStratum(1);
                reply.setOriginateTimeStamp(question.getTransmitTimeStamp());
                reply.setReferenceTime(now);
                reply.setReceiveTimeStamp(now);
                reply.setTransmitTime(now);
                DatagramPacket answer = reply.getDatagramPacket();
                answer.setSocketAddress(received.getSocketAddress());
                socket.send(answer);
            } catch (IOException e) {
                // the socket was closed, or one answer could not go out
            }
        }
    }

    @Override
    public void close() {
        socket.close();
    }
}
