/*
 * Holds the own number, loaded from the "nik" preferences under "nameMy". testNik returns true
 * when a number is saved; otherwise it shows a dialog that cannot be cancelled. nikClick later
 * saves the field's text as it stands, closes the dialog and calls activity.go. nikClick relies on
 * testNik having created dialog and et first.
 */
package fv01.vok;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

// Окно Nik'а: свой номер телефона, вводится один раз
public class TestNik {

	MainActivity activity;
	SharedPreferences preferences;
	Dialog dialog;
	EditText et;
	String nameMy;

	TestNik(MainActivity activity) {
		this.activity = activity;
		preferences = activity.getSharedPreferences("nik", Context.MODE_PRIVATE);
		nameMy = preferences.getString("nameMy", null);
	}

	// true - номер уже сохранен, иначе показать окно ввода
	public boolean testNik() {
		if (nameMy != null)
			return true;
		dialog = new Dialog(activity);
		dialog.setContentView(R.layout.nik);
		// Back не закрывает окно: выход только кнопкой nikExit
		dialog.setCancelable(false);
		et = (EditText) dialog.findViewById(R.id.et);
		dialog.show();
		return false;
	}

	// Сохранить номер и начать сессию
	public void nikClick() {
		nameMy = et.getText().toString();
		preferences.edit().putString("nameMy", nameMy).commit();
		dialog.dismiss();
		activity.go();
	}
}
