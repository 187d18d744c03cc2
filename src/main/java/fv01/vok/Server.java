/*
 * Keeps one socket to the relay on its own thread. run connects, sends the own number first, then
 * reads length-flag-data messages and passes each one to receive. receive messages MainActivity
 * handlers, inflates camera frames for di, or queues sound. writeToSocket is synchronized so
 * callers on different threads never interleave message parts, and it drops messages until run has
 * created dos. Received sound is played by a timer that drains the sound queue into an AudioTrack
 * every 20 ms.
 */
package fv01.vok;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Соединение с сервером-ретранслятором. Сообщение: int длина, byte флаг, затем данные. Первое
 * сообщение - свой номер с sendingFlag; принятые сообщения передаются в хэндлеры MainActivity.
 */
public class Server extends Thread {

	// ответ сервера: абонент занят
	public static final byte busyFlag = 33;

	// сообщений отправлено
	static int packSend;
	// приемник кадров видео (drawoutthread)
	static drawInterface di;

	String host;
	int port;
	Socket socket;
	BufferedOutputStream buffos;
	DataOutputStream dos;
	// false - следующее сообщение последнее, затем соединение закрывается
	volatile boolean serverBodyFlag = true;
	// входящий вызов еще не принят и не отклонен
	volatile boolean ringing;
	// таймер воспроизведения принятого звука
	Timer tr;
	AudioTrack track;
	LinkedBlockingQueue<byte[]> sound = new LinkedBlockingQueue<byte[]>();

	Server(String host, int port) {
		this.host = host;
		this.port = port;
		startAudioTrack();
	}

	// Новые трек и таймер воспроизведения для каждого звонка
	public void startAudioTrack() {
		// Clearing first keeps sound left from an earlier call off the new track.
		sound.clear();
		// The timer task writes to this local reference, so an older task keeps using its own
		// track after track and tr are replaced.
		final AudioTrack played = new AudioTrack(AudioManager.STREAM_VOICE_CALL, AudioServer.rate,
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
				AudioTrack.getMinBufferSize(AudioServer.rate, AudioFormat.CHANNEL_OUT_MONO,
						AudioFormat.ENCODING_PCM_16BIT), AudioTrack.MODE_STREAM);
		played.play();
		track = played;
		tr = new Timer();
		tr.schedule(new TimerTask() {
			@Override
			public void run() {
				byte[] buf;
				while ((buf = sound.poll()) != null)
					played.write(buf, 0, buf.length);
			}
		}, 0, 20);
	}

	public synchronized void writeToSocket(byte[] buf, int len, byte flag) {
		// Accepting with the own number, or rejecting, ends ringing, so a later responseCallFlag
		// goes to handler21 rather than handler44.
		if (flag == MainActivity.sendingFlag || flag == MainActivity.rejectCallFlag)
			ringing = false;
		// соединения еще нет
		if (dos == null)
			return;
		try {
			// Example: a 10-byte number goes out as a 4-byte int 10, the flag byte and then the 10
			// bytes, 15 bytes in all.
			dos.writeInt(len);
			dos.writeByte(flag);
			dos.write(buf, 0, len);
			dos.flush();
			packSend++;
			// When serverBodyFlag is false, the socket closes right after this message is flushed.
			// That also ends the read loop in run with an IOException.
			if (!serverBodyFlag)
				socket.close();
		} catch (IOException e) {
			// обрыв обнаружит поток приема
		}
	}

	@Override
	public void run() {
		// счетчики кадров - раз в секунду
		Timer counters = new Timer();
		try {
			socket = new Socket(host, port);
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			// свой номер - первое сообщение
			synchronized (this) {
				buffos = new BufferedOutputStream(socket.getOutputStream());
				dos = new DataOutputStream(buffos);
				String nik = MainActivity.obj.testNik.nameMy;
				writeToSocket(nik.getBytes(), nik.getBytes().length, MainActivity.sendingFlag);
			}
			// The three counter handlers are messaged every second, starting one second after
			// connecting; finally cancels the timer however run ends.
			counters.schedule(new TimerTask() {
				@Override
				public void run() {
					MainActivity.handlerin.sendEmptyMessage(0);
					MainActivity.handlerout.sendEmptyMessage(0);
					MainActivity.handlerkc.sendEmptyMessage(0);
				}
			}, 1000, 1000);
			while (serverBodyFlag) {
				int len = in.readInt();
				byte flag = in.readByte();
				byte[] buf = new byte[len];
				// readFully blocks until all len bytes have arrived, so a message split across
				// several TCP reads is put back together.
				in.readFully(buf);
				receive(flag, buf);
			}
		} catch (IOException e) {
			// соединение не установлено или оборвано
			if (serverBodyFlag)
				MainActivity.exitHandler.sendEmptyMessage(0);
		} finally {
			counters.cancel();
		}
	}

	void receive(byte flag, byte[] buf) {
		switch (flag) {
		case MainActivity.callMeFlag:
			ringing = true;
			MainActivity.strCallMe = new String(buf);
			MainActivity.handler3.sendEmptyMessage(0);
			MainActivity.handler22.sendEmptyMessage(0);
			break;
		case MainActivity.sendingFlag:
			MainActivity.handler31.sendEmptyMessage(0);
			break;
		case MainActivity.rejectCallFlag:
			MainActivity.handler221.sendEmptyMessage(0);
			break;
		case busyFlag:
			MainActivity.handler33.sendEmptyMessage(0);
			break;
		case MainActivity.responseCallFlag:
			// отмена звонка, который только звонил, или завершение связи
			(ringing ? MainActivity.handler44 : MainActivity.handler21).sendEmptyMessage(0);
			// Clearing ringing makes any further responseCallFlag go to handler21.
			ringing = false;
			break;
		case MainActivity.camFlag1:
		case MainActivity.camFlag2:
			// x2 counts every camera frame received, while x3 counts only frames handed to a
			// drawer.
			MainActivity.x2++;
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			Inflater inflater = new Inflater();
			inflater.setInput(buf);
			byte[] part = new byte[65536];
			try {
				int n;
				// Inflates in 64 KiB pieces until the stream finishes; a zero result also stops
				// the loop. A corrupt stream drops the frame at break, after finally has ended the
				// inflater.
				while (!inflater.finished() && (n = inflater.inflate(part)) > 0)
					frame.write(part, 0, n);
			} catch (DataFormatException e) {
				break;
			} finally {
				inflater.end();
			}
			// di is read once into a local, so it cannot turn null between the check and the call.
			drawInterface d = di;
			if (d != null) {
				d.RWcanvas(0, frame.toByteArray(), frame.size(), flag);
				MainActivity.x3++;
			}
			break;
		case AudioServer.audioFlag:
			// The message is queued whole, and the timer task from startAudioTrack writes it to
			// the current track.
			sound.add(buf);
			break;
		}
	}
}
