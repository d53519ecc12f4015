/*
 * STAND-IN for a JT/T 808 platform (the management server and the location servers the app
 * reports to). A platform that commands terminals is not rebuilt: this is a plain TCP server on
 * 127.0.0.1 that decodes the frames a terminal sends, answers register (0x0100) with 0x8100 and an
 * auth code it issued, answers authentication (0x0102), heartbeats (0x0002) and location reports
 * (0x0200) with 0x8001, and keeps what it received so a run or a test can show it.
 * With a backend stand-in attached, it refuses to register a device the backend has deleted
 * (result 2) and refuses to authenticate one whose paid time has run out (result 1).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class Jt808PlatformStandIn {

    /** One frame the platform received. */
    public static final class Received {
        public final String deviceId;
        public final int msgId;
        public final int serial;
        public final double latitude;
        public final double longitude;
        public final int satellites;

        Received(String deviceId, int msgId, int serial, double latitude, double longitude, int satellites) {
            this.deviceId = deviceId;
            this.msgId = msgId;
            this.serial = serial;
            this.latitude = latitude;
            this.longitude = longitude;
            this.satellites = satellites;
        }

        @Override
        public String toString() {
            return String.format("0x%04X from %s serial %d%s", msgId, deviceId, serial,
                    msgId == 0x0200 ? String.format(" at %.6f,%.6f (%d satellites)", latitude, longitude, satellites) : "");
        }
    }

    private final BackendStandIn backend;
    private final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    private final AtomicInteger serial = new AtomicInteger();
    private ServerSocket serverSocket;

    public Jt808PlatformStandIn(BackendStandIn backend) {
        this.backend = backend;
    }

    /** Starts on 127.0.0.1 (port 0: a free port); returns the port. */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread worker = new Thread(() -> serve(socket), "jt808-stand-in-conn");
                    worker.setDaemon(true);
                    worker.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "jt808-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    /** Forgets what it received. */
    public void reset() {
        received.clear();
    }

    public List<Received> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    private void serve(Socket socket) {
        // per connection: the auth code issued on it, and whether the terminal authenticated
        String[] issuedCode = {null};
        boolean[] authenticated = {false};
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            boolean inFrame = false;
            int b;
            while ((b = in.read()) != -1) {
                if (b == 0x7E) {
                    if (inFrame && frame.size() > 0) {
                        byte[] reply = handle(unescape(frame.toByteArray()), issuedCode, authenticated);
                        if (reply != null) {
                            out.write(reply);
                            out.flush();
                        }
                        frame.reset();
                        inFrame = false;
                    } else {
                        inFrame = true;
                    }
                } else if (inFrame) {
                    frame.write(b);
                }
            }
        } catch (IOException ignored) {
            // the terminal went away
        }
    }

    private static byte[] unescape(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < data.length; i++) {
            // Any byte after 0x7D other than 0x02 is read as 0x7D here, and a 0x7D at the very end
            // is kept as it is, whereas JT/T 808 defines only the two pairs 0x7D 0x01 and 0x7D
            // 0x02.
            if (data[i] == 0x7D && i + 1 < data.length) {
                out.write(data[++i] == 0x02 ? 0x7E : 0x7D);
            } else {
                out.write(data[i]);
            }
        }
        return out.toByteArray();
    }

    private static String bcd(byte[] data, int offset) {
        StringBuilder digits = new StringBuilder();
        for (int i = offset; i < offset + 6; i++) {
            digits.append((data[i] >> 4) & 0x0F).append(data[i] & 0x0F);
        }
        // a device id of 11 digits is padded to 12 with a leading 0
        return digits.charAt(0) == '0' ? digits.substring(1) : digits.toString();
    }

    private static int bcdByte(byte b) {
        return ((b >> 4) & 0x0F) * 10 + (b & 0x0F);
    }

    /** Handles one unescaped frame (header, body, checksum); returns the escaped reply or null. */
    private byte[] handle(byte[] data, String[] issuedCode, boolean[] authenticated) {
        if (data.length < 13) {
            return null;
        }
        byte check = 0;
        for (int i = 0; i < data.length - 1; i++) {
            check ^= data[i];
        }
        if (check != data[data.length - 1]) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int msgId = buffer.getShort(0) & 0xFFFF;
        // Only the low 10 bits, the body length, are read from the properties word, and the
        // encryption and subpackage bits are ignored. The header is therefore always taken as 12
        // bytes, whereas under JT/T 808 a set subpackage bit adds a 4-byte packet count and number
        // after the serial, so split messages are not reassembled here.
        int length = buffer.getShort(2) & 0x03FF;
        String deviceId = bcd(data, 4);
        int msgSerial = buffer.getShort(10) & 0xFFFF;
        byte[] body = new byte[length];
        System.arraycopy(data, 12, body, 0, Math.min(length, data.length - 13));
        String state = backend != null ? backend.deviceState(deviceId) : "ACTIVE";

        switch (msgId) {
            case 0x0100: {
                received.add(new Received(deviceId, msgId, msgSerial, 0, 0, 0));
                if ("DELETED".equals(state)) {
                    return reply(data, 0x8100, ByteBuffer.allocate(3).putShort((short) msgSerial).put((byte) 2).array());
                }
                String code = "AC" + (100000 + serial.incrementAndGet());
                issuedCode[0] = code;
                byte[] codeBytes = code.getBytes(Charset.forName("GBK"));
                return reply(data, 0x8100, ByteBuffer.allocate(3 + codeBytes.length).putShort((short) msgSerial)
                        .put((byte) 0).put(codeBytes).array());
            }
            case 0x0102: {
                received.add(new Received(deviceId, msgId, msgSerial, 0, 0, 0));
                // The body is checked only against the code issued on this same connection, so a
                // terminal that reconnects and sends a code it got on an earlier connection is
                // answered with result 1. Under JT/T 808, by contrast, a terminal keeps its auth
                // code and authenticates with it on later connections without registering again.
                boolean ok = new String(body, Charset.forName("GBK")).equals(issuedCode[0])
                        && !"EXPIRED".equals(state) && !"DELETED".equals(state);
                authenticated[0] = ok;
                return generalReply(data, msgSerial, msgId, ok ? 0 : 1);
            }
            case 0x0002:
                received.add(new Received(deviceId, msgId, msgSerial, 0, 0, 0));
                return seen(deviceId, data, msgSerial, msgId, authenticated[0]);
            case 0x0200: {
                ByteBuffer b = ByteBuffer.wrap(body);
                // unsigned millionths of a degree; status bit 2 marks south, bit 3 west
                int status = b.getInt(4);
                double latitude = (b.getInt(8) & 0xFFFFFFFFL) / 1_000_000.0 * ((status & 0x04) != 0 ? -1 : 1);
                double longitude = (b.getInt(12) & 0xFFFFFFFFL) / 1_000_000.0 * ((status & 0x08) != 0 ? -1 : 1);
                int satellites = 0;
                for (int i = 28; i + 2 <= body.length; i += 2 + (body[i + 1] & 0xFF)) {
                    if ((body[i] & 0xFF) == 0x31 && i + 2 < body.length) {
                        satellites = body[i + 2] & 0xFF;
                    }
                }
                received.add(new Received(deviceId, msgId, msgSerial, latitude, longitude, satellites));
                System.out.println(String.format("[jt808 stand-in] location report %s %.6f,%.6f at 20%02d-%02d-%02d %02d:%02d:%02d",
                        deviceId, latitude, longitude, bcdByte(body[22]), bcdByte(body[23]), bcdByte(body[24]),
                        bcdByte(body[25]), bcdByte(body[26]), bcdByte(body[27])));
                return seen(deviceId, data, msgSerial, msgId, authenticated[0]);
            }
            default:
                return generalReply(data, msgSerial, msgId, 3);
        }
    }

    private byte[] seen(String deviceId, byte[] request, int msgSerial, int msgId, boolean authenticated) {
        if (authenticated && backend != null) {
            backend.deviceSeen(deviceId);
        }
        return generalReply(request, msgSerial, msgId, authenticated ? 0 : 1);
    }

    private byte[] generalReply(byte[] request, int msgSerial, int msgId, int result) {
        return reply(request, 0x8001, ByteBuffer.allocate(5).putShort((short) msgSerial).putShort((short) msgId)
                .put((byte) result).array());
    }

    /** A frame to the terminal whose header is at the start of request: same phone, own serial. */
    private byte[] reply(byte[] request, int msgId, byte[] body) {
        ByteBuffer frame = ByteBuffer.allocate(12 + body.length);
        frame.putShort((short) msgId).putShort((short) body.length).put(request, 4, 6)
                .putShort((short) serial.incrementAndGet()).put(body);
        return frame(frame.array());
    }

    /** Header and body with their XOR checksum appended, escaped and put between 0x7E flags. */
    public static byte[] frame(byte[] headerAndBody) {
        byte check = 0;
        for (byte b : headerAndBody) {
            check ^= b;
        }
        byte[] checked = Arrays.copyOf(headerAndBody, headerAndBody.length + 1);
        checked[headerAndBody.length] = check;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x7E);
        for (byte b : checked) {
            if (b == 0x7E || b == 0x7D) {
                out.write(0x7D);
                out.write(b == 0x7E ? 0x02 : 0x01);
            } else {
                out.write(b);
            }
        }
        out.write(0x7E);
        return out.toByteArray();
    }
}
