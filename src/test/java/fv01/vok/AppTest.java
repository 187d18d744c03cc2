/*
 * Robolectric groundwork shared by the app tests. Before each test it installs a fake contacts
 * provider, two cameras and a microphone. Subclasses call start or startSession, drive the screen
 * with click, clickContact and waitFor, and talk to the app through a Relay and Peer sockets on
 * the port from the settings. After each test the activity is backed out and the relay closed. The
 * static usernames list is cleared because it outlives the activity.
 */
package fv01.vok;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import relay.Peer;
import relay.Relay;

/** The host's part: cameras, contacts, microphone, surfaces, the service and the relay. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/**
	 * NIK is the app's own number; IVAN equals the last ten digits of Иван's contact number.
	 */
	static final String NIK = "9000000001", IVAN = "9123456789";
	Application app;
	Relay relay;
	MainActivity activity;
	ActivityController<MainActivity> controller;

	/**
	 * Three rows: Иван reduces to IVAN, Пётр reduces to 9000000002, and the five-digit number is
	 * skipped by GetPhoneBook. The list therefore shows two names.
	 */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Each row has four values, so the projection the app asks for must have exactly four
			// columns, or addRow throws.
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] {1, "Иван", 2, "+7 (912) 345-67-89"});
			cursor.addRow(new Object[] {2, "Пётр", 2, "8 900 000-00-02"});
			cursor.addRow(new Object[] {3, "Короткий", 2, "12345"});
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUpHost() {
		app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Registers camera id 0 with facing 0 and id 1 with facing 1.
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		// a microphone gives 20 ms of sound a read
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
				Arrays.fill(buf, offset, offset + size, (byte) 7);
				return size;
			}
		});
	}

	@After
	public void tearDownHost() throws Exception {
		// Only session tests have a relay. Their activity is left with Back unless it is already
		// finishing, and only then is the relay closed.
		if (relay != null) {
			if (!activity.isFinishing())
				activity.onBackPressed();
			relay.close();
		}
		// usernames is static, so without clearing, the next test's contact list would keep these
		// names.
		MainActivity.usernames.clear();
	}

	MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// Each surface view's callbacks are fired by hand with its fake holder, so the app sees
		// both surfaces as created.
		for (int id : new int[] {R.id.SurfaceView01, R.id.SurfaceView02}) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(
					(SurfaceView) activity.findViewById(id)).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback callback : holder.getCallbacks())
				callback.surfaceCreated(holder);
		}
		return activity;
	}

	/** A saved number, the relay on the port of the settings, and the started service. */
	void startSession() throws Exception {
		// Saving NIK beforehand makes the app skip the number dialog and start MyService. That
		// service's intent is then taken from the shadow application and run here.
		app.getSharedPreferences("nik", 0).edit().putString("nameMy", NIK).commit();
		relay = new Relay(Integer.parseInt(app.getString(R.string.server_port)));
		relay.start();
		start();
		Robolectric.buildService(MyService.class, shadowOf(app).getNextStartedService()).create()
				.startCommand(0, 1);
		// The session counts as up once the relay has registered NIK, meaning the app's first
		// message has arrived.
		waitFor(() -> relay.registered(NIK));
	}

	Peer peer(String nik) throws Exception {
		Peer peer = new Peer(Integer.parseInt(app.getString(R.string.server_port)), nik);
		// Waiting for registration makes sure the relay knows this peer before the test sends
		// anything through it.
		waitFor(() -> relay.registered(nik));
		return peer;
	}

	/** The peer calls, and the app accepts. */
	Peer startCall() throws Exception {
		Peer peer = peer(IVAN);
		// The call request carries the callee's number, NIK. After acceptance the peer must
		// receive the app's sendingFlag message.
		peer.send(MainActivity.callMeFlag, NIK.getBytes());
		waitFor(() -> shown(R.id.userCallName));
		click(R.id.acceptUserCam);
		peer.receive(MainActivity.sendingFlag);
		return peer;
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		// Idling the main looper runs the handler messages the click posted before the test checks
		// anything.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void clickContact(int position) {
		ListView list = (ListView) activity.findViewById(R.id.listView);
		// The item view is built fresh by the adapter for that position, and the position also
		// serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so messages
	 * posted from socket threads get handled. The test fails if the condition never holds.
	 */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(10);
		}
		fail("timed out");
	}
}
