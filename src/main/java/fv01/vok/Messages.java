/*
 * Shows only the messages layout; it keeps no state and sends nothing.
 */
package fv01.vok;

import android.app.Activity;
import android.os.Bundle;

// Окно сообщений; Back возвращает к окну вызовов
public class Messages extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.messages);
	}
}
