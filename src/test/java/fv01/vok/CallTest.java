/*
 * Call flows between the app and one Peer through the relay, each run after a fresh session.
 * Outgoing calls are cancelled, answered and hung up, rejected, or made to an absent number.
 * Incoming calls are accepted, cancelled by the caller, or come from a number not in the contacts.
 * The session also ends by Back or by losing the relay.
 */
package fv01.vok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import relay.Peer;

public class CallTest extends AppTest {

	/**
	 * A ten-digit number that matches no fake contact.
	 */
	static final String STRANGER = "9555555555";

	@Before
	public void session() throws Exception {
		startSession();
	}

	String incomingText() {
		return ((TextView) activity.findViewById(R.id.TxtUserCallMe)).getText().toString();
	}

	/** The app calls Иван from the list, and the peer is rung with the app's number. */
	Peer callIvan() throws Exception {
		// Contact 0 is Иван, so the relay rings the peer registered as IVAN and gives the app's
		// own number as the caller.
		Peer peer = peer(IVAN);
		clickContact(0);
		assertTrue(shown(R.id.callToUser));
		assertEquals(NIK, new String(peer.receive(MainActivity.callMeFlag)));
		return peer;
	}

	/** The app's cancel button: the peer is told, and the call panel closes. */
	void cancelCall(Peer peer) throws Exception {
		click(R.id.cancelUserICall);
		// Cancelling must send responseCallFlag to the peer and enable the contact list again.
		peer.receive(MainActivity.responseCallFlag);
		assertFalse(shown(R.id.callToUser));
		assertTrue(activity.findViewById(R.id.listView).isEnabled());
	}

	@Test
	public void callCancelledBeforeAnswer() throws Exception {
		cancelCall(callIvan());
	}

	@Test
	public void callAnsweredByPeerThenHungUp() throws Exception {
		Peer peer = callIvan();
		// The peer accepts by sending its number under sendingFlag. The test waits until the app
		// is streaming video, then hangs up with the same cancel button.
		peer.send(MainActivity.sendingFlag, IVAN.getBytes());
		waitFor(() -> MainActivity.draw.stream_video_flag);
		cancelCall(peer);
	}

	@Test
	public void callRejectedByPeer() throws Exception {
		Peer peer = callIvan();
		peer.send(MainActivity.rejectCallFlag, NIK.getBytes());
		waitFor(() -> "Вызов отклонен".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shown(R.id.callToUser));
	}

	@Test
	public void calleeNotConnectedIsBusy() throws Exception {
		// Пётр's number has no peer at the relay, so the relay answers busy and the app shows its
		// busy toast.
		clickContact(1);
		waitFor(() -> "Пользователь занят".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void incomingCallFromContactAcceptedThenPeerLeaves() throws Exception {
		Peer peer = startCall();
		assertTrue(MainActivity.draw.stream_video_flag);
		assertEquals("Вызов:  Иван",
				((TextView) activity.findViewById(R.id.nameUserIcall)).getText().toString());
		// Dropping the peer makes the relay send responseCallFlag. The call is already accepted,
		// so the app treats it as the end of the connection.
		peer.close();
		waitFor(() -> "Связь завершена".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(shown(R.id.callToUser));
		assertTrue(activity.findViewById(R.id.listView).isEnabled());
	}

	@Test
	public void incomingCallCancelledByPeerHidesPanel() throws Exception {
		Peer peer = peer(IVAN);
		peer.send(MainActivity.callMeFlag, NIK.getBytes());
		waitFor(() -> shown(R.id.userCallName));
		assertEquals("Входящий вызов\nИван", incomingText());
		// While the call is still ringing, responseCallFlag from the caller cancels it and hides
		// the incoming panel.
		peer.send(MainActivity.responseCallFlag, NIK.getBytes());
		waitFor(() -> !shown(R.id.userCallName));
		assertTrue(activity.findViewById(R.id.listView).isEnabled());
	}

	@Test
	public void callFromStrangerShowsPopUpAndIsRejected() throws Exception {
		Peer peer = peer(STRANGER);
		peer.send(MainActivity.callMeFlag, NIK.getBytes());
		waitFor(() -> shown(R.id.userCallName));
		assertEquals("Входящий вызов\n" + STRANGER, incomingText());
		// An unknown caller also starts popUp. It is built from the started intent, must show the
		// raw number, and its button returns to the incoming panel. There cancelUserCam sends
		// rejectCallFlag carrying the caller's number.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		popUp popup = Robolectric.buildActivity(popUp.class, intent).setup().get();
		assertEquals("Входящий вызов\n" + STRANGER,
				((TextView) popup.findViewById(R.id.popUpText)).getText().toString());
		popup.findViewById(R.id.popUpOk).performClick();
		assertTrue(popup.isFinishing());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(shown(R.id.userCallName));
		click(R.id.cancelUserCam);
		assertEquals(STRANGER, new String(peer.receive(MainActivity.rejectCallFlag)));
		assertFalse(shown(R.id.userCallName));
	}

	@Test
	public void backDuringCallHangsUpAndLeaves() throws Exception {
		Peer peer = startCall();
		// Back during a call must send responseCallFlag, finish the activity and drop the app's
		// registration at the relay.
		activity.onBackPressed();
		peer.receive(MainActivity.responseCallFlag);
		assertTrue(activity.isFinishing());
		waitFor(() -> !relay.registered(NIK));
	}

	@Test
	public void lostConnectionClosesApp() throws Exception {
		// Closing the relay drops the app's socket while serverBodyFlag is still true, so Server
		// messages exitHandler and the activity finishes.
		relay.close();
		waitFor(() -> activity.isFinishing());
	}
}
