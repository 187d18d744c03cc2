/*
 * Test client for the relay. The constructor connects to localhost, sets a 5 s read timeout and
 * registers by sending its nik under sendingFlag. send writes the same int-length, flag, data
 * frames as Server. receive and count read frames through next, which leaves the last message's
 * bytes in data.
 */
package relay;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;

/** A plain socket peer that speaks the relay protocol, registered under its nik. */
public class Peer implements Closeable {

	final Socket socket;
	final DataInputStream in;
	final DataOutputStream out;
	byte[] data;

	public Peer(int port, String nik) throws IOException {
		socket = new Socket("localhost", port);
		socket.setSoTimeout(5000);
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = new DataOutputStream(socket.getOutputStream());
		send(Relay.sendingFlag, nik.getBytes());
	}

	public void send(byte flag, byte[] data) throws IOException {
		out.writeInt(data.length);
		out.writeByte(flag);
		out.write(data);
		out.flush();
	}

	/** Reads the next message into data and gives its flag. */
	byte next() throws IOException {
		data = new byte[in.readInt()];
		byte flag = in.readByte();
		in.readFully(data);
		return flag;
	}

	/** The data of the next message with this flag within 5 s; others are skipped. */
	public byte[] receive(byte flag) throws IOException {
		// Messages with other flags are read and dropped. The deadline is checked only after a
		// message arrives, so silence ends with the 5 s socket timeout instead.
		long end = System.currentTimeMillis() + 5000;
		while (next() != flag)
			if (System.currentTimeMillis() > end)
				throw new SocketTimeoutException("no message with flag " + flag);
		return data;
	}

	/** How many messages with this flag arrive within the time. */
	public int count(byte flag, int millis) throws IOException {
		int n = 0;
		long end = System.currentTimeMillis() + millis;
		try {
			// Before each read the socket timeout shrinks to the time left, so a quiet connection
			// ends the loop with SocketTimeoutException; afterwards the timeout goes back to 5 s.
			for (long left; (left = end - System.currentTimeMillis()) > 0;) {
				socket.setSoTimeout((int) left);
				if (next() == flag)
					n++;
			}
		} catch (SocketTimeoutException e) {
		}
		socket.setSoTimeout(5000);
		return n;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}
}
