/*
 * Shows the incoming caller by contact name, or by the raw number from MainActivity.strCallMe when
 * the caller is unknown. Its button closes the window and messages handlerResume.
 */
package fv01.vok;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

// Оповещение о входящем вызове
public class popUp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup);
		// phoneBook keys are exactly ten digits, so the lookup finds a contact only when strCallMe
		// has that same form.
		phoneBookObj contact = MainActivity.gpb.phoneBook.get(MainActivity.strCallMe);
		((TextView) findViewById(R.id.popUpText)).setText("Входящий вызов\n"
				+ (contact != null ? contact.name : MainActivity.strCallMe));
	}

	// Закрыть и вернуться к панели ответа
	public void popUpClick(View view) {
		finish();
		MainActivity.handlerResume.sendEmptyMessage(0);
	}
}
