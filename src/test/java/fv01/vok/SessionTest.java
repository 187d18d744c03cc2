/*
 * Session start without a relay: the number dialog on first start and its absence once a number is
 * saved. Also covered are refusal of a short number, the exit button, the no-network toast, and
 * the messages and settings buttons.
 */
package fv01.vok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SessionTest extends AppTest {

	/**
	 * Fills the number field of the latest dialog, presses the given button and returns that
	 * dialog for further checks.
	 */
	Dialog enterNumber(String number, int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.et)).setText(number);
		dialog.findViewById(button).performClick();
		return dialog;
	}

	@Test
	public void firstStartAsksNumberThenStartsSession() {
		start();
		// No service may start before a number is accepted.
		assertNull(shadowOf(app).getNextStartedService());
		Dialog dialog = enterNumber("+7 9000000001", R.id.nikOk);
		assertFalse(dialog.isShowing());
		assertEquals(MyService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// After the looper handles handler1's message, the list holds two names, because the
		// five-digit contact was skipped.
		ListAdapter list = ((ListView) activity.findViewById(R.id.listView)).getAdapter();
		assertEquals(2, list.getCount());
		assertEquals("Иван", list.getItem(0));
		assertEquals("Пётр", list.getItem(1));
		// Иван's label maps to the ten digits taken from "+7 (912) 345-67-89".
		assertEquals(IVAN, MainActivity.gpb.phoneBook2.get("Иван"));
	}

	@Test
	public void secondStartSkipsNumberWindow() {
		start();
		enterNumber("89000000001", R.id.nikOk);
		shadowOf(app).clearStartedServices();
		// The second start must find NIK, although "89000000001" was typed. It shows no new
		// dialog, so there is still only one in total, and it starts the service at once.
		start();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		assertEquals(NIK, activity.testNik.nameMy);
		assertEquals(MyService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void shortNumberIsRefusedAndExitCloses() {
		start();
		// Nine digits are refused: the dialog stays open and no service starts.
		Dialog dialog = enterNumber("900000001", R.id.nikOk);
		assertTrue(dialog.isShowing());
		assertNull(shadowOf(app).getNextStartedService());
		// nikExit finishes the activity whatever the field holds.
		enterNumber("9000000001", R.id.nikExit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noNetworkIsReported() {
		// With no active network, entering the number leads to TestInet's toast.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		start();
		enterNumber("9000000001", R.id.nikOk);
		assertEquals("Нет подключения к сети", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void messagesButtonOpensMessages() {
		start();
		activity.findViewById(R.id.messages).performClick();
		assertEquals(Messages.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsButtonOpensDialogWithItsText() {
		start();
		activity.findViewById(R.id.btn_enter).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Настройка", shadowOf(dialog).getMessage().toString());
	}
}
