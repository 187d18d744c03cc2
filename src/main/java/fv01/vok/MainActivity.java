/*
 * Runs a two-way camera and voice call screen. Preview frames from the local camera go through cb
 * into draw.drawin, which turns each allowed frame into JPEG, deflates it and sends it through
 * MyService.server. The timer task re-allows a send every 100 ms, and pingTimer flushes the socket
 * every 500 ms. Received frames are stored through drawoutthread.RWcanvas and painted on the
 * second surface by that same thread. Static Handlers built in onCreate run the call states
 * (incoming, accepted, rejected, busy, ended) on the UI thread, and the button methods start and
 * stop the same timers, audio and video flags.
 */
package fv01.vok;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.Deflater;

public class MainActivity extends Activity {

	/**
	 * Tag bytes passed as the last argument of writeToSocket to mark what a packet carries;
	 * camFlag1 and camFlag2 also tag video frames by camera side.
	 */
	public static final byte	camFlag1 = 6;
	public static final byte	camFlag2 = 69;
	public static final byte	callMeFlag = 3;
	public static final byte	rejectCallFlag = -35;
	public static final byte	responseCallFlag = 21;
	public static final byte	sendingFlag = 31;
	
	// флаг нажатой кнопки --вкл микрофон
	static boolean btn_mic_flag = true;

	// кнопка вкл/выкл камеры
	Button camOn;
	/**
	 * Holds camFlag1 for a back camera or camFlag2 for a front one, set in startCam and sent with
	 * every video frame.
	 */
	static int camFacing;

	// камера
	static Camera mCamera;
	// Разрешение отправки очередного кадра
	static boolean drawFlag = false;

	/** Process data */
	public class cb implements Camera.PreviewCallback {
		// Кадры с камеры передаются на сжатие и отправку в draw
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		byte[] buff2 = new byte[2];
		byte[] buff3 = new byte[320 * 240 * 3 / 2 + 3];

		cb() {
		}

		@SuppressWarnings("deprecation")
		@Override
		public void onPreviewFrame(byte[] buff, Camera camera) {
			// The frame arrives in the buffer queued with addCallbackBuffer (the static buff), so
			// drawin must hand that buffer back or no further frames are delivered.
			dc.drawin(buff);
		}
	}

	// Сжатие кадров с камеры и отправка на сервер
	public static class draw {

		/**
		 * Gate for the whole send path: it is true only between call acceptance (handler31 or
		 * acceptUserCam) and teardown.
		 */
		static boolean stream_video_flag = false;
		/**
		 * Mirrors the camera button: false stops frames from being sent while the preview keeps
		 * running.
		 */
		static boolean drawFlagBtn = true;

		static byte[] bytes_bit;
		static int byteCount;
		static Bitmap image;
		static Canvas canvas;

		/**
		 * Sends a frame only when stream_video_flag, the timer-set drawFlag and the camera button
		 * flag are all true, so at most one frame goes out per 100 ms timer tick.
		 */
		public void drawin(byte[] img) {
			// Пока работает "поток" отображения
			if (stream_video_flag) {

				// Отправкой управляют флаги drawFlag и drawFlagBtn
				if (drawFlag & drawFlagBtn) {
					// Counts frames sent; handlerkc shows and resets this count.
					x1++;
					out = new ByteArrayOutputStream();
					// The 320x240 size matches the preview size set in startCam; an NV21 frame of
					// that size is 320*240*3/2 = 115200 bytes, the size of buff.
					yv = new YuvImage(img, ImageFormat.NV21, 320, 240, null);
					// Компрессия
					yv.compressToJpeg(new Rect(0, 0, 320, 240), 50, out);
					bytes_bit = out.toByteArray();
					// Дополнительно сжимаем изображение для отправки

					Deflater deflater = new Deflater(9);
					// Level 9 deflate runs on top of JPEG quality 50, trading CPU time for fewer
					// bytes on the socket.
					deflater.setInput(bytes_bit);
					deflater.finish();

					// A JPEG at 320x240 and quality 50 is expected to fit in 200000 bytes.
					byte[] buf2 = new byte[200000];

					// Each deflate call writes into buf2 from offset 0; byteCount keeps the count
					// from the last call, and that count is what writeToSocket receives.
					while (!deflater.finished()) {
						byteCount = deflater.deflate(buf2);
					}
					deflater.end();

					// The camera side byte travels with the frame so the receiver can pick the
					// matching flip and rotation in drawoutthread.
					MyService.server.writeToSocket(buf2, byteCount, (byte)camFacing);
					
					// Clearing the flag here means the next send waits for the timer task to set
					// it again.
					drawFlag = false;
				}
				try {
					// Re-queuing buff keeps preview frames coming; the NullPointerException is
					// ignored because mCamera is set to null on exit.
					mCamera.addCallbackBuffer(buff);
				} catch (NullPointerException e) {
				}
			}
		}
	}

	// второй view видео из сети
	SurfaceView preview2;
	// окно просмотра видео с камеры
	SurfaceView preview;
	// таймер отправки кадров и пинга
	Timer tr;
	// подкласс tr для отрисовки
	timer tm;
	// подкласс tr пинг соединения
	pingTimer ping;
	// матрицы для вывода принятого видео
	static Matrix matrix69 = new Matrix();
	/**
	 * Built in SecondSurfaceCallback from the second surface's size, then copied by each new
	 * drawoutthread.
	 */
	static Matrix matrix6 = new Matrix();
	// объект вывода изображений на канвас
	static SurfaceHolder surfaceHolder;
	// пустой массив для приема буфера камеры
	static byte[] buff = new byte[320 * 240 * 3 / 2];
	// структура класса для обработки изображения с камеры
	cb ipCB = new cb();
	/**
	 * Shared by cb, so all preview callbacks run through one draw instance and its static state.
	 */
	static draw dc = new draw();
	// 1 - активити запущено
	// 0 - выход
	static int statusActivity = 0;
	// Счетчики обработки и отображения потока.
	static int x2, x3, x1;
	static int i, i5, ii, iii, iiii;

	int camStart = 0, camNum;
	/**
	 * When 1, the preview surface callback opens the next camera again before starting the
	 * preview.
	 */
	static int camView = 0;
	// сохраняем данные телефонной книги
	static GetPhoneBook gpb;
	static TestInet testInet;
	TestNik testNik;
	Cursor cursor;

	EditText et;
	SeekBar seekBar;

	// Активити для оповещения при вызове юзера
	popUp popup;

	static ByteArrayOutputStream out;
	static YuvImage yv;

	static TextView intxt, outtxt, kctxt;

	static MainActivity obj;
	static ArrayAdapter<String> adapter;
	static ArrayList<String> usernames = new ArrayList<String>();
	static String strCallMe;
	static String strText;
	static int p2width, p2height;

	ListView usersList;
	TextView TxtUserCallMe;
	LinearLayout linearUserCall;
	LinearLayout linearCallToUser;
	AudioServer audioServer;

      // Handlers-----------------------------------------------------
	static Handler handlerResume;
	/**
	 * Created on the UI thread in onCreate, so their messages run there and may touch views; being
	 * static, they can be reached from outside this class.
	 */
	static Handler handlerin;
	static Handler handlerout;
	static Handler handlerkc;
	static Handler exitHandler;
	static Handler handler1;
	static Handler handler21;
	static Handler handler22;
	static Handler handler3;
	static Handler handler31;
	static Handler handler33;
	static Handler handler44;
	static Handler handler221;

	/**
	 * Старт программы
	 * 
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Window flags and orientation are set before setContentView, since requestWindowFeature
		// must come before the content is added.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);

		intxt = (TextView) findViewById(R.id.intxt);
		outtxt = (TextView) findViewById(R.id.outtxt);
		kctxt = (TextView) findViewById(R.id.kc);

		// Хэндлер возврата в активити
		handlerResume = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// onR calls onResume directly, without a real lifecycle change.
				onR();
			}
		};

		handlerin = new Handler() {
			@Override
			public synchronized void handleMessage(Message msg) {
				// The three counter handlers show a count and reset it to zero, so each display is
				// the number counted since the previous message.
				intxt.setText("Получено: " + String.valueOf(x2));
				x2 = 0;
			}
		};
		handlerout = new Handler() {
			@Override
			public synchronized void handleMessage(Message msg) {
				outtxt.setText("Обработано: " + String.valueOf(x3));
				x3 = 0;
			}
		};

		handlerkc = new Handler() {
			@Override
			public synchronized void handleMessage(Message msg) {
				kctxt.setText("KC: " + String.valueOf(x1));
				x1 = 0;
			}
		};
		exitHandler = new Handler() {
			@Override
			public synchronized void handleMessage(Message msg) {
				// Runs the full shutdown in onBackPressed, which also finishes the activity.
				MainActivity.this.onBackPressed();
			}
		};
		handler1 = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Refreshes the list after usernames changes; the list must be changed and redrawn
				// on the UI thread.
				synchronized (this) {
					try {
						// Добавлнное значение выводит обновление списка
						// собеседников на экране
						adapter.notifyDataSetChanged();
					} catch (RemoteViews.ActionException e) {
					}
				}
			}
		};

		// Завершение связи
		handler21 = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Call-ended teardown: each resource may not exist yet, so every stop is wrapped
				// to ignore NullPointerException and the rest still runs.
				drawFlag = false;

				try {
					audioServer.rsFlag = false;
				} catch (NullPointerException e) {
				}

				draw.stream_video_flag = false;

				drawoutthread.RWcanvasFlag = false;

				// остановка потока
				try {
					// Cancels the server's timer and releases its audio track, stopping playback
					// of the remote voice.
					MyService.server.tr.cancel();
				} catch (NullPointerException e) {
				}
				// остановка трека
				try  {
					MyService.server.track.release();
				} catch (NullPointerException e) {
				}
				// Остановить таймер - обр.и отобр.видео
				try {
					tr.cancel();
					tr = null;
				} catch (NullPointerException e) {
				}
				// Остановить таймер - пинг
				try {
					ping.cancel();
				} catch (NullPointerException e) {
				}
				// остановить таймер обработки отрисовки
				try {
					tm.cancel();
				} catch (NullPointerException e) {
				}

				// Консоль вызовов dis-вкл.
				linearCallToUser.setVisibility(View.GONE);
				// Консоль вызова dis-вкл.
				linearUserCall.setVisibility(View.GONE);
				// Доступность консоли вызовов
				usersList.setEnabled(true);
				Toast toast = Toast.makeText(getApplicationContext(),
						"Связь завершена", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		};

		// Показ окна оповещения о вызове
		handler22 = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Starts the popUp activity from obj, the current MainActivity instance.
				Intent intent = new Intent(obj, popUp.class);
				startActivity(intent);
			}
		};

		// Входящий вызов
		handler3 = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// strText is set to the caller so acceptUserCam, which compares the two, will go
				// ahead unless the user picks someone else first.
				strText = strCallMe;
				if (linearCallToUser.getVisibility() == View.GONE) {
					// Shows the contact name when the caller string is a phoneBook key, else the
					// raw string, e.g. an unknown caller is shown as its number.
					if (gpb.phoneBook.containsKey(strCallMe)) {
						TxtUserCallMe.setText("Входящий вызов\n"
								+ gpb.phoneBook.get(strCallMe).name);
					} else {
						TxtUserCallMe.setText("Входящий вызов\n" + strCallMe);
					}
					usersList.setEnabled(false);
					linearUserCall.setVisibility(View.VISIBLE);
				} else {
					linearCallToUser.setVisibility(View.GONE);
				}
			}
		};

		// Собеседник принял вызов - запуск звука и видео
		handler31 = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Same start sequence as acceptUserCam: audio playback, microphone capture
				// following the button state, camera frames, timers and the receive-draw thread.
				MyService.server.startAudioTrack();
				usersList.setEnabled(false);

				audioServer = new AudioServer();
				audioServer.audioFlagBtn = btn_mic_flag;
				audioServer.start();

				draw.stream_video_flag = true;

				// Queues the preview buffer again, because drawin does not return it while
				// stream_video_flag was false and frames would otherwise have stopped.
				mCamera.addCallbackBuffer(buff);

				tr = new Timer();
				tm = new timer();
				ping = new pingTimer();
				// Every 100 ms the timer task allows one frame to be sent; every 500 ms pingTimer
				// flushes the socket.
				tr.schedule(tm, 0, 100);
				tr.schedule(ping, 0, 500);

				Server.packSend = 0;
				dt = new drawoutthread();
				dt.start();

				// Hands the new draw thread to Server through its drawInterface.
				Server.di = dt;

				// Clearing the background color makes the frames drawn on the surface visible.
				preview2.setBackgroundColor(0);
			}
		};

		// Абонент занят
		handler33 = new Handler() {
			@Override
			public void handleMessage(Message message) {
				Toast toast = Toast.makeText(getApplicationContext(),
						"Пользователь занят", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		};

		handler44 = new Handler() {
			@Override
			public void handleMessage(Message message) {
				// Консоль входящего вызова - скрыть
				linearUserCall.setVisibility(View.GONE);
				// Доступность консоли вызовов

				usersList.setEnabled(true);
			}
		};

		handler221 = new Handler() {
			@Override
			public void handleMessage(Message message) {

				try {
					// Outgoing call rejected: stops the microphone capture and timer, restores the
					// user list and tells the user.
					audioServer.rsFlag = false;
				} catch (NullPointerException e) {
				}

				// Остановить таймер - обр.и отобр.видео
				if (tr != null) {
					tr.cancel();
					tr = null;
				}

				// Консоль вызовов  - выключение
				linearCallToUser.setVisibility(View.GONE);
				// Доступность консоли вызовов

				usersList.setEnabled(true);
				Toast toast = Toast.makeText(getApplicationContext(),
						"Вызов отклонен", Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		};

		// Stored statically so other classes and handlers can reach the current activity.
		obj = this;
		// userCallName - протс.инфо звонка
		TxtUserCallMe = (TextView) findViewById(R.id.TxtUserCallMe);
		// Окна превью
		preview = (SurfaceView) findViewById(R.id.SurfaceView01);
		preview2 = (SurfaceView) findViewById(R.id.SurfaceView02);
		// Preview frames start only when the surface exists, in
		// PreviewSurfaceCallback.surfaceCreated.
		preview.getHolder().addCallback(new PreviewSurfaceCallback(this));
		preview.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		preview2.getHolder().addCallback(new SecondSurfaceCallback(this));
		// линейки callUserIn и callToUser для вызовов
		linearUserCall = (LinearLayout) findViewById(R.id.userCallName);
		linearUserCall.setVisibility(View.GONE);
		linearCallToUser = (LinearLayout) findViewById(R.id.callToUser);
		linearCallToUser.setVisibility(View.GONE);
		// список пользователей
		usersList = (ListView) findViewById(R.id.listView);
		// адаптер для списка юзеров
		adapter = new ArrayAdapter<String>(this, R.layout.items_user, usernames);
		// обработчик выбора пользователя из списка
		usersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemClicked,
					int position, long id) {
				// Переключение видимости панели вызовов - вкл. Вызов
				TextView textView = (TextView) itemClicked;
				// phoneBook2 maps the shown list text to the string sent to the server with
				// callMeFlag.
				strText = gpb.phoneBook2.get(textView.getText().toString());
				MyService.server.writeToSocket(strText.getBytes(),strText.getBytes().length, MainActivity.callMeFlag);
				// Надпись: ИМЯ
				TextView nameIcall = (TextView) MainActivity.this
						.findViewById(R.id.nameUserIcall);
				nameIcall.setText("Вызов:  " + textView.getText().toString());
				// Анимация
				ProgressBar proBar = (ProgressBar) MainActivity.this
						.findViewById(R.id.userICallProgress);
				proBar.setVisibility(View.VISIBLE);
				// Включить панель вызова
				linearCallToUser.setVisibility(View.VISIBLE);
				// Доступность списка пользователей
				usersList.setEnabled(false);
			}
		});
		// вешаем на список адаптер
		usersList.setAdapter(adapter);

		// кнопка камеры
		camOn = (Button) findViewById(R.id.camOn);
		seekBar = (SeekBar) findViewById(R.id.seekBar);
		// With no camera the activity finishes, since the whole send path needs one.
		camNum = Camera.getNumberOfCameras();
		if (camNum == 0)
			finish();
		// инициация камеры
		startCam();
		// Карта контактов
		cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone._ID,
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.CommonDataKinds.Phone.TYPE,
						ContactsContract.CommonDataKinds.Phone.NUMBER }, null,
				null, null);
		// The contacts cursor is passed to GetPhoneBook in go, which builds the phoneBook maps.
		startManagingCursor(cursor);

		testNik = new TestNik(this);
		// go runs only when testNik accepts; otherwise nikClick later drives testNik.nikClick.
		if (testNik.testNik())
			go();
	}

	// возврат в прежнее активити
	public void onR() {

		onResume();
	}
	
	public void messages(View view) {
		Intent i = new Intent(this, Messages.class);
		startActivity(i);
		// onUserLeaveHint only calls the superclass here.
		onUserLeaveHint();
	}

	// кнопка вкл/выкл микрофона==========================================================================

	public void btn_mic(View view) {

		// Toggles by comparing drawable constant state: if the button shows mic_off it switches to
		// mic_on and enables sending, else the reverse; audioServer may not exist outside a call,
		// hence the caught NullPointerException.
		if (view.getBackground().getConstantState() == getResources()
				.getDrawable(R.drawable.mic_off).getConstantState()) {
			view.setBackgroundResource(R.drawable.mic_on);
			btn_mic_flag = true;
			try {
				audioServer.audioFlagBtn = true;
			} catch (NullPointerException e) {
			}
		} else {
			view.setBackgroundResource(R.drawable.mic_off);
			btn_mic_flag = false;
			try {
				audioServer.audioFlagBtn = false;
			} catch (NullPointerException e) {
			}
		}
	}

	// кнопка вкл/выкл камеры==========================================================================

	public void btn_cam(View view) {
		// Same toggle method as btn_mic, for the camera send flag in draw.
		if (view.getBackground().getConstantState() == getResources()
				.getDrawable(R.drawable.cam_on).getConstantState()) {
			view.setBackgroundResource(R.drawable.cam_off);
			draw.drawFlagBtn = false;
		} else {
			view.setBackgroundResource(R.drawable.cam_on);
			draw.drawFlagBtn = true;
		}
	}

	// После окна Nik'а, успешное выполнение, старт.сессии=================================================================	
	public void go() {
		// Starts the background service and builds the phone book from the contacts cursor read in
		// onCreate.
		startService(new Intent(this, MyService.class));
		testInet = new TestInet(this);
		gpb = new GetPhoneBook(cursor);
		try {
			gpb.write();
		} catch (NullPointerException e) {
		}
	}

	// Ввод номера===========================================================================================

	public void nikClick(View view) {
		// оставляем последние 10 цифр
		String strNik = testNik.et.getText().toString();
		// Only the last 10 characters are kept; 12 characters give the final 10. Input shorter
		// than 10 characters is ignored.
		// Выход из приложения
		if (view.getId() == R.id.nikExit) {
			finish();
		} else if (strNik.length() >= 10) {
			strNik = strNik.substring(strNik.length() - 10, strNik.length());

			if (strNik.length() == 10) {
				testNik.et.setText(strNik);
				// The trimmed number is put back into the field before testNik.nikClick reads it.
				testNik.nikClick();
			}
		}
	}

	// Отмена исходящего вызова=========================================================================================

	public void cancelUserICall(View view) {
		// Нужно остановить поток таймер воспр.звука
		MyService.server.tr.cancel();
		// Остановить трек
		try {
			MyService.server.track.release();
		} catch (NullPointerException e) {
		}
		// остановить поток захвата аудио
		try {
			audioServer.rsFlag = false;
		} catch (NullPointerException e) {
		}
		// остановить отрисовку потока видео

		MainActivity.draw.stream_video_flag = false;


		drawoutthread.RWcanvasFlag = false;

		try {
			tr.cancel();

		} catch (NullPointerException e) {
		}
		// Остановить таймер - пинг
		try {
			ping.cancel();
		} catch (NullPointerException e) {
		}
		// остановить таймер обработки отрисовки
		try {
			tm.cancel();
		} catch (NullPointerException e) {
		}
		// флаг для отрисовки скрин

		drawFlag = false;
		// Консоль вызова  - выкл
		linearCallToUser.setVisibility(View.GONE);
		// Доступность консоли вызовов

		usersList.setEnabled(true);
		// Уведомление серверу об отмене вызова
		MyService.server.writeToSocket(strText.getBytes(),strText.getBytes().length, MainActivity.responseCallFlag);
	}

	// подтверждение вызова=================================================

	public void acceptUserCam(View view) {
		// Accepts only when strText still holds the caller set by handler3.
		if (strText.equals(strCallMe)) {
			phoneBookObj contact = gpb.phoneBook.get(strCallMe);
			// Replaces the caller string with the contact name when one is found, so the call
			// panel shows a name.
			String str = contact != null ? contact.name : null;
			if (str != null)
				strCallMe = str;
			// Надпись: ИМЯ
			TextView nameIcall = (TextView) findViewById(R.id.nameUserIcall);
			nameIcall.setText("Вызов:  " + strCallMe);
			// анимация
			ProgressBar proBar = (ProgressBar) findViewById(R.id.userICallProgress);
			proBar.setVisibility(View.VISIBLE);
			// Консоль вызова  - вкл
			linearCallToUser.setVisibility(View.VISIBLE);
			// Отправляем своё имя вызывающему абоненту
			MyService.server.writeToSocket(testNik.nameMy.getBytes(),testNik.nameMy.getBytes().length, MainActivity.sendingFlag);
			// консоль вызова dis-вкл.
			linearUserCall.setVisibility(View.GONE);
			// Доступность консоли вызовов

			usersList.setEnabled(false);
			MyService.server.startAudioTrack();

			audioServer = new AudioServer();
			audioServer.audioFlagBtn = btn_mic_flag;
			audioServer.start();

			MainActivity.draw.stream_video_flag = true;

			// Queues the preview buffer so frames flow again now that stream_video_flag is true.
			mCamera.addCallbackBuffer(buff);

			// Отрисовать картинку >>>>TIMER<<<<<<
			tr = new Timer();
			tm = new timer();
			ping = new pingTimer();
			tr.schedule(tm, 0, 100);
			tr.schedule(ping, 0, 500);

			Server.packSend = 0;
			dt = new drawoutthread();
			dt.start();

			Server.di = dt;
			
			preview2.setBackgroundColor(0);
		}
	}
	// отмена чата========================
	
	public void cancelChat(View view) {
		
	}

	// Отклонить входящий вызов================================================================
	public void cancelUserCam(View view) {
		// Sends the stored number for a known contact, else the raw caller string, tagged with
		// rejectCallFlag.
		String str = gpb.phoneBook.containsKey(strCallMe) ? gpb.phoneBook.get(strCallMe).number : strCallMe;
		// Нужно остановить поток таймер воспр.звука
		MyService.server.tr.cancel();
		// Остановить трек
		MyService.server.track.release();
		// отправить в сервер отмену по номеру-строке
		MyService.server.writeToSocket(str.getBytes(),str.getBytes().length, MainActivity.rejectCallFlag);
		// Доступность консоли вызовов

		linearUserCall.setVisibility(View.GONE);
		usersList.setEnabled(true);
	}

	@Override
	protected void onStart() {
		// Microphone and camera sending follow their buttons, which a new screen shows on.
		statusActivity = 1;
		btn_mic_flag = findViewById(R.id.btn_mic).getBackground().getConstantState() == getResources()
				.getDrawable(R.drawable.mic_on).getConstantState();
		draw.drawFlagBtn = findViewById(R.id.btn_cam).getBackground().getConstantState() == getResources()
				.getDrawable(R.drawable.cam_on).getConstantState();
		super.onStart();
	}

	@Override
	protected void onPause() {

		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}

	@Override
	protected void onDestroy() {
		try {
			// mCamera may already be null after onBackPressed, so the NullPointerException is
			// ignored.
			mCamera.release();
		} catch (NullPointerException e) {
		}
		super.onDestroy();
	}

	// Остановить все потоки и выйти=====================================================
	@Override
	public void onBackPressed() {
		// Shutdown: clears the flags the draw and audio loops poll, stops timers and audio,
		// releases the camera and sends "0" with responseCallFlag.
		statusActivity = 0;
		drawFlag = false;

		drawoutthread.RWcanvasFlag = false;
		
		try {
				audioServer.rsFlag = false;	
		} catch (NullPointerException e) {
		}
		
		// Clearing this flag stops the server's read loop.
		MyService.server.serverBodyFlag=false;
		

		usernames.clear();
		
		try {
			MyService.server.tr.cancel();
		} catch (NullPointerException e) {
		}

		try {
			MyService.server.track.release();
		} catch (NullPointerException e) {
		}
		
		try {
			tr.cancel();
			tr = null;
		} catch (NullPointerException e) {
		}
		// Остановить таймер - пинг
		try {
			ping.cancel();
		} catch (NullPointerException e) {
		}
		// остановить таймер обработки отрисовки
		try {
			tm.cancel();
		} catch (NullPointerException e) {
		}
		// Остановка камеры
		try {
			mCamera.stopPreview();
		} catch (NullPointerException e) {
		}

		// освобождаем ресурсы камеры
		try {
			mCamera.release();
		} catch (NullPointerException e) {
		}

		try { 
			// Sends a one-byte body "0" tagged with responseCallFlag.
			MyService.server.writeToSocket("0".getBytes(), 1, MainActivity.responseCallFlag);
			
		} catch (NullPointerException e) {
		}
		
		// Set to null after release, so later calls through mCamera throw NullPointerException,
		// which the wrapped calls ignore.
		mCamera = null;
		finish();
	}

	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
	}

	
	class PreviewSurfaceCallback extends SurfaceView implements
	SurfaceHolder.Callback {

		public PreviewSurfaceCallback(Context context) {
			super(context);
		}

		@Override
		public void surfaceCreated(SurfaceHolder hold) {
			// динамически изменит размер сурфейса что беспокоится о поворот
			float aspect = (float) 320 / 240;
			// The preview is portrait while the frame is landscape, so width = height / (320/240);
			// e.g. height 800 gives width 600.
			int previewSurfaceHeight = preview.getHeight();

			ViewGroup.LayoutParams lp = preview.getLayoutParams();
			lp.height = previewSurfaceHeight;
			lp.width = (int) (previewSurfaceHeight / aspect);
			preview.setLayoutParams(lp);

			// Create new Camera object
			if (camView == 1)
				startCam();

			// Next, specify that we want to get PreviewFrames for our callback
			try {
				// The buffered callback needs a queued buffer before frames arrive;
				// SecondSurfaceCallback and the call-start code add buff.
				mCamera.setPreviewCallbackWithBuffer(ipCB);
				mCamera.setPreviewDisplay(preview.getHolder());

				// Now, start the Camera Preview
				mCamera.startPreview();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

		}
	}

	// конфиг 2-го превью
	class SecondSurfaceCallback extends SurfaceView implements
	SurfaceHolder.Callback {

		public SecondSurfaceCallback(Context context) {
			super(context);
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			// Fresh matrices each time the surface is created, scaled so a 240 by 320 rotated
			// frame fills the surface.
			matrix69 = new Matrix();
			matrix6 = new Matrix();
			surfaceHolder = holder;
			// New drawoutthread instances take this holder, so the thread must be created after
			// this callback.
			drawoutthread.h1 = surfaceHolder;
			// настройка матрицы второго канваса
			p2width = preview2.getWidth();
			p2height = preview2.getHeight();
			// Example: a 480x640 surface gives w1 = 2 and h1 = 2.
			float w1 = preview2.getWidth() / 240f;
			float h1 = preview2.getHeight() / 320f;

			// The front-camera matrix also flips vertically through the negative y scale.
			matrix69.preScale(1 * w1, -1 * h1);
			matrix6.preScale(1 * w1, 1 * h1);

			preview2.setBackgroundResource(R.drawable.background);


			// Queues the first preview buffer so onPreviewFrame starts being called.
			mCamera.addCallbackBuffer(buff);
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
		}

	}
	
	// Пинг соединения с сервером
	class pingTimer extends TimerTask {
		
		@Override
		public void run() {
			// Здесь постоянные проверки на контакт с сервером
			try {					
				// Flushing every 500 ms pushes out buffered data; an IOException closes the
				// socket.
				MyService.server.buffos.flush();
				
			} catch (NullPointerException e) {	
			} catch (IOException e) {
				e.printStackTrace();
				try {
					MyService.server.socket.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	};

	// Разрешает отправку очередного кадра
	class timer extends TimerTask {

		@Override
		public void run() {

			// Lets drawin send one more frame.
			drawFlag = true;

		}
	}

	public void startCam() {
		// Cycles through the cameras: with two cameras the first call opens camera 1, the next
		// opens camera 0; with one camera it always opens 0.
		camStart++;
		if (camStart == camNum)
			camStart = 0;
		try {
			mCamera = Camera.open(camStart);
			// Get Default Camera Parameters
			Camera.CameraInfo cI = new Camera.CameraInfo();
			Camera.getCameraInfo(camStart, cI);
			Camera.Parameters param = mCamera.getParameters();

			// The side chosen here is sent with every frame so the receiver picks the right flip.
			if (cI.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
				camFacing = camFlag1;
			} else {
				// Фронтальная камера
				camFacing = camFlag2;
			}
			// The 90 degree display rotation fits the portrait layout; the preview size 320x240
			// matches the frame size drawin and buff use.
			mCamera.setDisplayOrientation(90);
			param.setPreviewSize(320, 240);
			mCamera.setParameters(param);
		} catch (RuntimeException e) {
			onBackPressed();
		}

	}

	public void camOn(View view) {
		// Освобождаем ресурсы
		mCamera.release();
		startCam();
		mCamera.setPreviewCallbackWithBuffer(ipCB);
		try {
			mCamera.setPreviewDisplay(preview.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
		// запускаем камеру
		mCamera.startPreview();
		// Re-queues buff so the new camera delivers frames to the callback.
		mCamera.addCallbackBuffer(buff);
	}

	// Вывод принятого видео на второй сурфейс
	static class drawoutthread extends Thread implements drawInterface {

		/**
		 * h is captured from surfaceHolder when the thread is built; h1 is set by
		 * SecondSurfaceCallback.
		 */
		SurfaceHolder h = null;
		static SurfaceHolder h1;
		Matrix m69, m6;
		static boolean RWcanvasFlag;

		static Canvas canvas;
		static Bitmap image;
		static byte[] img; 
		static int camFacing;
		static ByteArrayOutputStream baos=new ByteArrayOutputStream();
		static ByteArrayInputStream bais=new ByteArrayInputStream(baos.toByteArray());
		
		
		/**
		 * Setting RWcanvasFlag true here lets run loop until a teardown clears it.
		 */
		drawoutthread() {
			RWcanvasFlag=true;
			m6 = matrix6;
			m69 = matrix69;
			h = surfaceHolder;
		}
				
		
		// 0 - записать принятый кадр, 1 - прочитать последний кадр
		@Override
		public synchronized byte[] RWcanvas(int i,byte[] buf, int len,int cam){
			// Synchronized so storing a frame and reading it never overlap; a mode other than 0 or
			// 1 returns null.
			switch (i){
			case 0:
				camFacing=cam;
				// Reset then write keeps only the latest frame, replacing any frame not yet drawn.
				baos.reset();
				baos.write(buf, 0, len);
				break;
			case 1:
				// Returns a copy, so the draw loop can decode it while a new frame is being
				// stored.
				return baos.toByteArray();
			}		
			return null;
		}

		@Override
		public void run() {
			System.out.println("==================start CANVASTHREAD   " + RWcanvasFlag);
				
				try {
					while (RWcanvasFlag) {
						
						// The stored frame starts empty, so length 0 skips drawing until the first
						// frame arrives.
						img = RWcanvas(1, null, 0, 0);
							
						// если есть принятый кадр
						if ( img.length!= 0) {
								try {
								
								// Decodes JPEG bytes; the 320x240 crop below needs the decoded
								// image to be at least that large.
								image = BitmapFactory.decodeByteArray(img, 0,img.length);
								
								// Front-camera frames use the flipped matrix and a -90 degree
								// turn, back-camera frames a 90 degree turn, around pivots built
								// from the surface size.
								if (camFacing == camFlag2) {
									
									
									image = Bitmap.createBitmap(image, 0, 0, 320,
										240, m69, false);
									canvas = h.lockCanvas();
									canvas.rotate(-90, p2height/2, p2height/2);
								}
								if (camFacing == camFlag1) {
									image = Bitmap.createBitmap(image, 0, 0, 320,
										240, m6, false);
								canvas = h.lockCanvas();
								canvas.rotate(90, p2width/2, p2width/2);
								}

								// Drawing and posting happen only after lockCanvas succeeds; any
								// RuntimeException or OutOfMemoryError in one frame is printed and
								// the loop goes on.
								canvas.drawBitmap(image, 0, 0, null);
								h.unlockCanvasAndPost(canvas);
								
								// Recycling the bitmap frees its pixels before the next frame is
								// decoded.
								image.recycle();
								
								} catch (OutOfMemoryError | RuntimeException e) {
									System.out.println(e);
								}
							}
						try {
							// Polls about ten times a second, matching the 100 ms send tick, and
							// notices a cleared RWcanvasFlag within one sleep.
							sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						
					}
				} catch (NullPointerException n) {
					n.printStackTrace();
				} catch (RuntimeException r) {
					r.printStackTrace();
				}
		}
	}
	// экземпляр для вызова функций отрисовки================================
   static drawoutthread dt;

   // Диалог настройки параметра
   public void btn_enter(View v) {
      // Shows a non-cancelable dialog titled with the pressed button's text and an input field; OK
      // refreshes the user list and closes it.
      seekBar.setProgress(0);
      et = new EditText(this);
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle("Настройка").setMessage(((Button) v).getText()).setCancelable(false).setView(et).
         setNegativeButton("ОК", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
               // Refreshes the user list before the dialog closes.
               adapter.notifyDataSetChanged();
               dialog.cancel();
            }
         });
      AlertDialog alert = builder.create();
      alert.show();
   }
}
