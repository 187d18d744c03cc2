/*
 * Captures 16-bit mono microphone sound at 8000 Hz on its own thread and passes each non-empty
 * read to MyService.server.writeToSocket under audioFlag until rsFlag is cleared. audioFlagBtn
 * mutes sending but keeps capture running.
 */
package fv01.vok;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

// Захват звука с микрофона и отправка на сервер
public class AudioServer extends Thread {

	// флаг звуковых сообщений
	public static final byte audioFlag = 8;
	// частота дискретизации, 16 бит, моно
	static final int rate = 8000;

	// false - остановить захват
	volatile boolean rsFlag = true;
	// кнопка микрофона: false - звук не отправляется
	volatile boolean audioFlagBtn = true;

	@Override
	public void run() {
		// The minimum buffer size serves both as the recorder buffer and as the size of each read,
		// so one sound message carries at most that many bytes.
		int size = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, rate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		byte[] buf = new byte[size];
		record.startRecording();
		while (rsFlag) {
			int len = record.read(buf, 0, size);
			if (len > 0 && audioFlagBtn)
				MyService.server.writeToSocket(buf, len, audioFlag);
		}
		// The recorder is stopped and released only after rsFlag turns false.
		record.stop();
		record.release();
	}
}
