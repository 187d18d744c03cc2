/*
 * Each start command builds a new Server from the host and port string resources and keeps it in
 * the static server field that AudioServer writes through. It then starts the server's thread.
 */
package fv01.vok;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// Сервис соединения с сервером-ретранслятором
public class MyService extends Service {

	static Server server;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		server = new Server(getString(R.string.server_host),
				Integer.parseInt(getString(R.string.server_port)));
		server.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
