/*
 * Tests the relay alone with three registered peers on a free port (port 0). Media passes only
 * between peers paired by an accepted call. Calls to absent, ringing or calling numbers get busy.
 * Reject and cancel end a pairing, and a dropped connection hangs up its partner and unregisters.
 */
package relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;

public class RelayTest {

	static final byte cam = 6, audio = 8;
	Relay relay;
	Peer a, b, c;

	@Before
	public void start() throws Exception {
		relay = new Relay(0);
		relay.start();
		a = peer("1111111111");
		b = peer("2222222222");
		c = peer("3333333333");
	}

	@After
	public void stop() throws IOException {
		relay.close();
	}

	Peer peer(String nik) throws Exception {
		Peer peer = new Peer(relay.serverSocket.getLocalPort(), nik);
		// Waits up to about 5 s for registration, without failing if it never comes.
		for (int i = 0; i < 500 && !relay.registered(nik); i++)
			Thread.sleep(10);
		return peer;
	}

	void call(Peer from, Peer to, String fromNik, String toNik) throws IOException {
		from.send(Relay.callMeFlag, toNik.getBytes());
		// The callee gets callMeFlag with the caller's number, not the dialled one.
		assertEquals(fromNik, new String(to.receive(Relay.callMeFlag)));
	}

	@Test
	public void acceptedCallPairsForMediaUntilHangUp() throws IOException {
		// Media sent before pairing must not arrive. The later receive calls expect {3} and {4},
		// so {1} and {2} would fail them.
		a.send(cam, new byte[] {1});
		call(a, b, "1111111111", "2222222222");
		b.send(audio, new byte[] {2});
		b.send(Relay.sendingFlag, "2222222222".getBytes());
		assertEquals("2222222222", new String(a.receive(Relay.sendingFlag)));
		a.send(cam, new byte[] {3});
		assertArrayEquals(new byte[] {3}, b.receive(cam));
		b.send(audio, new byte[] {4});
		assertArrayEquals(new byte[] {4}, a.receive(audio));
		a.send(Relay.responseCallFlag, "0".getBytes());
		b.receive(Relay.responseCallFlag);
		b.send(audio, new byte[] {5});
		// After the hang-up, b's sound must not reach a within 200 ms.
		assertEquals(0, a.count(audio, 200));
	}

	@Test
	public void busyWhenAbsentRingingOrCalling() throws IOException {
		a.send(Relay.callMeFlag, "9999999999".getBytes());
		assertEquals("9999999999", new String(a.receive(Relay.busyFlag)));
		call(a, b, "1111111111", "2222222222");
		// b is being rung and a is calling, so both are busy for c.
		c.send(Relay.callMeFlag, "2222222222".getBytes());
		c.receive(Relay.busyFlag);
		c.send(Relay.callMeFlag, "1111111111".getBytes());
		c.receive(Relay.busyFlag);
	}

	@Test
	public void rejectAndCancelEndThePairing() throws IOException {
		call(a, b, "1111111111", "2222222222");
		b.send(Relay.rejectCallFlag, "1111111111".getBytes());
		a.receive(Relay.rejectCallFlag);
		call(c, b, "3333333333", "2222222222");
		c.send(Relay.responseCallFlag, "2222222222".getBytes());
		b.receive(Relay.responseCallFlag);
		// After the reject and the cancel, b can be called again.
		call(a, b, "1111111111", "2222222222");
	}

	@Test
	public void droppedConnectionHangsUpAndUnregisters() throws Exception {
		call(a, b, "1111111111", "2222222222");
		a.close();
		b.receive(Relay.responseCallFlag);
		for (int i = 0; i < 500 && relay.registered("1111111111"); i++)
			Thread.sleep(10);
		// Once a has dropped, its number is absent and calling it gives busy, while b is free for
		// c.
		c.send(Relay.callMeFlag, "1111111111".getBytes());
		c.receive(Relay.busyFlag);
		call(c, b, "3333333333", "2222222222");
	}
}
