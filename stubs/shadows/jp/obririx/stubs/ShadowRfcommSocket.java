/* Stand-in for the Bluetooth radio's RFCOMM link (the device side of android.bluetooth.BluetoothSocket),
 * on Robolectric's shadow: connect() reaches the socket listening on the remote device's address and
 * service UUID (ShadowRfcommServerSocket) and fails when none listens; the two ends' streams are joined
 * both ways. As on a device, isConnected() holds from connect (or accept) until this end closes, a read
 * waits for bytes and fails once the peer has closed and its bytes are read, and a write to a closed
 * peer fails. */
package jp.obririx.stubs;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@Implements(BluetoothSocket.class)
public class ShadowRfcommSocket extends ShadowBluetoothSocket {
    @RealObject private BluetoothSocket realSocket;
    private final Object lock = new Object();
    private byte[] inbound = new byte[256];
    private int count;
    private boolean peerClosed;
    private volatile ShadowRfcommSocket peer;
    private volatile boolean connected;
    private volatile boolean closed;

    private final InputStream in = new InputStream() {
        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            read(one, 0, 1);
            return one[0] & 0xff;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            return take(b, off, len);
        }

        @Override
        public int available() throws IOException {
            synchronized (lock) {
                return count;
            }
        }
    };

    private final OutputStream out = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            ShadowRfcommSocket to = peer;
            if (closed || to == null) {
                throw new IOException("socket closed");
            }
            to.put(b, off, len);
        }
    };

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (closed) {
            throw new IOException("socket closed");
        }
        ParcelUuid uuid = ReflectionHelpers.getField(realSocket, "mUuid");
        String address = realSocket.getRemoteDevice().getAddress();
        if (!ShadowRfcommServerSocket.records(address).contains(uuid)) {
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The accepting end sees this adapter as its remote device.
        BluetoothSocket accepted = Shadow.newInstanceOf(BluetoothSocket.class);
        ReflectionHelpers.setField(accepted, "mDevice", adapter.getRemoteDevice(adapter.getAddress()));
        ShadowRfcommSocket other = Shadow.extract(accepted);
        other.peer = this;
        other.connected = true;
        peer = other;
        connected = true;
        if (!ShadowRfcommServerSocket.deliver(address, uuid.getUuid(), accepted)) {
            peer = null;
            connected = false;
            throw new IOException("read failed, socket might closed or timeout, read ret: -1");
        }
    }

    @Implementation
    @Override
    protected boolean isConnected() {
        return connected && !closed;
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return in;
    }

    @Implementation
    @Override
    protected OutputStream getOutputStream() {
        return out;
    }

    @Implementation
    @Override
    protected void close() throws IOException {
        closed = true;
        synchronized (lock) {
            lock.notifyAll();
        }
        ShadowRfcommSocket to = peer;
        if (to != null) {
            synchronized (to.lock) {
                to.peerClosed = true;
                to.lock.notifyAll();
            }
        }
        super.close();
    }

    private void put(byte[] b, int off, int len) throws IOException {
        synchronized (lock) {
            if (closed) {
                throw new IOException("Broken pipe");
            }
            // The buffer grows without bound, so a write here never waits for the reader, whereas
            // a device's socket buffer is bounded and a writer can block until the peer reads.
            if (count + len > inbound.length) {
                inbound = Arrays.copyOf(inbound, Math.max(2 * inbound.length, count + len));
            }
            System.arraycopy(b, off, inbound, count, len);
            count += len;
            lock.notifyAll();
        }
    }

    private int take(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        synchronized (lock) {
            while (count == 0 && !peerClosed && !closed) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            if (closed) {
                throw new IOException("socket closed");
            }
            if (count == 0) {
                throw new IOException("bt socket closed, read return: -1");
            }
            int n = Math.min(len, count);
            System.arraycopy(inbound, 0, b, off, n);
            System.arraycopy(inbound, n, inbound, 0, count - n);
            count -= n;
            return n;
        }
    }
}
