/*
 * Stand-in for a label printer on the network (a device this project cannot have). It listens on
 * TCP and answers the bytes the driver sends: a status frame for ENQ in the protocol it is given,
 * ACK for each STX..ETX frame and for CAN, and the firmware download and reboot exchanges. Each
 * request it receives is printed as escaped text, so a run shows what reached the printer.
 *
 *     java stubs/java/stubs/PrinterStandIn.java [port] [status3|status3_lapin|status4]
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PrinterStandIn implements Runnable {
    private static final int STX = 0x02, ETX = 0x03, EOT = 0x04, ENQ = 0x05, ACK = 0x06, CAN = 0x18, ESC = 0x1b;
    /** A request is complete when nothing more arrives for this long. */
    private static final int QUIET_MILLISECONDS = 60;

    private final ServerSocket mServerSocket;
    private final String mProtocol;
    private final List<String> mReceived = new ArrayList<String>();
    private char mStatusCode = 'A';
    private boolean mFirmwareMode = false;

    public PrinterStandIn(int port, String protocol) throws IOException {
        mServerSocket = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        mProtocol = protocol;
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 9100;
        PrinterStandIn printer = new PrinterStandIn(port, (args.length > 1) ? args[1] : "status3");
        System.out.println("printer stand-in listening on 127.0.0.1:" + printer.getPort() + " (" + printer.mProtocol + ")");
        printer.run();
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    /** The status code the next ENQ reports, 'A' (online, idle) at first. */
    public synchronized void setStatusCode(char statusCode) {
        mStatusCode = statusCode;
    }

    /** Every request received so far, escaped. */
    public synchronized List<String> getReceived() {
        return new ArrayList<String>(mReceived);
    }

    /** Waits up to 60 seconds for a received request holding text; null if none came. */
    public String awaitReceived(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            for (String received : getReceived()) {
                if (received.contains(text)) {
                    return received;
                }
            }
            Thread.sleep(20);
        }
        return null;
    }

    public void close() throws IOException {
        mServerSocket.close();
    }

    @Override
    public void run() {
        while (!mServerSocket.isClosed()) {
            try (Socket socket = mServerSocket.accept()) {
                serve(socket);
            } catch (IOException e) {
                // The driver closed the connection, or the stand-in was closed.
            }
        }
    }

    private void serve(Socket socket) throws IOException {
        socket.setSoTimeout(QUIET_MILLISECONDS);
        InputStream input = socket.getInputStream();
        OutputStream output = socket.getOutputStream();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        while (true) {
            try {
                int count = input.read(buffer);
                if (count < 0) {
                    return;
                }
                request.write(buffer, 0, count);
            } catch (SocketTimeoutException quiet) {
                if (request.size() > 0) {
                    byte[] data = request.toByteArray();
                    request.reset();
                    record(data);
                    byte[] reply = answer(data);
                    output.write(reply);
                    output.flush();
                    if (isRebootFrame(data)) {
                        return;
                    }
                }
            }
        }
    }

    private byte[] answer(byte[] data) {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        if (mFirmwareMode) {
            if (data.length == 2 && data[0] == EOT && data[1] == '1') {
                reply.writeBytes(new byte[] { STX, '1', ETX });
            } else if (isRebootFrame(data)) {
                mFirmwareMode = false;
                reply.writeBytes(new byte[] { ACK, STX, data[6], ETX });
            } else if (data[data.length - 1] == ETX) {
                reply.write(ACK);
            }
            return reply.toByteArray();
        }
        int n = 0;
        while (n < data.length) {
            int b = data[n] & 0xff;
            if (b == ENQ) {
                reply.writeBytes(status());
                n++;
            } else if (b == CAN) {
                reply.write(ACK);
                n++;
            } else if (b == STX) {
                int end = n + 1;
                while (end < data.length && (data[end] & 0xff) != ETX) {
                    end++;
                }
                if (Arrays.equals(Arrays.copyOfRange(data, n, Math.min(end + 1, data.length)),
                        new byte[] { STX, ESC, 'A', ESC, 'D', 'L', ESC, 'Z', ETX })) {
                    mFirmwareMode = true;
                }
                if (!mProtocol.equals("status4")) {
                    reply.write(ACK);
                }
                // Graphics can hold ETX, so the rest of the request belongs to this frame.
                n = data.length;
            } else {
                n++;
            }
        }
        return reply.toByteArray();
    }

    private synchronized byte[] status() {
        String inner = "00" + mStatusCode + "000000";
        if (mProtocol.equals("status4")) {
            inner += String.format("%-16s", "");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(STX);
        frame.writeBytes(inner.getBytes());
        frame.write(ETX);
        return frame.toByteArray();
    }

    private static boolean isRebootFrame(byte[] data) {
        return data.length == 10 && data[0] == STX && data[1] == ESC && data[2] == 'A' && data[3] == ESC
                && data[4] == 'R' && data[5] == 'S' && data[9] == ETX;
    }

    private void record(byte[] data) {
        StringBuilder text = new StringBuilder();
        for (byte value : data) {
            int b = value & 0xff;
            if (b == ESC) {
                text.append("<ESC>");
            } else if (b < 0x20 || b >= 0x7f) {
                text.append(String.format("<%02X>", b));
            } else {
                text.append((char) b);
            }
        }
        String line = text.toString();
        synchronized (this) {
            mReceived.add(line);
        }
        System.out.println("printer received: " + line);
    }
}
