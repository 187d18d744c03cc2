/*
 * Constructing it checks the active network once and shows a long toast when there is none or it
 * is not connected; the object keeps no state.
 */
package fv01.vok;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

// Проверка подключения к сети
public class TestInet {

	TestInet(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			Toast.makeText(context, "Нет подключения к сети", Toast.LENGTH_LONG).show();
	}
}
