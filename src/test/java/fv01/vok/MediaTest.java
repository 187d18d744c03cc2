/*
 * Media during a call that is set up and accepted before each test. App camera frames reach the
 * peer deflated and tagged with the camera flag. The cam and mic buttons stop sending, and that
 * state holds across a visit to the messages screen. Frames and sound from the peer reach drawing,
 * the counters and the audio track.
 */
package fv01.vok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import relay.Peer;

public class MediaTest extends AppTest {

	Peer peer;

	@Before
	public void call() throws Exception {
		startSession();
		peer = startCall();
	}

	/** One camera frame, once the sending timer has opened sending. */
	void cameraFrame() throws Exception {
		// drawFlag is cleared first so the wait sees a fresh opening rather than a leftover one.
		// The preview callback then delivers buff as a camera frame.
		MainActivity.drawFlag = false;
		waitFor(() -> MainActivity.drawFlag);
		shadowOf(MainActivity.mCamera).invokePreviewCallback(MainActivity.buff);
	}

	/** A camera frame while sending is open gives the peer one message, inflated here. */
	void sendFrame(byte flag) throws Exception {
		cameraFrame();
		Inflater inflater = new Inflater();
		inflater.setInput(peer.receive(flag));
		// finished() proves the message was one complete deflate stream whose output fits in
		// 200000 bytes.
		inflater.inflate(new byte[200000]);
		assertTrue(inflater.finished());
	}

	@Test
	public void cameraFrameReachesPeer() throws Exception {
		sendFrame(MainActivity.camFlag2);
	}

	@Test
	public void switchedCameraTagsFramesWithItsFacing() throws Exception {
		// After camOn, frames must carry camFlag1 instead of camFlag2.
		click(R.id.camOn);
		sendFrame(MainActivity.camFlag1);
	}

	/** The messages screen opened and left during a call. */
	void visitMessages() {
		click(R.id.messages);
		// The activity goes through the lifecycle steps of leaving and returning, which checks
		// that the muted states survive them.
		controller.pause().stop().restart().resume();
	}

	@Test
	public void camButtonStopsFrameSending() throws Exception {
		click(R.id.btn_cam);
		visitMessages();
		cameraFrame();
		// Over 300 ms no camFlag2 message may arrive while the camera is off.
		assertEquals(0, peer.count(MainActivity.camFlag2, 300));
		click(R.id.btn_cam);
		sendFrame(MainActivity.camFlag2);
	}

	@Test
	public void peerFrameReachesDrawingAndCounters() throws Exception {
		byte[] jpeg = "jpeg frame".getBytes();
		Deflater deflater = new Deflater(9);
		deflater.setInput(jpeg);
		deflater.finish();
		byte[] buf = new byte[100];
		// deflate returns the compressed length, which trims buf to the message. The test then
		// reads the last frame with RWcanvas(1, ...) until it equals the original bytes.
		peer.send(MainActivity.camFlag1, Arrays.copyOf(buf, deflater.deflate(buf)));
		waitFor(() -> Arrays.equals(jpeg, MainActivity.dt.RWcanvas(1, null, 0, 0)));
		assertEquals(MainActivity.camFlag1, MainActivity.drawoutthread.camFacing);
		TextView in = (TextView) activity.findViewById(R.id.intxt);
		TextView out = (TextView) activity.findViewById(R.id.outtxt);
		waitFor(() -> "Получено: 1".equals(in.getText().toString()));
		waitFor(() -> "Обработано: 1".equals(out.getText().toString()));
		// a frame that cannot be drawn leaves the drawing thread running
		Thread.sleep(300);
		assertTrue(MainActivity.dt.isAlive());
	}

	@Test
	public void micSoundReachesPeerUntilMuted() throws Exception {
		byte[] sound = peer.receive(AudioServer.audioFlag);
		assertTrue(sound.length > 0 && sound[0] == 7);
		click(R.id.btn_mic);
		visitMessages();
		assertFalse(MainActivity.btn_mic_flag);
		// The first count drains sound already on its way before the mute; only the second 300 ms
		// window must be silent.
		peer.count(AudioServer.audioFlag, 300);
		assertEquals(0, peer.count(AudioServer.audioFlag, 300));
		click(R.id.btn_mic);
		peer.receive(AudioServer.audioFlag);
	}

	@Test
	public void peerSoundIsWrittenToTrack() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		ShadowAudioTrack.OnAudioDataWrittenListener listener =
				(track, data, format) -> played.write(data, 0, data.length);
		ShadowAudioTrack.addAudioDataListener(listener);
		// The four bytes go through Server.receive into the queue, and the playback timer writes
		// them to the track, where the listener collects them.
		peer.send(AudioServer.audioFlag, new byte[] {1, 2, 3, 4});
		waitFor(() -> Arrays.equals(new byte[] {1, 2, 3, 4}, played.toByteArray()));
		ShadowAudioTrack.removeAudioDataListener(listener);
	}
}
