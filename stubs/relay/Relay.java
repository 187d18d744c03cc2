/*
 * Stand-in for vok's relay server, which is another program. It does the relay's work for real:
 * each connection is registered under the number that it sends first; a call goes to the callee,
 * or is answered busy when the callee is not connected or already ringing or in a call; an
 * acceptance pairs the two; reject, cancel and hang-up go to the peer and end the pairing; video
 * and sound go between the pair; a dropped connection counts as a hang-up for its peer.
 * Message: int length (big-endian), byte flag, then length bytes.
 * Start: java stubs/relay/Relay.java PORT
 */
package relay;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Relay extends Thread {

	static final byte callMeFlag = 3;
	static final byte rejectCallFlag = -35;
	static final byte responseCallFlag = 21;
	static final byte sendingFlag = 31;
	static final byte busyFlag = 33;

	final ServerSocket serverSocket;
	final Map<String, Conn> registered = new ConcurrentHashMap<>();
	final Set<Conn> conns = ConcurrentHashMap.newKeySet();

	public Relay(int port) throws IOException {
		serverSocket = new ServerSocket(port);
	}

	public static void main(String[] args) throws IOException {
		new Relay(Integer.parseInt(args[0])).run();
	}

	public boolean registered(String nik) {
		return registered.containsKey(nik);
	}

	@Override
	public void run() {
		try {
			while (true) {
				Conn conn = new Conn(serverSocket.accept());
				conns.add(conn);
				conn.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	public void close() throws IOException {
		serverSocket.close();
		for (Conn conn : conns)
			conn.socket.close();
	}

	void route(Conn from, byte flag, byte[] data) {
		Conn to = null;
		byte[] body = data;
		synchronized (this) {
			if (from.nik == null) {
				if (flag == sendingFlag) {
					from.nik = new String(data);
					registered.put(from.nik, from);
				}
				return;
			}
			switch (flag) {
			case callMeFlag:
				Conn callee = registered.get(new String(data));
				if (callee == null || callee == from || callee.peer != null || from.peer != null) {
					to = from;
					flag = busyFlag;
				} else {
					from.peer = callee;
					callee.peer = from;
					to = callee;
					body = from.nik.getBytes();
				}
				break;
			case sendingFlag:
				to = from.peer;
				if (to != null)
					from.paired = to.paired = true;
				break;
			case rejectCallFlag:
			case responseCallFlag:
				to = unpair(from);
				break;
			default:
				if (from.paired)
					to = from.peer;
			}
		}
		if (to != null)
			to.send(flag, body);
	}

	Conn unpair(Conn conn) {
		Conn peer = conn.peer;
		if (peer != null) {
			peer.peer = conn.peer = null;
			peer.paired = conn.paired = false;
		}
		return peer;
	}

	void dropped(Conn conn) {
		Conn peer;
		synchronized (this) {
			conns.remove(conn);
			if (conn.nik != null)
				registered.remove(conn.nik, conn);
			peer = unpair(conn);
		}
		if (peer != null)
			peer.send(responseCallFlag, "0".getBytes());
	}

	class Conn extends Thread {
		final Socket socket;
		final DataOutputStream out;
		String nik;
		Conn peer;
		boolean paired;

		Conn(Socket socket) throws IOException {
			this.socket = socket;
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		}

		synchronized void send(byte flag, byte[] data) {
			try {
				out.writeInt(data.length);
				out.writeByte(flag);
				out.write(data);
				out.flush();
			} catch (IOException e) {
				// its own thread sees the drop
			}
		}

		@Override
		public void run() {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				while (true) {
					byte[] data = new byte[in.readInt()];
					byte flag = in.readByte();
					in.readFully(data);
					route(this, flag, data);
				}
			} catch (IOException e) {
				dropped(this);
				try {
					socket.close();
				} catch (IOException e1) {
				}
			}
		}
	}
}
