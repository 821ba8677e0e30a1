/*
 * Hosts the main screen of a map and navigation program whose drawing and logic live in a native
 * library: it loads that library, prepares external storage once per process, puts a
 * MapSurfaceView on screen and feeds native code with keys, location fixes, network state,
 * activity results and text commands. Most state is kept in static fields so it outlives a
 * recreated activity, and needsInit guards the one-time setup in onCreate until a real shutdown
 * sets it again. Commands from intents and results all pass through sendCommand, which forwards
 * them only while the activity is resumed. Voice prompts either go to a MediaPlayer queue or are
 * parsed from WAV files into PCM chunks with a 12-byte header that are handed to a message
 * handler. Permission requests go through permissionHelper, and onRequestPermissionsResult resumes
 * the action that asked for each one.
 */
package net.galrevik.cityguide;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;
import androidx.core.view.ViewCompat;

import com.geophone.ecdis.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import unnamed.ActivityObserver;
import unnamed.Api26Helper;
import unnamed.AudioFocusListener;
import unnamed.BaseActivity;
import unnamed.BatteryReceiver;
import unnamed.CommandTask;
import unnamed.CompassListener;
import unnamed.ContextListener;
import unnamed.DelayedAction;
import unnamed.DialogListener;
import unnamed.DismissListener;
import unnamed.ErrorListener;
import unnamed.FeatureNameMapper;
import unnamed.GpsLocationListener;
import unnamed.GpsServiceConnection;
import unnamed.HttpRequestTask;
import unnamed.InputDialog;
import unnamed.InsetsListener;
import unnamed.LayoutListener;
import unnamed.LocaleCheck;
import unnamed.MapSurfaceView;
import unnamed.MediaTask;
import unnamed.MessageCallback;
import unnamed.NotificationBuilder;
import unnamed.OrientationListener;
import unnamed.PermissionHelper;
import unnamed.PermissionRequest;
import unnamed.PreparedListener;
import unnamed.QrCodes;
import unnamed.ScanResult;
import unnamed.ServiceUtils;
import unnamed.SoundPlayer;
import unnamed.SounderTimer;
import unnamed.StateProvider;
import unnamed.ViewAlphaCompat;
import unnamed.WaitDialog;

public class CityGuide extends BaseActivity
{
	/**
	 * Values of drawStatus: onStart turns LAUNCHED or PAUSED into RUNNING, onStop turns RUNNING
	 * into PAUSED and anything else into LAUNCHED, and NONE, set by showFatalError, makes onStop
	 * finish the activity and onDestroy end the process.
	 */
	protected static final int STATUS_LAUNCHED = -1;
	protected static final int STATUS_NONE = 0;
	protected static final int STATUS_PAUSED = -2;
	protected static final int STATUS_RUNNING = 10;
	/**
	 * Values of licenseState, set in onCreate when the stored license id and the settings key
	 * disagree; onStart shows a one-time reactivation notice and resets the state to NONE.
	 */
	protected static final int LICENSE_NONE = 0;
	protected static final int LICENSE_TEMPORARY = 1;
	protected static final int LICENSE_PERMANENT = 2;
	/**
	 * Request codes handed to permissionHelper.request and matched in onRequestPermissionsResult;
	 * REQ2_PHONE and REQ16_NETSTATE double as bits in permissionFlags.
	 */
	protected static final int REQ1_LOCATION = 1;
	protected static final int REQ2_PHONE = 2;
	protected static final int REQ4_MIC = 4;
	protected static final int REQ8_CAMERA = 8;
	protected static final int REQ16_NETSTATE = 16;
	protected static final int REQ64_FSERVICE = 64;
	protected static final int REQ65_SPEECH_MIC = 65;
	protected static final int REQ128_NOTIFYEN = 128;
	protected static final int REQ129_BT = 129;
	protected static final int REQ130_BTCONNECT = 130;
	protected static final int REQ131_BTSCAN = 131;
	protected static final int REQ132_LSERVICE = 132;
	/**
	 * Request code of the QR scan activity, matched in onActivityResult like the literal codes
	 * used for speech, photo, document and export results.
	 */
	protected static final int REQ_QR_SCAN = 49374;

	/**
	 * Orientation stored by lockOrientation(false); onCreate restores it only when it is zero or
	 * more, so -1 means nothing was saved.
	 */
	public static int savedOrientation = -1;
	public static MapSurfaceView mapView;
	public static MediaTask playerRunnable;
	public static Handler playerHandler;
	public static boolean usePlayer;
	public static boolean playerPreparing;
	public static MediaPlayer mediaPlayer;
	public static float playerVolume = 1.0f;
	/**
	 * Paths waiting for the MediaPlayer; playSound appends, and playNextSound takes them from the
	 * front.
	 */
	public static ArrayList soundQueue;
	public static boolean layoutReady = true;
	public static boolean ready;
	public static boolean suspended;
	/**
	 * Set while a fine-location request is on screen so updateGpsListening asks only once; the
	 * REQ1_LOCATION result clears it.
	 */
	public static boolean gpsRequested;
	public static long lastLocationTime;
	/**
	 * Last fix time passed through onLocationUpdate; once the same time arrives twice it becomes
	 * -1 and later fixes are passed with time 0.
	 */
	public static long lastGpsSequence;
	/**
	 * Non-zero while GPS is meant to be on; onLocationUpdate drops every fix while it is 0, and a
	 * refused location permission resets it.
	 */
	public static long gpsOnTime;
	/**
	 * Time in milliseconds of the last location-settings prompt, so promptLocationSettings opens
	 * the settings screen at most once every five minutes.
	 */
	public static long lastSettingsPrompt;
	public static long lastGcTime;
	public static long systemWarningMask;
	/**
	 * Bit set of request codes already asked, so a refused request is not repeated; the result
	 * handler clears the bit again.
	 */
	public static long permissionFlags;
	public static Thread locationThread;
	public static Thread backgroundThread;
	public static Handler mainHandler;
	public static Handler uiHandler;
	public static MediaTask startRunnable;
	public static CommandTask uiRunnable;
	public static long startTime;
	/**
	 * Starts as LAUNCHED so that the first onStart posts startRunnable; later starts only switch
	 * the status back to RUNNING.
	 */
	public static int drawStatus = STATUS_LAUNCHED;
	public static ExecutorService httpExecutor;
	public static String androidId;
	/**
	 * Log lines not yet written; writeLog keeps them here when the file cannot be written and
	 * retries them with the next line.
	 */
	public static String logBuffer = "";
	public static CityGuide instance;
	public static GpsLocationListener gpsListener;
	public static int streamType = AudioManager.STREAM_MUSIC;
	public static FileWriter gpsLogWriter;
	public static boolean pauseGpsOnMinimize = true;
	public static MediaPlayer radioPlayer;
	public static boolean resumed;
	public static String radioStreamUrl;
	public static String radioError;
	public static int packageVersionCode;
	public static String lastSoundName;
	public static String versionName = "";
	public static String soundLogPath;
	public static long lastPauseTime;
	/**
	 * True until onCreate completes the one-time setup; onStop and onDestroy set it again when the
	 * program shuts down, so the next onCreate repeats the setup.
	 */
	public static boolean needsInit = true;
	public static String extLogPath;
	public static int screenState;
	public static double lastLatitude;
	public static double lastLongitude;
	public static String externalPath;
	public static String[] mapPathes;
	public static String mediaExtFilter;
	public static String exportPath;
	/**
	 * Set when the wait dialog is shown and cleared only by onStart, which then shows the dialog
	 * again.
	 */
	public static boolean waitDialogPending;
	/**
	 * One of the LICENSE_ values; anything but NONE makes the next onStart show a notice.
	 */
	public static int licenseState;
	public static int viewX;
	public static int viewY;
	public static int screenX;
	public static int screenY;
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Screen density, replaced in onCreate by pixels per millimetre; the start value is used only
	 * if that step is not reached.
	 */
	public static float dpiScale = 3.5f;
	/**
	 * Prompt text for the speech recognizer, chosen once by the locale check when the class is
	 * loaded.
	 */
	public static final String recognitionPrompt = LocaleCheck.isRussian()
			? "\u0420\u0430\u0441\u043f\u043e\u0437\u043d\u0430\u0432\u0430\u043d\u0438\u0435..." : "Recognition...";
	public static boolean speechAvailable = false;
	public static String photoPath = null;
	public static String pendingCommand = null;
	public static Uri pendingMediaUri = null;
	public static String pendingDeletePath = null;
	/**
	 * Text of the input dialog as last agreed with native code; speechCursor is the caret position
	 * inside it and stays between 0 and its length when moved by events.
	 */
	public static String speechBuffer = "";
	public static int speechCursor = 0;
	public static int lastOrientationState = -2;
	/**
	 * Three queues guarded by queueLock: each enqueueSystemMessage call that is not type 3 adds
	 * the text and caret it was sent with, while queuedTypes holds only the event types that had
	 * to wait, so it has one entry fewer than the other two while an event is in flight.
	 */
	public static final Vector queuedStrings = new Vector();
	public static final Vector queuedIds = new Vector();
	public static final Vector queuedTypes = new Vector();
	public static final Object queueLock = new Object();
	/**
	 * True from Android O up, where the GPS service binding is used; it is cleared if binding
	 * fails, and while false a plain "Running" notification is shown instead.
	 */
	public static boolean backgroundCapable = false;
	/**
	 * Makes checkBackgroundLocation show its toast once per process.
	 */
	public static boolean locationToastShown = false;
	/**
	 * Only when above 0 does onStart restart the compass listeners.
	 */
	public static int compassInterval = 0;
	public static SoundPlayer soundPlayer = null;
	public static Handler auxHandler = null;
	public static boolean soundMuted = false;
	/**
	 * Start time of a speech recognition or recording; isPhoneBusy treats audio as blocked while
	 * it is non-zero and clears it after 60 seconds.
	 */
	public static long speechStartTime = 0L;
	/**
	 * PCM bytes gathered from chained playSound calls until a call without the trailing '*' sends
	 * them as one chunk; pendingSoundName holds the matching log names.
	 */
	public static byte[] pendingAudioBytes = null;
	public static String pendingSoundName = null;
	/**
	 * Lead-in silence in milliseconds read from the .silencer file; values outside 1 to 5000
	 * become 300, and it stays 0 when the file is absent.
	 */
	public static int silenceMs = 0;
	public static AudioFocusListener audioFocusListener = null;
	public static AudioFocusRequest audioFocusRequest = null;
	public static int minBufferSize = 0;
	/**
	 * queueAudio logs an abnormal termination once the flag is set and the current time has passed
	 * this timeout, then clears the flag.
	 */
	public static long abnormalTimeout = 0L;
	public static boolean abnormalFlag = false;
	/**
	 * Chunks waiting to be played; queueAudio asks for audio focus only when it adds a chunk to an
	 * empty queue.
	 */
	public static Vector<byte[]> audioChunks = null;
	public static Vector soundNames = null;
	/**
	 * queueAudio posts an empty message here after each chunk is added.
	 */
	public static final Handler audioHandler = new Handler(new MessageCallback(2));
	public static int speechRequestMode = 0;
	public static byte[] audioBuffer = null;
	public static SounderTimer audioRunnable = null;
	public static final Handler messageHandler = new Handler(new MessageCallback(3));
	public static BatteryReceiver batteryReceiver = null;
	/**
	 * Message of the Error thrown while loading the native library; onCreate shows it as a fatal
	 * error and skips all further setup.
	 */
	public static String loadError;

	public boolean dialogShownFlag;
	public float sensorX;
	public float sensorY;
	public float sensorZ;
	public float gpsSpeed;
	public float gpsAccuracy;
	public float gpsAltitude;
	public float gpsBearing;
	public float gpsHeading;
	public long lastSensorTimeValue;
	public long lastFixTimeValue;
	public float gpsPitch;
	public float gpsRoll;
	public float gpsDistance;
	public WaitDialog waitDialog;
	public OrientationListener compass;
	public CompassListener compassAlt;
	/**
	 * Receives device-found and discovery start and finish broadcasts; its gatt field, when set,
	 * blocks new discoveries.
	 */
	public final BluetoothReceiver bluetoothReceiver;
	public final PermissionHelper permissionHelper;
	public LayoutListener layoutListener;
	public InputDialog inputDialog;
	/**
	 * -1 selects the input dialog, 0 means no text input and 1 means text typed on the soft
	 * keyboard straight into the map view; the key handlers branch on this.
	 */
	public int inputMode;
	public final GpsServiceConnection serviceConnection;
	/**
	 * promptLocationSettings opens the settings screen only when all three of these are TRUE.
	 */
	public Boolean settingsPromptAllowed;
	public Boolean locationUnavailable;
	public Boolean licenceKeyMissing;

	/**
	 * The library is loaded once per process; an Error is caught so that a missing library leads
	 * to a fatal-error dialog instead of a crash.
	 */
	static
	{
		try
		{
			System.loadLibrary("cityguide");
		}
		catch (Error e)
		{
			loadError = e.getMessage();
		}
	}

	/**
	 * Builds the Bluetooth receiver and permission helper with empty lists and stores this
	 * activity in instance, so static code always reaches the latest one.
	 */
	public CityGuide()
	{
		this.savedStateController.registry.registerProvider("androidx:appcompat", new StateProvider(this));

		addContextListener(new ContextListener(this));
		BluetoothReceiver receiver = new BluetoothReceiver(0);
		receiver.devices = new ArrayList<>();
		receiver.cityGuide = this;
		Log.i("MBT BluetoothReceiver", "MBT Context Ctor");
		bluetoothReceiver = receiver;
		PermissionHelper helper = new PermissionHelper(4);
		helper.handledRequests = new ArrayList<>();
		helper.pendingRequests = new ArrayList<>();
		helper.activity = this;
		permissionHelper = helper;
		layoutListener = null;
		inputDialog = null;
		inputMode = -1;
		serviceConnection = new GpsServiceConnection();
		settingsPromptAllowed = Boolean.FALSE;
		locationUnavailable = Boolean.FALSE;
		licenceKeyMissing = Boolean.FALSE;
		instance = this;
	}

	/**
	 * Called from onCreate on the main thread, so the handler uses the main looper; later calls do
	 * nothing, and startRunnable is posted once by onStart.
	 */
	public static void initHandlers()
	{
		if (mainHandler != null)
		{
			return;
		}

		mainHandler = new Handler();
		startRunnable = new MediaTask(3);
	}

	/**
	 * Returns the index just after a run of digits, '.' and '-' starting at position, or position
	 * itself when that character is none of them. For "59.93,30.31" from 0 it returns 5, so
	 * substring(0, 5) is "59.93"; the run is not validated, so parseDouble may still throw and the
	 * callers catch that.
	 */
	public static int scanNumberEnd(String text, int position)
	{
		int textLen = text.length();
		while (position < textLen)
		{
			char ch = text.charAt(position);
			switch (ch)
			{
				case '-':
				case '.':
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					position++;
					continue;
			}
			break;
		}
		return position;
	}

	/**
	 * Each request runs on its own pool thread as an HttpRequestTask; the cached pool is created
	 * on first use and shut down by onDestroy on a real exit.
	 */
	public static void postHttpRequest(int requestId, String method, String urlString, long eventId, int requestFlags, String header)
	{
		if (httpExecutor == null)
		{
			httpExecutor = Executors.newCachedThreadPool();
		}

		HttpRequestTask runnable = new HttpRequestTask();
		runnable.requestId = requestId; runnable.method = method; runnable.url = urlString; runnable.eventId = eventId; runnable.requestFlags = requestFlags; runnable.header = header;

		httpExecutor.execute(runnable);
	}

	/**
	 * True when any bit of flag is set in permissionFlags.
	 */
	public static boolean hasPermissionFlag(int flag)
	{
		return 0 != (permissionFlags & flag);
	}

	/**
	 * Builds the label part of a view command with hemisphere letters and five decimals: lat 59.9
	 * and lon -30.25 give " {N59.90000 W30.25000}". The leading space lets callers append it
	 * directly.
	 */
	public static String formatCoords(double lat, double lon)
	{
		String result;

		result = lat < 0.0
				? String.format(Locale.US, " {S%.5f", -lat)
				: String.format(Locale.US, " {N%.5f", lat);

		result += lon < 0.0
				? String.format(Locale.US, " W%.5f}", -lon)
				: String.format(Locale.US, " E%.5f}", lon);

		return result;
	}

	/**
	 * Stamps the line, adds it to logBuffer and appends the whole buffer to log/log.txt under
	 * externalPath; the buffer is emptied only after a successful write, so lines survive a failed
	 * attempt.
	 */
	public static void writeLog(String text)
	{
		String timeText = new SimpleDateFormat("MMdd HH:mm:ss", Locale.US).format(new Date());
		logBuffer = logBuffer + (timeText + " " + text) + "\r\n";
		try
		{
			File logDir = new File(externalPath + "/log/");
			if (!logDir.exists())
			{
				logDir.mkdirs();
			}
			FileWriter writer = new FileWriter(externalPath + "/log/log.txt", true);
			writer.write(logBuffer);
			writer.flush();
			writer.close();
			logBuffer = "";
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Writes nothing while extLogPath is null, which onCreate arranges unless log/extcmd.txt
	 * already exists.
	 */
	public static void writeExtCommandLog(String text)
	{
		if (extLogPath != null)
		{
			try
			{
				FileWriter writer = new FileWriter(extLogPath, true);
				writer.write((new SimpleDateFormat("MMdd HH:mm:ss.S", Locale.US)).format(new Date()) + " " + text + "\r\n");
				writer.flush();
				writer.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Writes nothing while soundLogPath is null, which onCreate arranges unless log/sound.txt
	 * already exists.
	 */
	public static void writeSoundLog(String text)
	{
		if (soundLogPath != null)
		{
			try
			{
				FileWriter writer = new FileWriter(soundLogPath, true);
				writer.write((new SimpleDateFormat("MMdd HH:mm:ss.S", Locale.US)).format(new Date()) + " " + text + "\r\n");
				writer.flush();
				writer.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Creates the folder under externalPath and an empty .nomedia file inside it; failures are
	 * ignored, and an existing marker is kept.
	 */
	public static void createNoMediaDir(String name)
	{
		String dirPath = externalPath + File.separator + name + File.separator;
		File folder = new File(dirPath);
		if (folder.exists() || folder.mkdirs())
		{
			File file = new File(dirPath + ".nomedia");
			if (!file.exists())
			{
				try
				{
					file.createNewFile();
				}
				catch (Exception e) {}
			}
		}
	}

	/**
	 * While the activity is resumed the command is logged and run by native code; otherwise only
	 * the latest command is kept in pendingCommand and older waiting ones are overwritten.
	 */
	public static void sendCommand(String command)
	{
		if (resumed)
		{
			writeExtCommandLog(command);
			OnExtCommand(command);
		}
		else
		{
			pendingCommand = command;
		}
	}

	/**
	 * numSats -1 and -2 are markers that the GPS log writes as "On" and "Off", and
	 * updateGpsListening sends -2 when it stops. The time is reduced modulo Integer.MAX_VALUE to
	 * fit an int: 5000000000 becomes 705032706. geoFlags bits 1, 256, 8 and 16 choose the "~" mark
	 * and the altitude, speed and direction fields of the log line.
	 */
	public static void onLocationUpdate(double lat, double lon, double dir, double speed, long time, int numSats, int altitude, int geoFlags)
	{
		if (gpsOnTime != 0L)
		{
			int timeValue = 0;
			// A repeated time value switches the time off for good: with 1000 followed by 1000 the
			// second call passes 0, and every later call does too.
			if (lastGpsSequence >= 0L)
			{
				if (lastGpsSequence == time)
				{
					lastGpsSequence = -1L;
				}
				else
				{
					timeValue = (int) ((time % Integer.MAX_VALUE));
					lastGpsSequence = time;
				}
			}
			OnNativeGPS(lat, lon, dir, speed, timeValue, numSats, 0, 0, altitude, geoFlags);

			if (gpsLogWriter != null)
			{
				try
				{
					String timeText = new SimpleDateFormat("MMdd HH:mm:ss", Locale.US).format(new Date());

					String logLine;
					if (numSats == -1)
					{
						logLine = timeText + " On";
					}
					else if (numSats == -2)
					{
						logLine = timeText + " Off";
					}
					else
					{
						logLine = timeText + (((geoFlags & 1) != 0) ? " ~" : "  ")
								+ String.format(Locale.US, "%.5f:%.5f ", lat, lon)
								+ numSats;

						if ((geoFlags & 256) != 0)
						{
							logLine = logLine + " alt=" + altitude;
						}
						if ((geoFlags & 8) != 0)
						{
							logLine = logLine + String.format(Locale.US, " spd=%.1f", speed);
						}
						if ((geoFlags & 16) != 0)
						{
							logLine = logLine + " dir=" + (int) dir;
						}
					}
					gpsLogWriter.write(logLine + "\r\n");
					gpsLogWriter.flush();
				}
				catch (Exception ignored)
				{
				}
			}
		}
	}

	/**
	 * Turns a view intent into a "cgcmd view" command: http(s) links need a "daddr=" parameter,
	 * geo URIs carry lat,lon and may carry "q=lat,lon(label)" and "z=zoom". A send intent with the
	 * command MIME type passes its text through unchanged. A position of exactly 0,0 sends
	 * nothing, and any parse error is swallowed.
	 */
	public static void handleGeoIntent(Intent intent)
	{
		try
		{
			String action = intent.getAction();
			if ("android.intent.action.VIEW".equals(action))
			{
				Uri data = intent.getData();
				if (data != null)
				{
					String scheme = data.getScheme();
					String dataString = data.getSchemeSpecificPart();
					String destinationText = null;
					if ("http".equals(scheme) || "https".equals(scheme))
					{
						if (dataString != null)
						{
							// index > 0 requires text before "daddr="; for "...daddr=59.9,30.3"
							// the command is "cgcmd view 59.9 30.3 361 -1 0 {N59.90000
							// E30.30000}".
							int index = dataString.indexOf("daddr=");
							if (index > 0)
							{
								dataString = dataString.substring(index + 6);
								index = dataString.indexOf(',');
								if (index > 0)
								{
									double lat = Double.parseDouble(dataString.substring(0, scanNumberEnd(dataString, 0)));
									double lon = Double.parseDouble(dataString.substring(index + 1, scanNumberEnd(dataString, index + 1)));
									if (0.0 != lat || 0.0 != lon)
									{
										sendCommand("cgcmd view " + lat + " " + lon + " 361 -1 0" + formatCoords(lat, lon));
									}
								}
							}
						}
					}
					else if ("geo".equals(scheme))
					{
						if (dataString != null && dataString.contains(","))
						{
							int commaPos = dataString.indexOf(',');
							int questionPos = dataString.indexOf('?');
							double lat = Double.parseDouble(dataString.substring(0, scanNumberEnd(dataString, 0)));
							double lon = Double.parseDouble(dataString.substring(commaPos + 1, scanNumberEnd(dataString, commaPos + 1)));
							// A geo URI of 0,0 gets its position from the q parameter, which is
							// used only when the comma comes before '(' and '(' before ')'; the
							// text in brackets becomes the label.
							if (0.0 == lat && 0.0 == lon && questionPos > 1)
							{
								dataString = dataString.substring(questionPos + 1);
								int qLabelPos = dataString.indexOf("q=");
								if (qLabelPos >= 0)
								{
									dataString = dataString.substring(qLabelPos + 2);
									int qCommaPos = dataString.indexOf(",");
									int openBracket = dataString.indexOf("(");
									int closeBracket = dataString.indexOf(")");
									if (qCommaPos > 1 && qCommaPos < openBracket && openBracket < closeBracket)
									{
										lat = Double.parseDouble(dataString.substring(0, scanNumberEnd(dataString, 0)));
										lon = Double.parseDouble(dataString.substring(qCommaPos + 1, scanNumberEnd(dataString, qCommaPos + 1)));
										destinationText = dataString.substring(openBracket + 1, closeBracket);
									}
								}
							}
							if (0.0 != lat || 0.0 != lon)
							{
								String command = "cgcmd view " + lat + " " + lon + " 361 -1";

								// The zoom is searched in the query part after the q parameter
								// when that was used, or else in the whole scheme-specific part;
								// no zoom adds a scale of 0.
								int zoomPos = dataString.indexOf("z=");
								if (zoomPos < 0)
								{
									command = command + " 0";
								}
								else
								{
									// The zoom is clamped to 1..23 and mapped to a scale:
									// geo:59.9,30.3?z=12 gives "cgcmd view 59.9 30.3 361 -1
									// 1000000 {N59.90000 E30.30000}".
									int zoom = Integer.parseInt(dataString.substring(zoomPos + 2, scanNumberEnd(dataString, zoomPos + 2)));
									if (zoom < 1)
									{
										zoom = 1;
									}
									else if (zoom > 23)
									{
										zoom = 23;
									}

									// zoom level to map scale
									switch (zoom)
									{
										case 1:
											command = command + " 200000000";
											break;
										case 2:
											command = command + " 125000000";
											break;
										case 3:
											command = command + " 75000000";
											break;
										case 4:
											command = command + " 40000000";
											break;
										case 5:
											command = command + " 20000000";
											break;
										case 6:
											command = command + " 15000000";
											break;
										case 7:
											command = command + " 10000000";
											break;
										case 8:
											command = command + " 7500000";
											break;
										case 9:
											command = command + " 5000000";
											break;
										case 10:
											command = command + " 3000000";
											break;
										case 11:
											command = command + " 1500000";
											break;
										case 12:
											command = command + " 1000000";
											break;
										case 13:
											command = command + " 750000";
											break;
										case 14:
											command = command + " 500000";
											break;
										case 15:
											command = command + " 300000";
											break;
										case 16:
											command = command + " 150000";
											break;
										case 17:
											command = command + " 100000";
											break;
										case 18:
											command = command + " 75000";
											break;
										case 19:
											command = command + " 45000";
											break;
										case 20:
											command = command + " 30000";
											break;
										case 21:
											command = command + " 15000";
											break;
										case 22:
											command = command + " 8000";
											break;
										case 23:
											command = command + " 4000";
											break;
										default:
											break;
									}
								}
								if (destinationText == null)
								{
									command = command + formatCoords(lat, lon);
								}
								else
								{
									// Braces in the label become square brackets because the
									// command wraps the label in braces.
									while (destinationText.contains("{"))
									{
										destinationText = destinationText.replace("{", "[");
									}
									while (destinationText.contains("}"))
									{
										destinationText = destinationText.replace("}", "]");
									}
									command = command + " {" + destinationText + "}";
								}
								sendCommand(command);
							}
						}
					}
				}
			}
			else if ("android.intent.action.SEND".equals(action) && "vnd.android.cursor.item/vnd.net.galrevik.cityguide.cmd".equals(intent.getType()))
			{
				String command = intent.getStringExtra("android.intent.extra.TEXT");
				if (command != null)
				{
					sendCommand(command);
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Reads two big-endian ints from filepack.ver: the package version code that stamped the files
	 * and a second value. A missing or short file gives 0 and 0, which onCreate treats as a first
	 * start.
	 */
	public static void readFilePackVersion(int[] versions)
	{
		DataInputStream input = null;
		try
		{
			input = new DataInputStream(new FileInputStream(externalPath + "/filepack.ver"));
			versions[0] = input.readInt();
			versions[1] = input.readInt();
			input.close();
			input = null;
		}
		catch (Exception e)
		{
			versions[1] = 0;
			versions[0] = 0;
		}

		if (input != null)
		{
			try
			{
				input.close();
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * Little-endian read: bytes 0x10 0x27 0x00 0x00 give 10000. Only the top byte is left
	 * unmasked, since the shift by 24 drops its sign-extension bits.
	 */
	public static int readInt32LE(int offset, byte[] array)
	{
		return (array[offset + 3] << 24) | ((array[offset + 2] & 0xFF) << 16)
				| ((array[offset + 1] & 0xFF) << 8) | (array[offset] & 0xFF);
	}

	/**
	 * Takes paths from the front of soundQueue until one reaches prepareAsync, which sets
	 * playerPreparing and ends the loop; a path whose data source or setup throws is logged and
	 * skipped. The ".ru.wav" suffix (7 characters) is cut only from the logged name.
	 */
	public static void playNextSound()
	{
		while (!playerPreparing && soundQueue.size() > 0)
		{
			try
			{
				if (soundLogPath != null)
				{
					String soundPath = (String)soundQueue.remove(0);
					String name = soundPath.substring(soundPath.lastIndexOf('/') + 1);
					if (name.endsWith(".ru.wav"))
					{
						name = name.substring(0, name.length() - 7);
					}
					writeSoundLog("play " + name);
					mediaPlayer.setDataSource(soundPath);
				}
				else
				{
					mediaPlayer.setDataSource((String)soundQueue.remove(0));
				}

				// Before Android O the stream type is set directly; from O on it is given as
				// legacy audio attributes.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				{
					mediaPlayer.setAudioStreamType(streamType);
				}
				else
				{
					mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setLegacyStreamType(streamType).build());
				}
				mediaPlayer.setLooping(false);
				mediaPlayer.prepareAsync();
				playerPreparing = true;
			}
			catch (Exception e)
			{
				writeSoundLog("exception " + e.getLocalizedMessage());
			}
		}
	}

	public static void setDrawStatus(int newDrawStatus)
	{
		drawStatus = newDrawStatus;
		logInfo("DrawStatus: " + Integer.toString(newDrawStatus));
	}

	/**
	 * Sends an editing event to native code at once when no other is waiting for its text echo,
	 * and otherwise parks its type until updateSpeechText sees the echo. Type 3 is sent
	 * immediately without using the queue. Types 1 and 2 also move the caret of the input dialog
	 * one step left or right, staying within 0 and the text length; any other type is sent as a
	 * character message.
	 */
	public static void enqueueSystemMessage(CityGuide activity, String text, int cursor, int eventType)
	{
		synchronized (queueLock)
		{
			if (eventType == 3)
			{
				OnNativeSystemMessage(272, 27, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
				OnNativeSystemMessage(273, 27, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
			}
			else
			{
				queuedStrings.add(text);
				queuedIds.add(cursor);

				// Size 1 means this entry is the only one in flight, so it is sent now; with two
				// quick calls the second type waits in queuedTypes.
				if (queuedStrings.size() == 1)
				{
					if (eventType == 1)
					{
						OnNativeSystemMessage(272, 9472, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
						OnNativeSystemMessage(273, 9472, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);

						InputDialog dialog = activity.inputDialog;
						if (dialog != null && CityGuide.speechCursor > 0)
						{
							dialog.editText.setSelection(--CityGuide.speechCursor);
						}
					}
					else if (eventType == 2)
					{
						OnNativeSystemMessage(272, 9984, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
						OnNativeSystemMessage(273, 9984, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);

						InputDialog dialog = activity.inputDialog;
						if (dialog != null && CityGuide.speechCursor < speechBuffer.length())
						{
							dialog.editText.setSelection(++CityGuide.speechCursor);
						}
					}
					else
					{
						OnNativeSystemMessage(274, eventType, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
					}
				}
				else
				{
					queuedTypes.add(eventType);
				}
			}
		}
	}

	/**
	 * Drops all outstanding edit events under the same lock that enqueueSystemMessage and
	 * updateSpeechText use.
	 */
	public static void clearQueues()
	{
		synchronized (queueLock)
		{
			queuedIds.removeAllElements();
			queuedStrings.removeAllElements();
			queuedTypes.removeAllElements();
		}
	}

	public static void logInfo(String text)
	{
		Log.i("CityGuide", text);
	}

	/**
	 * Shows a high-priority notification that opens this activity when tapped. Request code 1
	 * keeps its PendingIntent apart from the one in showRunningNotification, which uses 0, and
	 * from Android S on the mutability flag must be given. Any failure is swallowed.
	 */
	public static void showNotification(Context context, int notificationId, String title, String text)
	{
		try
		{
			Intent launchIntent = new Intent(context, CityGuide.class);
			int flags = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			{
				flags += PendingIntent.FLAG_MUTABLE;
			}
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, launchIntent, flags);

			String channelId = context.getString(R.string.default_notification_channel_id);
			Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationBuilder builder = new NotificationBuilder(context, channelId);
			builder.notification.icon = R.drawable.notification_icon;
			builder.contentTitle = NotificationBuilder.limitText(title);
			builder.contentText = NotificationBuilder.limitText(text);
			builder.priority = Notification.PRIORITY_HIGH;
			builder.notification.flags |= Notification.FLAG_AUTO_CANCEL;
			builder.notification.sound = soundUri;
			builder.notification.audioStreamType = AudioManager.USE_DEFAULT_STREAM_TYPE;
			builder.notification.audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
			builder.notification.defaults = Notification.DEFAULT_ALL;
			builder.notification.flags |= Notification.FLAG_SHOW_LIGHTS;

			builder.contentIntent = pendingIntent;

			Notification notification = builder.build();
			notification.flags |= Notification.FLAG_NO_CLEAR;
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
			{
				notificationManager.notify(notificationId, notification);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Unpacks externalPath/fileName into folderName; the zip is deleted only when unzipping did
	 * not throw an IOException.
	 */
	public static void extractResource(String fileName, String folderName)
	{
		try
		{
			File zipFile = new File(externalPath, fileName);
			ViewAlphaCompat.unzip(zipFile, new File(externalPath, folderName));
			zipFile.delete();
		}
		catch (IOException e)
		{
			logInfo("Extract resources failed for " + fileName);
			logInfo(e.toString());
		}
	}

	/**
	 * Writes the current package version code first and packVersion second, the order
	 * readFilePackVersion expects.
	 */
	public static void writeFilePackVersion(int packVersion)
	{
		try
		{
			DataOutputStream output = new DataOutputStream(new FileOutputStream(externalPath + "/filepack.ver", false));
			output.writeInt(packageVersionCode);
			output.writeInt(packVersion);
			output.close();
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Little-endian write: 22050 (0x5622) becomes 0x22, 0x56, 0x00, 0x00.
	 */
	public static void writeInt32LE(byte[] array, int offset, int value)
	{
		array[offset] = (byte) (value & 0xFF);
		array[offset + 1] = (byte) ((value >> 8) & 0xFF);
		array[offset + 2] = (byte) ((value >> 16) & 0xFF);
		array[offset + 3] = (byte) ((value >> 24) & 0xFF);
	}

	/**
	 * Only ever sets speechAvailable to true; it is never reset to false here.
	 */
	public final void checkSpeechSupport()
	{
		PackageManager packageManager = getPackageManager();
		Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
		if (packageManager.queryIntentActivities(intent, 0).size() != 0)
		{
			speechAvailable = true;
		}
	}

	/**
	 * Unbinding throws when no binding exists, which is shown as a toast; the service is stopped
	 * in either case.
	 */
	public final void unbindGpsService()
	{
		try
		{
			getApplication().unbindService(this.serviceConnection);
		}
		catch (Exception e)
		{
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
		Intent serviceIntent = new Intent(this, GPSService.class);
		stopService(serviceIntent);
	}

	/**
	 * Refuses the copy when the source is at least as large as the free space of destFolder, and
	 * copies the whole file in one channel transfer. A missing destination folder makes StatFs
	 * throw, which ends in a toast and false.
	 */
	public final boolean copyFileChecked(String fromFile, String destFolder, String destName)
	{
		if (!destFolder.endsWith("/"))
		{
			destFolder = destFolder + "/";
		}

		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try
		{
			File file = new File(fromFile);
			if (file.length() >= new StatFs(destFolder).getAvailableBytes())
			{
				Toast.makeText(this, "No space to copy " + destName, Toast.LENGTH_LONG).show();
				return false;
			}

			FileInputStream input = new FileInputStream(file);
			inputChannel = input.getChannel();
			FileOutputStream output = new FileOutputStream(new File(destFolder + destName));
			outputChannel = output.getChannel();

			outputChannel.transferFrom(inputChannel, 0L, inputChannel.size());

			input.close();
			output.close();
			inputChannel.close();
			outputChannel.close();
			return true;
		}
		catch (Exception e)
		{
			try
			{
				if (inputChannel != null)
				{
					inputChannel.close();
				}

				if (outputChannel != null)
				{
					outputChannel.close();
				}
			}
			catch (Exception ignored)
			{
			}

			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
			return false;
		}
	}

	/**
	 * Resolves the raw resource by name at run time; a missing name gives id 0, openRawResource
	 * throws, and the method returns false. An existing target file is overwritten.
	 */
	public final boolean extractRawResource(String resourceName, String destFileName)
	{
		try
		{
			String packageName = getPackageName();
			Resources resources = getResources();
			int resourceId = resources.getIdentifier(resourceName, "raw", packageName);
			InputStream in = resources.openRawResource(resourceId);
			FileOutputStream out = new FileOutputStream(externalPath + File.separator + destFileName, false);
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = in.read(buffer, 0, buffer.length)) >= 0)
			{
				out.write(buffer, 0, bytesRead);
			}
			in.close();
			out.close();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Tries a single raw resource first and then the numbered parts.
	 */
	public final boolean extractResourceAny(String resourceName, String destFileName)
	{
		return extractRawResource(resourceName, destFileName)
				|| extractNumberedRaw(resourceName, destFileName);
	}

	/**
	 * Runs when the stamp in filepack.ver differs from the installed version. It returns true only
	 * when Resources.rsr and LangPack.rsr were extracted, and then it also empties CGWebTiles; a
	 * missing font only shows a warning.
	 */
	public final boolean extractAllResources()
	{
		createNoMediaDir("AdverPoi");
		createNoMediaDir("AdvPoiCache");
		createNoMediaDir("AvatarCache");
		createNoMediaDir("FileCache");
		createNoMediaDir("Scripts");
		extractRawResource("splash", "Splash.rsr");
		extractRawResource("autoscale", "autoscale.xml");
		extractRawResource("default_ini", "default.ini");
		extractRawResource("version", "version.ini");
		extractRawResource("hotkeys", "HotKeys.dat");
		extractRawResource("silence", "silence.stub");
		extractRawResource("vpackcat", "vpackcat.bin");
		extractRawResource("qm", "QM.dat");
		boolean fontExtracted = extractRawResource("cgfont", "CGFont.cgf");
		if (!fontExtracted)
		{
			fontExtracted = extractNumberedRaw("cgfont", "CGFont.cgf");
		}
		boolean resourcesExtracted = extractRawResource("resources", "Resources.rsr");
		boolean langPackExtracted = extractRawResource("langpack", "LangPack.rsr");
		if (!langPackExtracted)
		{
			langPackExtracted = extractNumberedRaw("langpack", "LangPack.rsr");
		}
		// Without a bundled tablet pack any older copy on disk is deleted.
		boolean tabletLangPackExtracted = extractResourceAny("langpacktablet", "LangPackTablet.rsr");
		if (!tabletLangPackExtracted)
		{
			new File(externalPath + "/LangPackTablet.rsr").delete();
		}
		extractResourceAny("notosanssc_bold", "notosanssc_bold.ttf");
		extractResourceAny("notosanssc_regular", "notosanssc_regular.ttf");

		extractResourceAny("coverages", "Coverages.dat");
		extractResourceAny("en_female", "en_female.cgsnd");
		extractResourceAny("ru_female", "ru_female.cgsnd");
		extractResourceAny("es_female", "es_female.cgsnd");
		// The world map is extracted only when it is missing, so an existing copy is never
		// replaced.
		File file = new File(externalPath + "/CGMaps/WorldMap.cgnet");
		if (!file.exists())
		{
			extractNumberedRaw("worldmap", "CGMaps/WorldMap.cgnet");
		}
		extractRawResource("seaports", "SeaPorts.bkm");

		try
		{
			Resources resources = getResources();
			InputStream input = resources.openRawResource(R.raw.iho);
			FileOutputStream output = new FileOutputStream(externalPath + File.separator + "IHO.CRT", false);
			byte[] buffer = new byte[1024];
			int bytesRead;
			while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0)
			{
				output.write(buffer, 0, bytesRead);
			}
			input.close();
			output.close();
		}
		catch (Exception ignored)
		{
		}

		// Zipped data ships as numbered raw parts: they are joined into a zip, unpacked into a
		// folder, and the zip is then deleted.
		extractNumberedRaw("chart1", "Chart1.zip");
		extractNumberedRaw("voice", "Voice.zip");
		extractResource("Chart1.zip", "Chart1");
		extractResource("Voice.zip", "Voice");

		if (!fontExtracted)
		{
			Toast.makeText(this, "warning: CGFont.cgf not found", Toast.LENGTH_SHORT).show();
		}

		if (resourcesExtracted && langPackExtracted)
		{
			String webTilesDir = externalPath + "/CGWebTiles/";
			File webTilesFolder = new File(webTilesDir);
			if (webTilesFolder.exists())
			{
				String[] files = (new File(webTilesDir)).list();
				if (files == null)
				{
					return true;
				}

				// Deletes the entries from the last one down; folders inside CGWebTiles that still
				// hold files are not removed by File.delete.
				for (int i = files.length; i > 0; )
				{
					int index = i - 1;
					try
					{
						new File(webTilesDir + files[index]).delete();
					}
					catch (Exception ignored)
					{
					}
					i = index;
				}
			}
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Without camera permission it only makes the request, and the REQ8_CAMERA result calls it
	 * again. The photo path holds a timestamp and is shared through FileProvider, whose authority
	 * must match the provider declared for the app; result 6220 clears photoPath when the shot was
	 * cancelled or no file was written.
	 */
	public final void takePhoto()
	{
		if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED)
		{
			this.permissionHelper.request("android.permission.CAMERA", REQ8_CAMERA);
			return;
		}

		try
		{
			Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
			if (cameraIntent.resolveActivity(getPackageManager()) != null)
			{
				DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US);
				photoPath = externalPath + "/FileCache/photo-" + dateFormat.format(new Date()) + ".jpg";
				Uri photoUri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", new File(photoPath));
				cameraIntent.putExtra("output", photoUri);
				this.startActivityForResult(cameraIntent, 6220);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Restarts the compass when its status is -1, preferring compassAlt when it exists. With
	 * backgroundRequested, Android Q and lower need the GPS provider enabled and newer versions
	 * need background location permission; if that is missing the method marks location as
	 * unavailable and may open the settings screen.
	 */
	public final void updateLocationPermission(boolean backgroundRequested)
	{
		if (!this.hasGpsFeature())
		{
			return;
		}

		CompassListener compassListener = this.compassAlt;
		if (compassListener != null)
		{
			if (compassListener.status == -1)
			{
				compassListener.start();
			}
		}
		else if (this.compass != null && this.compass.status == -1)
		{
			this.compass.start();
		}

		if (backgroundRequested)
		{
			boolean locationAvailable;

			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
			{
				try
				{
					LocationManager locationManager = (LocationManager) this.getSystemService("location");
					locationAvailable = (locationManager != null && locationManager.isProviderEnabled("gps"));
				}
				catch (Exception e)
				{
					locationAvailable = false;
				}
			}
			else
			{
				Boolean hasBackgroundPermission = this.permissionHelper.hasPermission("android.permission.ACCESS_BACKGROUND_LOCATION");
				logInfo("PRM: hasBackground: " + hasBackgroundPermission);
				locationAvailable = hasBackgroundPermission;
			}

			if (!locationAvailable)
			{
				this.locationUnavailable = Boolean.TRUE;
				promptLocationSettings();
			}
		}
	}

	/**
	 * unlock restores the orientation saved by an earlier lock. Locking picks landscape or
	 * portrait from the current pixel size, and the reverse form when the display is turned by 180
	 * or 270 degrees: 2400x1080 at ROTATION_270 gives REVERSE_LANDSCAPE.
	 */
	public final void lockOrientation(boolean unlock)
	{
		if (unlock)
		{
			setRequestedOrientation(savedOrientation);
		}
		else
		{
			savedOrientation = getRequestedOrientation();
			Display display = getWindowManager().getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			int orientation = metrics.widthPixels > metrics.heightPixels ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
					ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			int rotation = display.getRotation();
			if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90)
			{
				setRequestedOrientation(orientation);
			}
			else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270)
			{
				setRequestedOrientation(orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
			}
		}
	}

	/**
	 * From Android Tiramisu on, the flags must be passed as an ApplicationInfoFlags object; -1
	 * means the package lookup failed.
	 */
	public final int getTargetSdk()
	{
		try
		{
			PackageManager pm = getPackageManager();
			String pkgName = getPackageName();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				return pm.getApplicationInfo(pkgName, PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA)).targetSdkVersion;
			}
			else
			{
				return pm.getApplicationInfo(pkgName, PackageManager.GET_META_DATA).targetSdkVersion;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		return -1;
	}

	public final Boolean hasGpsFeature()
	{
		boolean hasGps = getPackageManager().hasSystemFeature("android.hardware.location.gps");
		logInfo("PRM: hasGPS: " + hasGps);
		return hasGps;
	}

	/**
	 * The prompt needs all three Boolean flags and more than 300000 ms (five minutes) since the
	 * last prompt.
	 */
	public final void promptLocationSettings()
	{
		if (settingsPromptAllowed && locationUnavailable && licenceKeyMissing && System.currentTimeMillis() > lastSettingsPrompt + 300000L)
		{
			lastSettingsPrompt = System.currentTimeMillis();
			startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
		}
	}

	/**
	 * Audio counts as blocked during speech recognition, while muted, without a telephony manager
	 * or during a call. A speech start older than 60 s is cleared first so that a lost result does
	 * not block audio for good, and an exception while reading the call state counts as not busy.
	 */
	public final boolean isPhoneBusy()
	{
		if (speechStartTime > 0L && System.currentTimeMillis() - speechStartTime > 60000L)
		{
			speechStartTime = 0L;
		}

		if (speechStartTime <= 0L && !soundMuted)
		{
			try
			{
				TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
				if (telephonyManager == null)
				{
					return true;
				}

				if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE)
				{
					return true;
				}
			}
			catch (Exception ignored)
			{
			}
			return false;
		}

		return true;
	}

	/**
	 * Keeps the lower-cased extension for result 7845, which rejects a picked file with another
	 * extension; a null filter accepts any file.
	 */
	public final void openDocument(String extensionFilter)
	{
		try
		{
			mediaExtFilter = extensionFilter == null ? null : extensionFilter.toLowerCase(Locale.US);
			Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
			intent.addCategory("android.intent.category.OPENABLE");
			intent.setType("*/*");
			startActivityForResult(intent, 7845);
		}
		catch (Exception e)
		{
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Joins raw resources baseName1, baseName2 and so on into one file, stopping at the first
	 * missing number; the first part truncates the target and the rest append. With two parts
	 * partNum ends at 3 and the result is true; with no parts it ends at 1 and the result is
	 * false.
	 */
	public final boolean extractNumberedRaw(String baseName, String destFileName)
	{
		try
		{
			String packageName = getPackageName();
			Resources resources = getResources();
			int partNum = 0;
			int resourceId;

			// parts named baseName1, baseName2, ... are appended into one file
			do
			{
				++partNum;
				resourceId = resources.getIdentifier(baseName + partNum, "raw", packageName);
				if (resourceId != 0)
				{
					InputStream input = resources.openRawResource(resourceId);
					FileOutputStream output = new FileOutputStream(externalPath + File.separator + destFileName, partNum > 1);
					byte[] buffer = new byte[1024];
					int bytesRead;
					while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0)
					{
						output.write(buffer, 0, bytesRead);
					}
					input.close();
					output.close();
				}
			}
			while (resourceId != 0);

			if (partNum > 1)
			{
				return true;
			}
		}
		catch (Exception ignored)
		{
		}

		return false;
	}

	/**
	 * The mode is stored first so the REQ4_MIC result can call again with it. A non-zero mode sets
	 * a stop time 60 s ahead, and each call starts a new thread on the shared SounderTimer.
	 */
	public final void startVoiceRecording(int mode)
	{
		speechRequestMode = mode;
		if (ContextCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED)
		{
			this.permissionHelper.request("android.permission.RECORD_AUDIO", REQ4_MIC);
			return;
		}

		if (audioRunnable == null)
		{
			audioRunnable = new SounderTimer();
		}
		if (speechRequestMode != 0)
		{
			audioRunnable.stopTime = System.currentTimeMillis() + 60000L;
		}
		(new Thread(audioRunnable)).start();
	}

	/**
	 * Moves files from srcFolder to dstFolder, trying a rename first and a copy second; after a
	 * copy the source file stays in place. Files already present in the target are skipped. With
	 * extensions, only names ending in one of them are moved, and since only the name is
	 * lower-cased the extensions must be given in lower case.
	 */
	public final void moveFiles(String srcFolder, String dstFolder, String[] extensions)
	{
		File sourceDir = new File(srcFolder);
		File targetDir = new File(dstFolder);
		if (!sourceDir.exists())
		{
			return;
		}

		String[] fileNames = sourceDir.list();
		if (fileNames == null || fileNames.length == 0)
		{
			return;
		}

		if (!targetDir.exists())
		{
			boolean success = targetDir.mkdirs();
			if (!success)
			{
				writeLog("cannot make folder " + dstFolder);
				return;
			}
		}
		String separator = File.separator;
		if (!srcFolder.endsWith(separator))
		{
			srcFolder = srcFolder + separator;
		}
		if (!dstFolder.endsWith(separator))
		{
			dstFolder = dstFolder + separator;
		}

		for (int i = fileNames.length; i > 0; )
		{
			int index = i - 1;
			boolean isExcluded = false;
			if (extensions != null)
			{
				String lowerName = fileNames[index].toLowerCase(Locale.US);
				isExcluded = true;
				for (int ext = extensions.length; ext > 0; )
				{
					int extIndex = ext - 1;
					if (lowerName.endsWith(extensions[extIndex]))
					{
						isExcluded = false;
						break;
					}
					ext = extIndex;
				}
			}
			if (!isExcluded)
			{
				String srcFilePath = srcFolder + fileNames[index];
				sourceDir = new File(srcFilePath);
				targetDir = new File(dstFolder + fileNames[index]);
				if (!targetDir.exists() && !sourceDir.renameTo(targetDir))
				{
					if (!copyFileChecked(srcFilePath, dstFolder, fileNames[index]))
					{
						writeLog("cannot transfer " + srcFilePath);
					}
				}
			}
			i = index;
		}
	}

	/**
	 * From Android O on it creates the notification channel named in resources unless its id is
	 * "default_channel". The token extra goes to native code. A toast extra is shown, and the
	 * second form also schedules a DelayedAction with the notification manager after 5 seconds.
	 */
	public final void handleNotificationIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}

		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			String channelId = getString(R.string.default_notification_channel_id);
			if (channelId.compareTo("default_channel") != 0)
			{
				String appName = getResources().getString(R.string.app_name);
				NotificationChannel channel = new NotificationChannel(channelId, appName + " Notifications", NotificationManager.IMPORTANCE_HIGH);
				notificationManager.createNotificationChannel(channel);
			}
		}

		String fcmToken = intent.getStringExtra("FBNotificatorToken");
		if (fcmToken != null)
		{
			OnSetToken(251, 0, fcmToken);
		}

		String toastMessage = intent.getStringExtra("showtoast");
		if (toastMessage != null)
		{
			Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
		}

		toastMessage = intent.getStringExtra("showtoast&clearnotification");
		if (toastMessage != null)
		{
			Toast.makeText(this, toastMessage, Toast.LENGTH_SHORT).show();
			new Handler().postDelayed(new DelayedAction(2, notificationManager), 5000L);
		}
	}

	/**
	 * Fills the 12-byte header as data size, sample rate and encoding; the size is 0 whenever
	 * isPhoneBusy() is true. Audio focus is requested only when the chunk starts an empty queue
	 * and no abnormal state is pending, transiently with ducking before Android O. origName loses
	 * its last character for the log, which drops the '.' that playSound appends.
	 */
	public final void queueAudio(byte[] audioData, int dataSize, int sampleRate, int encoding, String origName)
	{
		// 12-byte header: data size, sample rate, encoding
		writeInt32LE(audioData, 0, (isPhoneBusy() ? 0 : dataSize));
		writeInt32LE(audioData, 4, sampleRate);
		writeInt32LE(audioData, 8, encoding);
		if (audioChunks == null)
		{
			audioChunks = new Vector<>();
		}

		if (System.currentTimeMillis() > abnormalTimeout && abnormalFlag)
		{
			writeSoundLog("*** abnormal termination");
			abnormalFlag = false;
		}

		if (audioChunks.isEmpty() && !abnormalFlag)
		{
			AudioManager audioManager = (AudioManager) instance.getSystemService(Context.AUDIO_SERVICE);
			if (audioManager != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					audioFocusRequest = Api26Helper.newFocusRequestBuilder().build();

					if (audioFocusRequest != null)
					{
						audioManager.requestAudioFocus(audioFocusRequest);
					}
				}
				else
				{
					audioFocusListener = new AudioFocusListener();
					audioManager.requestAudioFocus(audioFocusListener, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
				}
			}
		}
		audioChunks.add(audioData);

		if (CityGuide.soundLogPath != null)
		{
			if (soundNames == null)
			{
				soundNames = new Vector();
			}
			String soundName = origName.substring(0, origName.length() - 1);
			soundNames.add(soundName);
			writeSoundLog("added " + audioData.length + " <<" + soundName + ">>");
		}

		audioHandler.sendMessage(audioHandler.obtainMessage());
	}

	/**
	 * Receives the text native code now holds. It does nothing unless inputMode is below 0, the
	 * dialog mode. With nothing queued the native text simply replaces the buffer. Otherwise the
	 * oldest queued text is compared with it: if they match, the next waiting event type is sent;
	 * if not, the queued text and caret are restored, with a caret outside the text moved to its
	 * end.
	 */
	public final void updateSpeechText(String speechText, int cursorPos)
	{
		if (inputMode >= 0)
		{
			return;
		}
		synchronized (queueLock)
		{
			if (queuedIds.size() == 0)
			{
				CityGuide.speechBuffer = speechText;
				if (inputDialog != null)
				{
					inputDialog.setText(CityGuide.speechBuffer);
				}
			}
			else
			{
				String queuedText = (String)queuedStrings.get(0);
				int queuedPos = (Integer)queuedIds.get(0);
				queuedIds.remove(0);
				queuedStrings.remove(0);
				// For a queued ("abc", 2) and a native ("abc", 2) the echo is confirmed, so the
				// deferred event goes out now and holds the next slot in the queue.
				if (queuedPos == cursorPos && queuedText.equals(speechText))
				{
					if (queuedTypes.size() > 0)
					{
						int eventType = (Integer)queuedTypes.get(0);
						queuedTypes.remove(0);
						if (eventType == 1)
						{
							OnNativeSystemMessage(272, 9472, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
							OnNativeSystemMessage(273, 9472, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);

							InputDialog dialog = inputDialog;
							if (dialog != null && CityGuide.speechCursor > 0)
							{
								dialog.editText.setSelection(--CityGuide.speechCursor);
							}
						}
						else if (eventType == 2)
						{
							OnNativeSystemMessage(272, 9984, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
							OnNativeSystemMessage(273, 9984, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);

							InputDialog dialog = inputDialog;
							if (dialog != null && CityGuide.speechCursor < CityGuide.speechBuffer.length())
							{
								dialog.editText.setSelection(++CityGuide.speechCursor);
							}
						}
						else
						{
							OnNativeSystemMessage(274, eventType, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
						}
					}
				}
				else
				{
					if (queuedPos >= 0 && queuedPos <= queuedText.length())
					{
						CityGuide.speechBuffer = queuedText;
						CityGuide.speechCursor = queuedPos;
					}
					else
					{
						CityGuide.speechBuffer = queuedText;
						CityGuide.speechCursor = speechBuffer.length();
					}

					InputDialog dialog = inputDialog;
					if (dialog != null)
					{
						dialog.setText(CityGuide.speechBuffer);
					}
				}
			}
		}
	}

	/**
	 * The three actions are registered as three separate registrations of one receiver;
	 * onDestroy's single unregisterReceiver removes all of them.
	 */
	public final void registerBluetoothReceiver()
	{
		IntentFilter deviceFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(bluetoothReceiver, deviceFoundFilter);

		IntentFilter startFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		registerReceiver(bluetoothReceiver, startFilter);

		IntentFilter finishFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(bluetoothReceiver, finishFilter);
	}

	/**
	 * Asks for one missing Bluetooth permission per call: BLUETOOTH up to Android R, then
	 * BLUETOOTH_CONNECT and BLUETOOTH_SCAN on newer versions. Each grant comes back through REQ129
	 * to REQ131 and calls this again. Discovery starts only with an adapter and no open gatt link,
	 * and any running discovery is cancelled first.
	 */
	public final void startBluetoothDiscovery()
	{
		PermissionHelper permHelper = this.permissionHelper;
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R && !permHelper.hasPermission("android.permission.BLUETOOTH"))
		{
			if (!permHelper.isRequested("android.permission.BLUETOOTH"))
			{
				permHelper.request("android.permission.BLUETOOTH", REQ129_BT);
			}
		}
		else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && !permHelper.hasPermission("android.permission.BLUETOOTH_CONNECT"))
		{
			if (!permHelper.isRequested("android.permission.BLUETOOTH_CONNECT"))
			{
				permHelper.request("android.permission.BLUETOOTH_CONNECT", REQ130_BTCONNECT);
			}
		}
		else
		{
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R && !(permHelper.hasPermission("android.permission.BLUETOOTH_SCAN"))
					&& !permHelper.isRequested("android.permission.BLUETOOTH_SCAN"))
			{
				permHelper.request("android.permission.BLUETOOTH_SCAN", REQ131_BTSCAN);
				return;
			}

			BluetoothAdapter adapter = ((BluetoothManager)this.getSystemService("bluetooth")).getAdapter();
			if (adapter != null && this.bluetoothReceiver.gatt == null)
			{
				this.stopBluetoothDiscovery();
				Log.i("MBT", "Discovery started");
				adapter.startDiscovery();
			}
		}
	}

	/**
	 * An empty path starts nothing. The last path segment becomes the suggested title, and result
	 * 7846 copies exportPath to the chosen document.
	 */
	public final void createDocument(String exportFilePath)
	{
		exportPath = exportFilePath;
		if (exportPath.length() == 0)
		{
			return;
		}

		try
		{
			Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
			intent.addCategory("android.intent.category.OPENABLE");
			intent.setType("*/*");
			intent.putExtra("android.intent.extra.TITLE", exportPath.substring(exportPath.lastIndexOf('/') + 1));
			startActivityForResult(intent, 7846);
		}
		catch (Exception e)
		{
			Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns true when versionFlags[1] was not already 8 and sets it to 8, which makes onCreate
	 * write the stamp; without an id it returns false and leaves the array alone.
	 */
	public final boolean loadAndroidId(int[] versionFlags)
	{
		androidId = Settings.Secure.getString(getContentResolver(), "android_id");
		if (androidId != null)
		{
			boolean showDropTime = (8 != versionFlags[1]);
			versionFlags[1] = 8;
			return showDropTime;
		}
		return false;
	}

	/**
	 * Capabilities are null when there is no active network; the resulting exception is caught and
	 * counts as no transport.
	 */
	private static boolean hasTransport(NetworkCapabilities capabilities, int transportType)
	{
		try
		{
			return capabilities.hasTransport(transportType);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Without permission it asks once, guarded by the REQ16_NETSTATE bit. Otherwise it reports 0
	 * for no network, 1 for cellular-like links, 2 for Wi-Fi and 3 for Ethernet or VPN, with the
	 * highest class winning: Wi-Fi with a VPN gives flags 6 and state 3. Before Android P the
	 * legacy network type is mapped to the same values.
	 */
	public final void reportNetworkState()
	{
		try
		{
			if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_NETWORK_STATE") != PackageManager.PERMISSION_GRANTED)
			{
				if (!hasPermissionFlag(REQ16_NETSTATE))
				{
					permissionFlags |= REQ16_NETSTATE;
					this.permissionHelper.request("android.permission.ACCESS_NETWORK_STATE", REQ16_NETSTATE);
				}
			}
			else
			{
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
				int networkState = 0;
				if (connManager != null)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
					{
						Network activeNetwork = connManager.getActiveNetwork();
						NetworkCapabilities capabilities = connManager.getNetworkCapabilities(activeNetwork);

						int capabilityFlags = 0;
						if (hasTransport(capabilities, NetworkCapabilities.TRANSPORT_CELLULAR)
								|| hasTransport(capabilities, NetworkCapabilities.TRANSPORT_WIFI_AWARE)
								|| hasTransport(capabilities, NetworkCapabilities.TRANSPORT_BLUETOOTH)
								|| hasTransport(capabilities, NetworkCapabilities.TRANSPORT_LOWPAN))
						{
							capabilityFlags = 1;
						}

						if (hasTransport(capabilities, NetworkCapabilities.TRANSPORT_WIFI))
						{
							capabilityFlags |= 2;
						}

						if (hasTransport(capabilities, NetworkCapabilities.TRANSPORT_ETHERNET) || hasTransport(capabilities, NetworkCapabilities.TRANSPORT_VPN))
						{
							capabilityFlags |= 4;
						}

						if ((capabilityFlags & 4) != 0)
						{
							networkState = 3;
						}
						else if ((capabilityFlags & 2) != 0)
						{
							networkState = 2;
						}
						else if ((capabilityFlags & 1) != 0)
						{
							networkState = 1;
						}
					}
					else
					{
						NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
						int type = activeNetwork == null ? -1 : activeNetwork.getType();
						if (type == ConnectivityManager.TYPE_MOBILE)
						{
							networkState = 1;
						}
						else if (type == ConnectivityManager.TYPE_WIFI)
						{
							networkState = 2;
						}
						else if (type == ConnectivityManager.TYPE_MOBILE_DUN)
						{
							networkState = 1;
						}
						else if (type == ConnectivityManager.TYPE_ETHERNET)
						{
							networkState = 3;
						}
						else if (type == ConnectivityManager.TYPE_WIMAX)
						{
							networkState = 2;
						}
						else if (type == ConnectivityManager.TYPE_BLUETOOTH)
						{
							networkState = 1;
						}
					}
				}
				OnSetNetworkState(networkState);
			}
		}
		catch (Exception ignored)
		{
		}
	}

	/**
	 * Dispatches by request code: speech results become a "cgcmd speechrecognize" command, a
	 * picked media URI is kept, a photo, delete, open or export request is completed, a QR scan is
	 * forwarded, and storage requests go to StorageHelper. Codes not listed go to the superclass.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 49630)
		{
			StringBuilder cmdBuilder = new StringBuilder("cgcmd speechrecognize ");

			// Matches are joined with newlines: ["go home", "go hone"] gives "cgcmd
			// speechrecognize OK\ngo home\ngo hone". A result code not listed sends the bare
			// prefix.
			switch (resultCode)
			{
				case RESULT_OK:
					ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
					if (matches == null || matches.isEmpty())
					{
						cmdBuilder.append("ERROR_NO_MATCH");
					}
					else
					{
						cmdBuilder.append("OK");
						for (int i = 0; i < matches.size(); ++i)
						{
							cmdBuilder.append("\n");
							cmdBuilder.append(matches.get(i));
						}
					}
					break;
				case RecognizerIntent.RESULT_AUDIO_ERROR:
					cmdBuilder.append("ERROR_AUDIO");
					break;
				case RecognizerIntent.RESULT_CLIENT_ERROR:
					cmdBuilder.append("ERROR_CLIENT");
					break;
				case RecognizerIntent.RESULT_SERVER_ERROR:
					cmdBuilder.append("ERROR_SERVER");
					break;
				case RecognizerIntent.RESULT_NETWORK_ERROR:
					cmdBuilder.append("ERROR_NETWORK");
					break;
				case RESULT_CANCELED:
				case RecognizerIntent.RESULT_NO_MATCH:
					cmdBuilder.append("ERROR_NO_MATCH");
					break;
				default:
					break;
			}

			// Clearing the start time lifts the audio block that isPhoneBusy keeps during
			// recognition.
			speechStartTime = 0L;
			sendCommand(cmdBuilder.toString());
		}
		else
		{
			if (requestCode == 49645)
			{
				if (RESULT_OK == resultCode && data != null)
				{
					Uri mediaUri = data.getData();
					if (mediaUri != null)
					{
						Toast.makeText(this,
								LocaleCheck.isRussian()
								? "\u041a\u043e\u043f\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435 \u043c\u0435\u0434\u0438\u0430-\u0444\u0430\u0439\u043b\u0430..."
								: "Copying media-file...",
								Toast.LENGTH_SHORT).show();
						// Only kept here; the copy is done by code that reads pendingMediaUri
						// later.
						pendingMediaUri = mediaUri;
					}
				}
			}
			else if (requestCode == 6220)
			{
				// The path is dropped when the shot was cancelled or the camera wrote no file.
				if (resultCode != RESULT_OK || photoPath != null && !new File(photoPath).exists())
				{
					photoPath = null;
				}
			}
			else if (requestCode == 57761)
			{
				// The file is deleted whatever the result code of the returning activity was.
				if (pendingDeletePath != null)
				{
					try
					{
						String deletePath = pendingDeletePath;
						pendingDeletePath = null;
						new File(deletePath).delete();
					}
					catch (Exception ignored)
					{
					}
				}
			}
			else if (requestCode == 7845)
			{
				// A cancelled pick or a wrong extension is reported to native code as no data with
				// the name "*".
				if (RESULT_OK != resultCode)
				{
					OnRoutesData(null, 0, "*");
				}
				else
				{
					Uri fileUri = data.getData();
					String fullPath = fileUri.getPath();
					String fileName = fullPath.substring(fullPath.lastIndexOf('/') + 1);
					if (mediaExtFilter != null && !fileName.toLowerCase(Locale.US).endsWith(mediaExtFilter))
					{
						String extension = mediaExtFilter.toUpperCase(Locale.US);
						String message = LocaleCheck.isRussian()
								? "\u0422\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u0444\u0430\u0439\u043b \u0441 \u0440\u0430\u0441\u0448\u0438\u0440\u0435\u043d\u0438\u0435\u043c " + extension
								: "File extension " + extension + " required";
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						OnRoutesData(null, 0, "*");
					}
					else
					{
						byte[] routesData = null;
						try
						{
							InputStream input = getContentResolver().openInputStream(fileUri);
							// available() may report less than the whole document: it is read to its end.
							ByteArrayOutputStream output = new ByteArrayOutputStream();
							byte[] buffer = new byte[4096];
							int bytesRead;
							while ((bytesRead = input.read(buffer)) != -1)
							{
								output.write(buffer, 0, bytesRead);
							}
							input.close();
							routesData = output.toByteArray();
						}
						catch (Exception e)
						{
							Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
						}
						// A read error leaves routesData null, which is passed on with length 0
						// and the file name.
						OnRoutesData(routesData, routesData != null ? routesData.length : 0, fileName);
					}
				}
			}
			else if (requestCode == 7846)
			{
				if (RESULT_OK == resultCode)
				{
					FileInputStream inputStream = null;
					OutputStream outputStream = null;
					try
					{
						inputStream = new FileInputStream(exportPath);
						outputStream = getContentResolver().openOutputStream(data.getData());
						byte[] buffer = new byte[4096];
						while (true)
						{
							int bytesRead = inputStream.read(buffer, 0, buffer.length);
							if (bytesRead < 0)
							{
								break;
							}
							outputStream.write(buffer, 0, bytesRead);
						}

						inputStream.close();
						inputStream = null;

						outputStream.close();
						outputStream = null;

						// Files that live under externalPath/Tmp/ are deleted after a successful
						// export; the comparison ignores case.
						if (exportPath.toLowerCase(Locale.US)
								.startsWith((externalPath + "/Tmp/").toLowerCase(Locale.US)))
						{
							(new File(exportPath)).delete();
						}
					}
					catch (Exception e)
					{
						try
						{
							if (outputStream != null)
							{
								outputStream.close();
							}
							if (inputStream != null)
							{
								inputStream.close();
							}
						}
						catch (Exception ignored)
						{
						}
						Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (requestCode == REQ_QR_SCAN)
			{
				ScanResult scanResult;
				if (resultCode == RESULT_OK)
				{
					String contents = data.getStringExtra("SCAN_RESULT");
					String formatName = data.getStringExtra("SCAN_RESULT_FORMAT");
					byte[] rawBytes = data.getByteArrayExtra("SCAN_RESULT_BYTES");

					int intentOrientation = data.getIntExtra("SCAN_RESULT_ORIENTATION", Integer.MIN_VALUE);
					Integer orientation = intentOrientation != Integer.MIN_VALUE ? Integer.valueOf(intentOrientation) : null;

					String errorCorrectionLevel = data.getStringExtra("SCAN_RESULT_ERROR_CORRECTION_LEVEL");
					String imagePath = data.getStringExtra("SCAN_RESULT_IMAGE_PATH");
					scanResult = new ScanResult(contents, formatName, rawBytes, orientation, errorCorrectionLevel, imagePath, data);
				}
				else
				{
					scanResult = new ScanResult(null, null, null, null, null, null, data);
				}

				String scannedText = scanResult.contents;
				// A cancelled scan gives a ScanResult with no contents, so only a real decode
				// reaches native code.
				if (scannedText != null)
				{
					OnReapplicate("~qrcodeString:" + scannedText, -1, 0);
				}
			}
			else if (StorageHelper.isStorageResult(requestCode))
			{
				StorageHelper.handleResult(requestCode, resultCode, data);
			}
			else
			{
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Checks the native library and then, once per process, reads the version, finds the storage
	 * folder, moves data from an earlier installation, reads license data, extracts resources and
	 * opens the logs. It then builds the full-screen map view and registers receivers and services
	 * on every creation. A fatal error returns early, before needsInit is cleared, so a restarted
	 * activity repeats the setup.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		getLifecycleRegistry().addObserver(new ActivityObserver(this));

		uiHandler = null;

		if (loadError != null)
		{
			showFatalError(loadError);
			return;
		}

		logInfo("TargetSDKVersions: " + getTargetSdk());

		Locale currentLocale = Locale.getDefault();

		System.gc();

		if (savedOrientation >= 0)
		{
			lockOrientation(true);
		}
		if (needsInit)
		{
			try
			{
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				packageVersionCode = (int) PackageInfoCompat.getLongVersionCode(packageInfo);
				versionName = packageInfo.versionName;
			}
			catch (Exception e)
			{
				showMessageDialog(e.getLocalizedMessage());
			}

			SetAPIVesrion(Build.VERSION.SDK_INT);

			try
			{
				File mediaPath = getExternalFilesDir(null);
				if (mediaPath == null)
				{
					externalPath = null;
				}
				else
				{
					externalPath = mediaPath.getAbsolutePath();
					// A trailing separator is removed because every path built later adds its own
					// "/".
					if (externalPath.endsWith(File.separator))
					{
						externalPath = externalPath.substring(0, externalPath.length() - 1);
					}
				}
			}
			catch (Exception ignored)
			{
				externalPath = null;
			}

			if (externalPath != null)
			{
				OnSetMapPathes(LocaleCheck.getMapPathes(this, externalPath));
			}
			else
			{
				// Without an app-specific folder a storage path from LocaleCheck is used, and
				// without that the program cannot run.
				externalPath = LocaleCheck.getStoragePath();
				if (externalPath == null)
				{
					showFatalError(getString(R.string.sdcard_error));
					return;
				}
			}

			String silencerFile = externalPath + "/.silencer";
			if ((new File(silencerFile)).exists())
			{
				try
				{
					BufferedReader silencerReader = new BufferedReader(new FileReader(silencerFile));
					String silencerLine = silencerReader.readLine();
					silencerReader.close();
					if (silencerLine != null)
					{
						silenceMs = Integer.parseInt(silencerLine, 10);
					}
				}
				catch (Exception e)
				{
				}

				// Only when the .silencer file exists; a bad or missing number becomes 300 ms.
				if (silenceMs <= 0 || silenceMs > 5000)
				{
					silenceMs = 300;
				}
			}

			int[] filePackVersions = new int[2];
			// A version of 0 (no stamp file) marks a first start, which triggers the move below.
			readFilePackVersion(filePackVersions);

			// first start: move data of an earlier installation from shared storage
			if (filePackVersions[0] != packageVersionCode && filePackVersions[0] == 0)
			{
				try
				{
					String[] storagePaths = LocaleCheck.getStorageRoots(this);
					if (storagePaths == null || storagePaths.length < 1)
					{
						showFatalError(getString(R.string.sdcard_error));
						return;
					}

					// The old folder is the first storage root wrapped in separators plus the app
					// name, with doubled separators collapsed: "/storage/emulated/0" gives
					// "/storage/emulated/0/" followed by the app name.
					String originalStoragePath = storagePaths[0];
					if (originalStoragePath.length() > 1)
					{
						String s = File.separator;
						originalStoragePath = s + originalStoragePath + s;
					}

					originalStoragePath = originalStoragePath.replaceAll(File.separator + File.separator, File.separator);
					originalStoragePath = originalStoragePath + getResources().getString(R.string.app_name);
					File sentinelFile = new File(originalStoragePath + "/__notinuse__");

					// The __notinuse__ file in the old folder stops the move from running again
					// once it has succeeded.
					if (!externalPath.equals(originalStoragePath) && new File(originalStoragePath).exists() && !sentinelFile.exists())
					{
						String newMapsDir = externalPath + "/CGMaps/";
						String packageName = getPackageName().toLowerCase(Locale.US);
						String oldDataFolderName = "/android/data/" + packageName;
						String oldSettingsFile = originalStoragePath + "/settings.ini";
						String newSettingsFile = externalPath + "/settings.ini";
						String oldMapsDir = null;

						// settings.ini is read as UTF-16LE and rewritten line by line: CRC32 is
						// reset, and map folder entries that do not already point into the app
						// data folder are moved to the new location.
						if (new File(oldSettingsFile).exists() && !new File(newSettingsFile).exists())
						{
							try
							{
								FileInputStream fileInputStream = new FileInputStream(oldSettingsFile);
								InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, StandardCharsets.UTF_16LE);
								BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
								BufferedWriter bufferedWriter = LocaleCheck.createWriter(newSettingsFile);

								while (true)
								{
									String line = bufferedReader.readLine();
									if (line == null)
									{
										break;
									}
									if (line.startsWith("CRC32="))
									{
										bufferedWriter.write("CRC32=1");
									}
									else if (line.startsWith("subset_mapsdir_web=") && !line.toLowerCase(Locale.US).contains(oldDataFolderName))
									{
										bufferedWriter.write("subset_mapsdir_web=" + externalPath + "/CGMaps/");
									}
									else if (line.startsWith("subset_mapsdir=") && !line.toLowerCase(Locale.US).contains(oldDataFolderName))
									{
										// The old map folder is kept for moving; when it lies
										// under one of mapPathes, the new folder is the app files
										// folder on that same root.
										oldMapsDir = line.substring(15);

										if (mapPathes != null)
										{
											for (int i = mapPathes.length; i > 0; )
											{
												int n = i - 1;
												if (oldMapsDir.startsWith(mapPathes[n]))
												{
													newMapsDir = mapPathes[n] + "Android/data/" + packageName + "/files/CGMaps";
													break;
												}
												i = n;
											}
										}

										bufferedWriter.write("subset_mapsdir=" + newMapsDir);
									}
									else
									{
										bufferedWriter.write(line);
									}
									bufferedWriter.write("\r\n");
								}

								bufferedWriter.flush();
								bufferedWriter.close();
								bufferedReader.close();
							}
							catch (Exception e)
							{
								writeLog("cannot transfer settings.ini: " + e.getLocalizedMessage());
							}
						}

						boolean transferOk = true;
						String[] fileNames = new File(originalStoragePath).list();
						if (fileNames != null)
						{
							for (int j = fileNames.length; j > 0; )
							{
								int n = j - 1;
								String separator = File.separator;
								// Only the listed data files and license.* files are copied, and
								// only when the target does not exist yet; each failed copy marks
								// the transfer as incomplete.
								if ((fileNames[n].equalsIgnoreCase("MapsLic.bin")
										|| fileNames[n].equalsIgnoreCase("filepack.ver")
										|| fileNames[n].equalsIgnoreCase("PersSettings.dat")
										|| fileNames[n].equalsIgnoreCase("CGProfile.bkm")
										|| fileNames[n].equalsIgnoreCase("DictPOI.bxml")
										|| fileNames[n].equalsIgnoreCase("ral.bin")
										|| fileNames[n].equalsIgnoreCase("QM.dat")
										|| fileNames[n].equalsIgnoreCase("roadcomp.dat")
										|| fileNames[n].toLowerCase(Locale.US).startsWith("license."))
										&& !new File(externalPath + separator + fileNames[n]).exists()
										&& !copyFileChecked(originalStoragePath + separator + fileNames[n], externalPath + separator, fileNames[n]))
								{
									writeLog("cannot transfer " + fileNames[n]);
									transferOk = false;
								}
								j = n;
							}
						}
						moveFiles(originalStoragePath + "/Routes", externalPath + "/Routes", null);
						moveFiles(originalStoragePath + "/jams", externalPath + "/jams", null);
						moveFiles(originalStoragePath + "/tracks", externalPath + "/tracks", null);
						String[] allowedExtensions = new String[]{".cgnet", ".bkm"};
						if (oldMapsDir != null)
						{
							String s = File.separator;
							if (!oldMapsDir.endsWith(s))
							{
								oldMapsDir = oldMapsDir + s;
							}
							moveFiles(oldMapsDir, newMapsDir, allowedExtensions);
						}
						// The old CGMaps folder is moved separately only when the settings did not
						// already name it as the map folder.
						if (oldMapsDir == null || !oldMapsDir.equalsIgnoreCase(originalStoragePath + "/CGMaps/"))
						{
							moveFiles(originalStoragePath + "/CGMaps", externalPath + "/CGMaps/", allowedExtensions);
						}
						try
						{
							// The marker is written only after every file was copied, so a partial
							// move is tried again at the next start.
							if (transferOk && !sentinelFile.createNewFile())
							{
								writeLog("cannot create __notinuse__: already exists");
							}
						}
						catch (Exception e)
						{
							writeLog("cannot create __notinuse__: " + e.getLocalizedMessage());
						}
					}
				}
				catch (Exception e)
				{
					writeLog("transfer failure: " + e.getLocalizedMessage());
				}
			}

			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			boolean reportAndroidId = loadAndroidId(filePackVersions);
			// Without a device id the program stops with an error, unless a phone permission
			// request is marked in permissionFlags.
			if (androidId == null)
			{
				if (!hasPermissionFlag(REQ2_PHONE))
				{
					showFatalError(getString(R.string.deviceid_error));
				}
				return;
			}
			String actualId = androidId;

			String registeredId = null;
			try
			{
				// Only the part before '|' is used to name the license file, for example
				// license.0012ABCD from the native GetLicFileExt value in hex.
				int sepIndex = actualId.indexOf('|');
				if (sepIndex > 0)
				{
					actualId = androidId.substring(0, sepIndex);
				}
				String licenseFilePath = externalPath + String.format(Locale.US, "/license.%08X", GetLicFileExt(actualId));
				BufferedReader licenseReader = new BufferedReader(new FileReader(licenseFilePath));

				String licenseHeader = licenseReader.readLine();
				// The file must start with a fixed header line; the second line is the id with
				// dashes removed, and it is discarded unless a third line follows.
				if (licenseHeader != null && licenseHeader.compareTo("MIT City Guide") == 0)
				{
					String licenseId = licenseReader.readLine();
					if (licenseId != null)
					{
						registeredId = licenseId.replaceAll("-", "");
						if (licenseReader.readLine() == null)
						{
							registeredId = null;
						}
					}
				}
				licenseReader.close();
			}
			catch (Exception e)
			{
			}

			// stays empty without a key line, null when settings.ini cannot be opened
			String activationKey = "";
			// The key is the rest of the first "LicenceKey=" line (11 characters) with dashes
			// removed.
			BufferedReader bufferedSettings = null;
			try
			{
				String settingsPath = externalPath + "/settings.ini";
				FileInputStream settingsStream = new FileInputStream(settingsPath);
				InputStreamReader settingsReader = new InputStreamReader(settingsStream, StandardCharsets.UTF_16LE);
				bufferedSettings = new BufferedReader(settingsReader);
				while (true)
				{
					String line = bufferedSettings.readLine();
					if (line == null)
					{
						break;
					}
					if (line.startsWith("LicenceKey="))
					{
						activationKey = line.substring(11).replaceAll("-", "");
						break;
					}
				}
				bufferedSettings.close();
			}
			catch (Exception e)
			{
				// A read error after the file was opened keeps whatever key was found; only a file
				// that could not be opened leaves the key null.
				if (bufferedSettings == null)
				{
					activationKey = null;
				}
			}

			if (activationKey == null)
			{
				licenceKeyMissing = Boolean.TRUE;
			}

			// A missing or different key asks native code to update the device id with the time in
			// seconds; a non-empty key beginning with "tmp" in any case means a temporary license,
			// and any other non-empty key a permanent one.
			if (registeredId == null || activationKey == null || registeredId.compareToIgnoreCase(activationKey) != 0)
			{
				OnReapplicate("~upddeviceid", (int) (System.currentTimeMillis() / 1000), 1);
				if (activationKey != null && activationKey.length() > 0)
				{
					if (activationKey.toLowerCase(Locale.US).startsWith("tmp"))
					{
						licenseState = LICENSE_TEMPORARY;
					}
					else
					{
						licenseState = LICENSE_PERMANENT;
					}
				}
			}

			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The smaller of the x and y dpi is used, falling back to densityDpi and then to 160
			// when a value is outside 60..1024; dividing by 25.4 gives pixels per millimetre, so
			// 409 dpi becomes about 16.1.
			dpiScale = metrics.xdpi < metrics.ydpi ? metrics.xdpi : metrics.ydpi;
			if (dpiScale < 60.0f || dpiScale > 1024.0f)
			{
				dpiScale = metrics.densityDpi;
				if (dpiScale < 60 || dpiScale > 1024.0f)
				{
					dpiScale = DisplayMetrics.DENSITY_DEFAULT;
				}
			}
			dpiScale /= 25.4f;
			OnSetSystemLanguage(currentLocale.getLanguage());
			// Resources are extracted again whenever the stamp names another package version; if
			// that fails, so does the start.
			if (filePackVersions[0] != packageVersionCode)
			{
				if (extractAllResources())
				{
					reportAndroidId = true;
				}
				else
				{
					showFatalError(getString(R.string.sdcard_error));
					return;
				}
			}

			// The stamp is written with the current version code and the second value, which
			// loadAndroidId may have set.
			if (reportAndroidId)
			{
				writeFilePackVersion(filePackVersions[1]);
			}

			initHandlers();
			checkSpeechSupport();
			handleGeoIntent(this.getIntent());

			// Sound logging is on only when log/sound.txt already exists; a file over 51200 bytes
			// is replaced by an empty one.
			try
			{
				String path = externalPath + "/log/";
				BufferedReader bufferedReader = new BufferedReader(new FileReader(path + "sound.txt"));
				bufferedReader.close();
				soundLogPath = path + "sound.txt";
				File file = new File(soundLogPath);
				if (file.length() > 51200L) {
					if (file.delete()) {
						new FileWriter(soundLogPath, true).close();
					}
				}
				writeSoundLog("========== CG started ==========");
			}
			catch (Exception e)
			{
				soundLogPath = null;
			}

			// The external-command log follows the same rule as the sound log.
			try
			{
				String path = externalPath + "/log/";
				BufferedReader bufferedReader = new BufferedReader(new FileReader(path + "extcmd.txt"));
				bufferedReader.close();
				extLogPath = path + "extcmd.txt";
				File file = new File(extLogPath);
				if (file.length() > 51200L) {
					if (file.delete()) {
						new FileWriter(extLogPath, true).close();
					}
				}
				writeExtCommandLog("========== CG started ==========");
			}
			catch (Exception e)
			{
				extLogPath = null;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				try
				{
					String channelId = getPackageName() + ".channel_id";
					String title = getResources().getString(R.string.app_name);
					NotificationChannel channel = new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW);
					channel.setDescription(getResources().getString(R.string.app_name) + " notifications");
					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					if (notificationManager != null)
					{
						notificationManager.createNotificationChannel(channel);
					}
				}
				catch (Exception e)
				{
				}
			}

			showRunningNotification();
			try
			{
				// The GPS log is opened only when gps.txt exists, appending below 51200 bytes and
				// starting over above that.
				String logPath = externalPath + "/log/gps.txt";
				File logFile = new File(logPath);
				if (logFile.exists())
				{
					gpsLogWriter = new FileWriter(logPath, logFile.length() < 51200L);
				}
			}
			catch (Exception e)
			{
				gpsLogWriter = null;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				backgroundCapable = true;
			}

			needsInit = false;
		}

		layoutReady = true;
		// A window feature must be requested before the content view is set, which happens a few
		// lines below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
		int statusBarHeight = 0;
		if (resourceId > 0)
		{
			statusBarHeight = getResources().getDimensionPixelSize(resourceId);
		}
		QrCodes.setStatusBarHeight(this, statusBarHeight);
		viewY = 0;
		viewX = 0;
		mapView = new MapSurfaceView(this, this);
		setContentView(mapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mapView.setKeepScreenOn(true);

		String noCompassFilePath = externalPath + "/.nocompass";
		if (!(new File(noCompassFilePath)).exists())
		{
			compass = new OrientationListener(this);
		}

		// The battery receiver is static and registered once; onStop or onDestroy unregisters it
		// only on shutdown.
		if (batteryReceiver == null)
		{
			batteryReceiver = new BatteryReceiver();
			IntentFilter batteryFilter = new IntentFilter("android.intent.action.BATTERY_CHANGED");
			registerReceiver(batteryReceiver, batteryFilter);
		}

		// When the service cannot be bound, the program falls back to running without it.
		if (backgroundCapable && !ServiceUtils.bindGpsService(this, serviceConnection))
		{
			backgroundCapable = false;
		}
		OnNativeSystemMessage(4433, 2, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);

		handleNotificationIntent(getIntent());
		FBNotificator.requestToken();

		registerBluetoothReceiver();

		StorageHelper.init(this);

		// Raises the priority of the thread running onCreate, which is the main thread.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
	}

	/**
	 * Receivers are always unregistered, and exceptions for ones that were never registered are
	 * ignored. Only when drawStatus is NONE and the activity is finishing does it end the process:
	 * the HTTP pool gets up to 5 plus 5 seconds, logs and players are closed, recording is
	 * stopped, and System.exit clears all static state. A recreation keeps the static state.
	 */
	@Override
	public final void onDestroy()
	{
		boolean userRequestedExit;

		super.onDestroy();

		ServiceUtils.cleanup();

		if (batteryReceiver != null)
		{
			try
			{
				unregisterReceiver(batteryReceiver);
			}
			catch (Exception ignored)
			{
			}
			batteryReceiver = null;
		}

		try
		{
			unregisterReceiver(bluetoothReceiver);
		}
		catch (Exception ignored)
		{
		}

		if (drawStatus == STATUS_NONE && isFinishing())
		{
			userRequestedExit = true;
		}
		else
		{
			userRequestedExit = false;
		}
		if (userRequestedExit)
		{
			if (httpExecutor != null)
			{
				httpExecutor.shutdown();
				try
				{
					if (!httpExecutor.awaitTermination(5L, TimeUnit.SECONDS))
					{
						httpExecutor.shutdownNow();
						if (!httpExecutor.awaitTermination(5L, TimeUnit.SECONDS))
						{
							Toast.makeText(this, "HTTP threads pool not terminated!", Toast.LENGTH_LONG).show();
						}
					}
				}
				catch (InterruptedException ignored)
				{
				}
			}

			if (gpsLogWriter != null)
			{
				try
				{
					gpsLogWriter.close();
				}
				catch (Exception ignored)
				{
				}
			}

			if (mediaPlayer != null)
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}
			if (radioPlayer != null)
			{
				radioPlayer.release();
				radioPlayer = null;
			}
			if (audioRunnable != null)
			{
				audioRunnable.stopTime = 0L;
			}

			needsInit = true;
			System.exit(0);
		}
	}

	/**
	 * Handles keys only when inputMode is 0 or less. Volume keys change the music stream. Menu,
	 * search and directional keys go to native code with their key code and vibrate on the first
	 * press, and back sends a fixed code on the first press only. Printable keys send their
	 * character but return false, so the system also sees them.
	 */
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (inputMode <= 0)
		{
			boolean result = false;

			if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			{
				adjustVolume(1);
				result = true;
			}
			else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
			{
				adjustVolume(-1);
				result = true;
			}
			else
			{
				if (keyCode != KeyEvent.KEYCODE_BACK)
				{
					if (keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH
							|| keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
							|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
							|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
					{
						OnNativeSystemMessage(272, keyCode, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
						if (event.getRepeatCount() == 0)
						{
							vibrate(60);
						}
						result = true;
					}
					else
					{
						KeyCharacterMap keyMap = KeyCharacterMap.load(event.getDeviceId());
						int unicode = keyMap.isPrintingKey(keyCode) ? keyMap.get(keyCode, event.getMetaState()) : 0;
						if (unicode != 0)
						{
							OnNativeSystemMessage(272, unicode, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
						}
					}
				}
				else
				{
					if (event.getRepeatCount() == 0)
					{
						OnNativeSystemMessage(272, 27, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
						vibrate(60);
					}
					result = true;
				}
			}
			return result;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Only in keyboard mode (inputMode above 0) is each character of a multi-character event sent
	 * on its own.
	 */
	@Override
	public final boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event)
	{
		String characters = event.getCharacters();
		if (inputMode <= 0 || characters == null || characters.length() == 0)
		{
			return false;
		}

		for (int i = 0; i < characters.length(); ++i)
		{
			OnNativeSystemMessage(274, characters.charAt(i), 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
		}
		return true;
	}

	/**
	 * In keyboard mode every key is consumed: Enter and delete or back send fixed codes and other
	 * keys their Unicode character, with 0 meaning none. Outside it, volume releases are consumed
	 * to match onKeyDown, every other release is reported with its key code, and navigation keys
	 * are consumed.
	 */
	@Override
	public final boolean onKeyUp(int keyCode, KeyEvent event)
	{
		if (inputMode > 0)
		{
			if (keyCode == KeyEvent.KEYCODE_ENTER)
			{
				OnNativeSystemMessage(272, 13, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
			}
			else
			{
				int keyChar;
				switch (keyCode)
				{
					case KeyEvent.KEYCODE_DEL:
					case KeyEvent.KEYCODE_BACK:
						keyChar = 8;
						break;
					default:
						keyChar = event.getUnicodeChar();
						break;
				}

				if (keyChar != 0)
				{
					OnNativeSystemMessage(274, keyChar, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
				}
			}
			return true;
		}

		boolean skip = false;
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			skip = true;
		}
		else
		{
			OnNativeSystemMessage(273, keyCode, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
			if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_SEARCH
					|| keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
					|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
					|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			{
				skip = true;
			}
		}
		return skip;
	}

	@Override
	public final void onLowMemory()
	{
		super.onLowMemory();
		// Sends the same message that onStop sends after releasing native painting.
		OnNativeSystemMessage(1425, 0, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
	}

	@Override
	public final void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		handleNotificationIntent(intent);

		// A gallery result takes priority; only intents without one are checked for geo data.
		String galleryResult = intent.getStringExtra("GalleryResult");
		if (galleryResult != null)
		{
			sendCommand("cgcmd mediafile " + galleryResult);
		}
		else
		{
			handleGeoIntent(intent);
		}
	}

	@Override
	public final void onPause()
	{
		super.onPause();

		OnNativeSystemMessage(1427, 1000, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);

		if (this.layoutListener != null)
		{
			// onResume adds the listener again, so removing it here keeps it from being registered
			// twice.
			mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this.layoutListener);
			this.layoutListener = null;
		}

		InputDialog dialog = this.inputDialog;
		if (dialog != null)
		{
			dialog.dismiss();
		}

		stopBluetoothDiscovery();
	}

	/**
	 * Moves the matching pending request to the handled list and lets the helper send the next
	 * queued request before acting on the result. If several pending requests share the code, the
	 * last one is moved. Most branches repeat the action that needed the permission or show a
	 * localized refusal.
	 */
	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		String errorMsg;
		PermissionHelper helper = this.permissionHelper;
		ArrayList<PermissionRequest> pendingList = helper.pendingRequests;
		boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		logInfo("PRM: Requested: " + (permissions.length > 0 ? permissions[0] : "No perm") + ", " + requestCode + ": " + (granted ? "granted" : "not granted"));
		if (grantResults.length > 0 && permissions.length > 0)
		{
			PermissionRequest pendingRequest = null;
			for (PermissionRequest request : pendingList)
			{
				if (request.requestCode == requestCode)
				{
					pendingRequest = request;
				}
			}
			if (pendingRequest != null)
			{
				helper.handledRequests.add(pendingRequest);
				pendingList.remove(pendingRequest);
			}
		}
		helper.requestNext();

		switch (requestCode)
		{
			case REQ1_LOCATION:
				gpsRequested = false;
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					checkBackgroundLocation(true);
					updateGpsListening(true);
				}
				else
				{
					this.updateGpsListening(false);
					gpsOnTime = 0L;
					errorMsg = LocaleCheck.isRussian()
							? "GPS \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d \u043a \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044e\n\nGPS is not permitted"
							: "GPS is not permitted";
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				}
				return;
			case REQ2_PHONE:
				if (hasPermissionFlag(REQ2_PHONE))
				{
					// The bit is cleared here; a grant restarts the activity so the setup in
					// onCreate, which stopped before needsInit was cleared, runs again with the
					// permission.
					permissionFlags ^= REQ2_PHONE;
				}
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					try
					{
						Intent intent = this.getIntent();
						this.finish();
						this.startActivity(intent);
					}
					catch (Exception e)
					{
						Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					errorMsg = LocaleCheck.isRussian()
							? "\u0414\u043b\u044f \u0438\u0434\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438 \u0443\u0441\u0442\u0440\u043e\u0439\u0441\u0442\u0432\u0430 \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u0440\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u043d\u0430 \u0434\u043e\u0441\u0442\u0443\u043f \u043a \u0442\u0435\u043b\u0435\u0444\u043e\u043d\u0443!\n\nPhone state permission required!"
							: "Phone state permission required!";
					this.showFatalError(errorMsg);
				}
				return;
			case REQ4_MIC:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.startVoiceRecording(speechRequestMode);
				}
				else
				{
					speechRequestMode = 0;
					errorMsg = LocaleCheck.isRussian()
							? "\u041c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d \u043a \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044e\n\nMicrophone is not permitted"
							: "Microphone is not permitted";
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				}
				return;
			case REQ8_CAMERA:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					takePhoto();
				}
				else
				{
					errorMsg = LocaleCheck.isRussian()
							? "\u041a\u0430\u043c\u0435\u0440\u0430 \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u0430 \u043a \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044e\n\nCamera is not permitted"
							: "Camera is not permitted";
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				}
				return;
			case REQ16_NETSTATE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					reportNetworkState();
				}
				else
				{
					OnSetNetworkState(0);
				}
				if (hasPermissionFlag(REQ16_NETSTATE))
				{
					permissionFlags ^= REQ16_NETSTATE;
				}
				return;
			case REQ64_FSERVICE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					errorMsg = LocaleCheck.isRussian()
							? "\u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e, \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b\n\nPermission accepted, restart program please"
							: "Permission accepted, restart program please";
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				}
				return;
			case REQ65_SPEECH_MIC:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					startSpeechRecognition();
				}
				else
				{
					// A refused microphone answers the waiting speech command with OK and no
					// matches.
					sendCommand("cgcmd speechrecognize OK");
					errorMsg = LocaleCheck.isRussian()
							? "\u041c\u0438\u043a\u0440\u043e\u0444\u043e\u043d \u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d \u043a \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u043d\u0438\u044e\n\nMicrophone is not permitted"
							: "Microphone is not permitted";
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				}
				return;
			case REQ129_BT:
			case REQ130_BTCONNECT:
			case REQ131_BTSCAN:
				this.startBluetoothDiscovery();
				return;
			case REQ132_LSERVICE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					errorMsg = LocaleCheck.isRussian()
							? "\u0420\u0430\u0437\u0440\u0435\u0448\u0435\u043d\u0438\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043e, \u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u043f\u0435\u0440\u0435\u0437\u0430\u043f\u0443\u0441\u043a \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b\n\nPermission accepted, restart program please"
							: "Permission accepted, restart program please";
					Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
				}
				return;
			default:
				break;
		}
	}

	@Override
	public final void onRestart()
	{
		super.onRestart();
		// onStop unbinds the GPS service, so it is bound again when the activity comes back.
		ServiceUtils.bindGpsService(this, serviceConnection);
	}

	/**
	 * The insets listener is set on every resume; the rest runs only after a successful setup. It
	 * adds the layout listener removed by onPause, restores GPS listening, creates the location
	 * thread and UI handler on first use, reports network state, and asks for notification and
	 * Bluetooth permissions.
	 */
	@Override
	public final void onResume()
	{
		super.onResume();
		View rootView = findViewById(android.R.id.content);
		InsetsListener insetsListener = new InsetsListener(1, rootView);
		ViewCompat.setOnApplyWindowInsetsListener(rootView, insetsListener);
		if (!needsInit && loadError == null)
		{
			if (this.layoutListener == null)
			{
				this.layoutListener = new LayoutListener(3, this);
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(this.layoutListener);
			}
			this.updateGpsListening(gpsOnTime != 0L);
			if (locationThread == null)
			{
				locationThread = new Thread(new CommandTask(this, 2));
			}

			if (uiHandler == null)
			{
				uiHandler = new Handler();
				uiRunnable = new CommandTask(this, 1);
			}

			OnNativeSystemMessage(1427, 30, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
			OnNativeSystemMessage(832, 0, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);
			reportNetworkState();

			PermissionHelper helper = this.permissionHelper;
			if (!helper.hasPermission("android.permission.POST_NOTIFICATIONS")
					&& !helper.isRequested("android.permission.POST_NOTIFICATIONS"))
			{
				helper.request("android.permission.POST_NOTIFICATIONS", REQ128_NOTIFYEN);
			}

			startBluetoothDiscovery();

			// playSound's PCM path divides by this size when aligning chunks, so it relies on this
			// being set first.
			minBufferSize = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (StorageHelper.getInstance().DidInteract())
			{
				new Handler(Looper.getMainLooper()).postDelayed(new MediaTask(4), 1000);
			}
		}
	}

	@Override
	public final void onStart()
	{
		super.onStart();

		// Logs every system feature name in sorted order.
		String[] sorted = Arrays.stream(getPackageManager().getSystemAvailableFeatures()).map(new FeatureNameMapper()).collect(Collectors.toList()).toArray(new String[0]);
		Arrays.sort(sorted);
		for (String feature : sorted)
		{
			logInfo("Feature: " + feature);
		}

		if (mainHandler != null)
		{
			// After a pause only the status changes; only on the first start is startRunnable
			// posted.
			if (drawStatus == STATUS_PAUSED)
			{
				setDrawStatus(STATUS_RUNNING);
			}
			else if (drawStatus == STATUS_LAUNCHED)
			{
				setDrawStatus(STATUS_RUNNING);
				mainHandler.post(startRunnable);
			}
		}
		if (compassInterval > 0)
		{
			CompassListener listener2 = this.compassAlt;
			if (listener2 != null)
			{
				listener2.start();
			}
			else
			{
				OrientationListener listener = this.compass;
				if (listener != null)
				{
					listener.start();
				}
			}
		}

		if (licenseState != LICENSE_NONE)
		{
			String text;
			if (LocaleCheck.isRussian())
			{
				text = "\u0412\u043d\u0438\u043c\u0430\u043d\u0438\u0435! \u0411\u0443\u0434\u0435\u0442 \u043f\u0435\u0440\u0435\u0430\u043a\u0442\u0438\u0432\u0438\u0440\u043e\u0432\u0430\u043d\u0430 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u044f \u043f\u0440\u043e\u0433\u0440\u0430\u043c\u043c\u044b";
			}
			else
			{
				text = "Program license will be reactivated!";
			}
			if (licenseState == LICENSE_PERMANENT)
			{
				text = text + "\r\n\r\n";
				if (LocaleCheck.isRussian())
				{
					text = text + "\u041f\u043e\u0442\u0440\u0435\u0431\u0443\u0435\u0442\u0441\u044f \u043f\u043e\u0434\u0442\u0432\u0435\u0440\u0434\u0438\u0442\u044c \u043d\u043e\u043c\u0435\u0440 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u0438";
				}
				else
				{
					text = text + "License Number confirmation required";
				}
			}
			licenseState = LICENSE_NONE;
			showMessageDialog(text);
		}
		// Shows the wait dialog again if it was open when the activity stopped.
		if (waitDialogPending) {
			waitDialogPending = false;
			showWaitDialog(true);
		}
	}

	/**
	 * Stops the compass and unbinds the GPS service on every stop, and always releases native
	 * painting. If drawStatus is NONE, native commands are released, the battery receiver is
	 * removed, all notifications are cancelled and the activity finishes, so onDestroy then ends
	 * the process.
	 */
	@Override
	public final void onStop()
	{
		super.onStop();

		CompassListener listener2 = this.compassAlt;
		if (listener2 != null)
		{
			listener2.stop();
		}
		else
		{
			OrientationListener listener = this.compass;
			if (listener != null)
			{
				listener.stop();
			}
		}

		unbindGpsService();

		if (drawStatus != STATUS_NONE)
		{
			setDrawStatus(drawStatus == STATUS_RUNNING ? STATUS_PAUSED : STATUS_LAUNCHED);
		}
		ReleaseNativePaint();
		if (drawStatus == STATUS_NONE)
		{
			ReleaseCommand();
		}
		OnNativeSystemMessage(1425, 0, 0, 0, 0, 0.0, 0.0, 0.0, 0.0);

		if (drawStatus == STATUS_NONE)
		{
			if (batteryReceiver != null)
			{
				try
				{
					unregisterReceiver(batteryReceiver);
				}
				catch (Exception ignored)
				{
				}
				batteryReceiver = null;
			}

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (notificationManager != null)
			{
				notificationManager.cancelAll();
			}

			needsInit = true;
			finish();
		}
		else
		{
			System.gc();
		}
	}

	/**
	 * 50 becomes a player volume of 0.5, clamped to 0..1. Without the player and with a non-music
	 * stream, the percentage is scaled to the stream's maximum, and any non-zero percentage gives
	 * at least step 1: with a maximum of 15, 5% gives 75/100 = 0 and then 1. The music stream is
	 * left alone in that mode, and with the player only an existing player is changed.
	 */
	public final void setVolumePercent(int volumePercent)
	{
		playerVolume = (float)(volumePercent * 0.01);
		if (playerVolume > 1.0f)
		{
			playerVolume = 1.0f;
		}
		else if (playerVolume < 0.0f)
		{
			playerVolume = 0.0f;
		}

		if (!usePlayer)
		{
			if (streamType != AudioManager.STREAM_MUSIC)
			{
				AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
				if (audioManager != null)
				{
					int volume;
					if (volumePercent == 0)
					{
						volume = 0;
					}
					else
					{
						volume = audioManager.getStreamMaxVolume(streamType);
						volume = volume * volumePercent / 100;
						if (volume == 0)
						{
							volume = 1;
						}
						if (volume > audioManager.getStreamMaxVolume(streamType))
						{
							volume = audioManager.getStreamMaxVolume(streamType);
						}
					}
					audioManager.setStreamVolume(streamType, volume, 0);
					writeSoundLog("stream[" + streamType + "] volume " + volume + "/"
							+ audioManager.getStreamMaxVolume(streamType)
							+ " (" + volumePercent + "%)");
				}
			}
		}
		else if (mediaPlayer != null)
		{
			mediaPlayer.setVolume(playerVolume, playerVolume);
			writeSoundLog("player volume " + String.format(Locale.US, "%.2f", playerVolume)
					+ " (" + volumePercent + "%)");
		}
	}

	/**
	 * NONE is set first so that onStop and onDestroy take the shutdown path after the exit button
	 * closes the activity.
	 */
	public final void showFatalError(String errorMsg)
	{
		DialogListener listener = new DialogListener(this, 0);
		setDrawStatus(STATUS_NONE);

		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			notificationManager.cancelAll();
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(errorMsg);
		dialogBuilder.setNeutralButton(R.string.exit, listener);
		dialogBuilder.setCancelable(false);
		dialogBuilder.show();
	}

	public final void showMessageDialog(String text)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setMessage(text);
		dialogBuilder.setNeutralButton(R.string.ok, null);
		dialogBuilder.setCancelable(false);
		dialogBuilder.show();
	}

	/**
	 * Only before Android O, where no service runs, is a lasting "Running" notification with id
	 * 14157 shown.
	 */
	public final void showRunningNotification()
	{
		if (!backgroundCapable)
		{
			try
			{
				Intent intent = new Intent(this, CityGuide.class);
				int flags = PendingIntent.FLAG_UPDATE_CURRENT;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
				{
					flags += PendingIntent.FLAG_MUTABLE;
				}
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flags);

				String channelId = getPackageName() + ".channel_id";
				NotificationBuilder builder = new NotificationBuilder(this, channelId);
				builder.notification.icon = R.drawable.notification_icon;
				builder.contentTitle = NotificationBuilder.limitText(getResources().getString(R.string.app_name));
				builder.contentText = NotificationBuilder.limitText("Running");
				builder.contentIntent = pendingIntent;

				Notification notification = builder.build();
				notification.flags |= Notification.FLAG_NO_CLEAR;
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (notificationManager != null)
				{
					notificationManager.notify(14157, notification);
				}
			}
			catch (Exception ignored)
			{
			}
		}
	}

	/**
	 * With gpsEnabled and no fine-location permission it asks once or shows an explanation dialog,
	 * and returns. With permission it checks background location and, from Android P on,
	 * foreground service permissions, then registers one listener for GPS (every fix) and for
	 * network location (1000 ms). Turning off removes the listener and logs an "Off" line.
	 */
	public final void updateGpsListening(boolean gpsEnabled)
	{
		if (!this.hasGpsFeature())
		{
			return;
		}

		if (gpsEnabled) {
			int permissionResult = ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION");
			PermissionHelper helper = this.permissionHelper;
			if (permissionResult != PackageManager.PERMISSION_GRANTED) {
				if (gpsRequested)
				{
					return;
				}
				gpsRequested = true;
				if (backgroundCapable && ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_FINE_LOCATION"))
				{
					DialogListener listener = new DialogListener(this, 1);
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setMessage(LocaleCheck.isRussian()
							? "\u0414\u0430\u043d\u043d\u043e\u0435 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u0435 \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0435\u0442 \u0444\u043e\u043d\u043e\u0432\u043e\u0435 \u043e\u043f\u0440\u0435\u0434\u0435\u043b\u0435\u043d\u0438\u0435 \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043b\u044f \u043d\u0430\u0432\u0438\u0433\u0430\u0446\u0438\u0438 \u0438 \u0432\u0435\u0434\u0435\u043d\u0438\u044f \u043f\u043e \u043c\u0430\u0440\u0448\u0440\u0443\u0442\u0443."
							: "This application will use location in the background for navigation and routing.");
					builder.setNeutralButton(R.string.ok, listener);
					builder.setCancelable(false);
					builder.show();
					return;
				}
				helper.request("android.permission.ACCESS_FINE_LOCATION", REQ1_LOCATION);
				return;
			}
			this.checkBackgroundLocation(false);
			if ((backgroundCapable) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			{
				if (!helper.hasPermission("android.permission.FOREGROUND_SERVICE"))
				{
					helper.request("android.permission.FOREGROUND_SERVICE", REQ64_FSERVICE);
				}
				if (!helper.hasPermission("android.permission.FOREGROUND_SERVICE_LOCATION"))
				{
					helper.request("android.permission.FOREGROUND_SERVICE_LOCATION", REQ132_LSERVICE);
				}
			}
		}

		if (this.hasGpsFeature())
		{
			try
			{
				LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
				if (locationManager == null)
				{
					return;
				}

				if (!gpsEnabled)
				{
					if (CityGuide.gpsListener != null)
					{
						locationManager.removeUpdates(CityGuide.gpsListener);
						CityGuide.gpsListener = null;
					}

					this.updateLocationPermission(false);
					lastLocationTime = 0L;
				}
				else
				{
					this.updateLocationPermission(true);
					if (CityGuide.gpsListener == null)
					{
						lastLocationTime = 0L;
						CityGuide.gpsListener = new GpsLocationListener();
						boolean gpsStarted = false;
						boolean networkStarted = false;
						String errorMsg = "";

						try
						{
							if (locationManager.isProviderEnabled("gps"))
							{
								locationManager.requestLocationUpdates("gps", 0L, 0.0f, CityGuide.gpsListener);
								gpsStarted = true;
							}
							else
							{
								errorMsg = errorMsg + "\nGPS: disabled";
							}
						}
						catch (SecurityException e)
						{
							errorMsg = errorMsg + "\nGPS: " + e.getLocalizedMessage();
						}
						catch (Exception e)
						{
							errorMsg = errorMsg + "\nGPS: " + e.getLocalizedMessage();
						}

						try
						{
							if (locationManager.isProviderEnabled("network"))
							{
								locationManager.requestLocationUpdates("network", 1000L, 0.0f, CityGuide.gpsListener);
								networkStarted = true;
							}
							else
							{
								errorMsg = errorMsg + "\nA-GPS: disabled";
							}
						}
						catch (SecurityException e)
						{
							errorMsg = errorMsg + "\nA-GPS: " + e.getLocalizedMessage();
						}
						catch (Exception e)
						{
							errorMsg = errorMsg + "\nA-GPS: " + e.getLocalizedMessage();
						}

						// A log line is written only when at least one provider failed, naming
						// which one is on.
						if (CityGuide.gpsLogWriter != null && !(gpsStarted && networkStarted))
						{
							try
							{
								String timeStamp = new SimpleDateFormat("MMdd HH:mm:ss", Locale.US)
										.format(new Date());
								if (!gpsStarted && !networkStarted)
								{
									timeStamp = timeStamp + "GPS failure:\r" + errorMsg;
								}
								else if (gpsStarted && !networkStarted)
								{
									timeStamp = timeStamp + "GPS is On:\r" + errorMsg;
								}
								else if (!gpsStarted && networkStarted)
								{
									timeStamp = timeStamp + "A-GPS is On:\r" + errorMsg;
								}
								CityGuide.gpsLogWriter.write(timeStamp + "\r\n");
								CityGuide.gpsLogWriter.flush();
							}
							catch (Exception ignored)
							{
							}
						}

						// With neither provider running the listener is dropped so the next call
						// tries again; with network only it stays, but the GPS error is shown.
						if (!gpsStarted && !networkStarted)
						{
							CityGuide.gpsListener = null;
							this.updateLocationPermission(false);
							lastLocationTime = 0L;
							Toast.makeText(this, "GPS error: " + errorMsg, Toast.LENGTH_LONG).show();
							return;
						}
						else if (!gpsStarted && networkStarted)
						{
							Toast.makeText(this, "GPS error: " + errorMsg, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			catch (Exception e)
			{
				return;
			}

			if (!gpsEnabled)
			{
				onLocationUpdate(0.0, 0.0, 0.0, 0.0, 0L, -2, -1000, 0);
			}
		}
	}

	/**
	 * Without a recognizer it answers the waiting command at once. Otherwise it closes the input
	 * dialog and starts recognition for up to 16 results with request code 49630; setting
	 * speechStartTime blocks prompt audio until the result arrives or 60 s pass.
	 */
	public final void startSpeechRecognition()
	{
		if (!speechAvailable)
		{
			speechStartTime = 0L;
			sendCommand("cgcmd speechrecognize ERROR_NOT_SUPPORTED");
			return;
		}

		try
		{
			Package pkg = getClass().getPackage();
			if (pkg != null)
			{
				InputDialog dialog = inputDialog;
				if (dialog != null)
				{
					dialog.dismiss();
				}
				Intent intent = new Intent("android.speech.action.RECOGNIZE_SPEECH");
				intent.putExtra("calling_package", pkg.getName());
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, recognitionPrompt);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 16);
				speechStartTime = System.currentTimeMillis();
				startActivityForResult(intent, 49630);
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Before Android O the plain duration call is used; later versions need a VibrationEffect.
	 */
	public final void vibrate(int durationMs)
	{
		Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
		{
			vibrator.vibrate(durationMs);
		}
		else
		{
			vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
		}
	}

	/**
	 * Bit 8 only passes new text and caret to updateSpeechText, and only for a caret of 0 or more.
	 * Bit 1 clear closes input: keyboard mode returns to 0, the map view takes focus and the
	 * keyboard and dialog close. Bit 1 set opens input: any old dialog is dropped without its
	 * dismiss listener and the wait dialog is hidden, then keyboard mode is entered or, when
	 * inputMode is -1, a new dialog opens with speechBuffer. Exceptions are swallowed.
	 */
	public final void setInputMode(int flags, int cursorPos, String text)
	{
		try
		{
			if ((flags & 8) == 8)
			{
				if (text == null || text.length() == 0)
				{
					text = "";
				}
				if (cursorPos >= 0)
				{
					updateSpeechText(text, cursorPos);
				}
			}
			else
			{
				if ((flags & 1) == 0)
				{
					if (inputMode >= 0)
					{
						inputMode = 0;
						View view = mapView;
						if (!view.isFocusable())
						{
							view.setFocusable(true);
						}
						if (!view.isFocusableInTouchMode())
						{
							view.setFocusableInTouchMode(true);
						}
						view.requestFocus();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mapView.getWindowToken(), 0);
					}
					InputDialog dialog = inputDialog;
					if (dialog != null)
					{
						dialog.dismiss();
					}
				}
				else
				{
					Dialog dialog = inputDialog;
					if (dialog != null)
					{
						dialog.setOnDismissListener(null);
						inputDialog.dismiss();
						inputDialog = null;
					}

					showWaitDialog(false);

					if (inputMode >= 0)
					{
						inputMode = 1;
						View view = mapView;
						if (!view.isFocusable())
						{
							view.setFocusable(true);
						}
						if (!view.isFocusableInTouchMode())
						{
							view.setFocusableInTouchMode(true);
						}
						view.requestFocus();

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						// When the keyboard cannot be shown at once, showing it is tried again
						// after 300 ms.
						if (!imm.showSoftInput(mapView, 0))
						{
							(new Handler()).postDelayed(new DelayedAction(3, imm), 300L);
						}
					}
					else
					{
						InputDialog dialog2 = new InputDialog(this, this, speechBuffer);
						inputDialog = dialog2;
						dialog2.setOnDismissListener(new DismissListener(0, this));
						inputDialog.show();
					}
				}
			}
		}
		catch (Exception e) {}
	}

	public final void playSound(String path)
	{
		// a trailing '*' means more parts follow and are joined into one chunk
		boolean chained = path.endsWith("*");
		// Backslashes become '/' so the file name can be found after the last '/'.
		path = (chained ? path.substring(0, path.length() - 1) : path).replace('\\', '/');
		String logName = null;
		if (CityGuide.soundLogPath != null)
		{
			// The time since the previous chained part is measured, and gaps over 500 ms are
			// logged as pauses.
			if (CityGuide.lastPauseTime > 0L)
			{
				long pauseTime = System.currentTimeMillis() - CityGuide.lastPauseTime;
				if (pauseTime > 500L)
				{
					writeSoundLog("*** pause " + pauseTime + " ms");
				}
			}
			CityGuide.lastPauseTime = chained ? System.currentTimeMillis() : 0L;

			int lastSlash = path.lastIndexOf('/');
			String filename = path.substring(lastSlash + 1);
			if (filename.endsWith(".ru.wav"))
			{
				filename = filename.substring(0, filename.length() - 7);
			}
			logName = filename + ".";

			String logText = "<<" + filename + ">>";
			writeSoundLog(chained ? logText + "+" : logText);
		}

		// In player mode the paths are queued and played in order; a busy phone empties the queue
		// instead, and files whose name starts with '.' are skipped. Playback starts only on a
		// call without '*' and when no prepare is running, creating the player on first use.
		if (CityGuide.usePlayer)
		{
			if (soundQueue == null)
			{
				soundQueue = new ArrayList();
			}

			if (isPhoneBusy())
			{
				try
				{
					while (soundQueue.size() > 0)
					{
						soundQueue.remove(0);
					}
				}
				catch (Exception ignored)
				{
				}
			}
			else
			{
				int separatorIndex = path.lastIndexOf(File.separator);
				if (path.charAt(separatorIndex + 1) != '.')
				{
					soundQueue.add(path);
				}
			}

			if (!chained && !playerPreparing)
			{
				if (mediaPlayer == null)
				{
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnPreparedListener(new PreparedListener());
					if (playerHandler == null)
					{
						playerRunnable = new MediaTask(this);
						playerHandler = new Handler();
					}
					mediaPlayer.setOnErrorListener(new ErrorListener());
					mediaPlayer.setVolume(playerVolume, playerVolume);
					writeSoundLog("player created, volume " + String.format(Locale.US, "%.2f", playerVolume));
				}
				playNextSound();
			}
			return;
		}

		int bytesRead;
		byte[] data;
		try
		{
			File file = new File(path);
			int size = (int) file.length();
			FileInputStream fis = new FileInputStream(file);
			data = new byte[size];
			bytesRead = fis.read(data);
			fis.close();
		}
		catch (Exception e)
		{
			// A chained part that cannot be read is skipped, while an unreadable final part still
			// flushes the parts gathered so far.
			if (chained)
			{
				return;
			}
			bytesRead = 0;
			data = null;
		}

		int dataOffset = 0;
		if (bytesRead > 0)
		{
			// RIFF/WAVE: walk the chunks for "fmt " and "data"
			if (readInt32LE(0, data) != 0x46464952 || readInt32LE(8, data) != 0x45564157)
			{
				return;
			}

			// Chunks advance by their size plus a pad byte for an odd size plus the 8-byte header:
			// a "fmt " chunk at 12 with size 16 leads to 36. The sample rate sits 12 bytes into
			// "fmt " and the bit depth 22 bytes in, and the "data" chunk gives the PCM length and
			// start.
			short bitsPerSample = 0;
			int sampleRate = 0;
			int chunkSize;
			int chunkDataStart;
			for (int offset = 12; offset < bytesRead; offset = chunkSize % 2 + chunkSize + chunkDataStart)
			{
				int chunkId = readInt32LE(offset, data);
				chunkSize = readInt32LE(offset + 4, data);
				chunkDataStart = offset + 8;

				if (chunkId == 0x20746d66)
				{
					sampleRate = readInt32LE(offset + 12, data);
					bitsPerSample = (short) ((data[offset + 23] & 0xFF) << 8 | data[offset + 22] & 0xFF);
				}
				else if (chunkId == 0x61746164)
				{
					bytesRead = chunkSize;
					dataOffset = chunkDataStart;
				}
			}

			// Audio other than 22050 Hz 16-bit is queued at once as its own chunk, even for a
			// chained part, with lead-in silence worked out from its own rate: 300 ms at 11025 Hz
			// 8-bit gives 3307 bytes. Other bit depths are dropped.
			if (bytesRead > 0 && (sampleRate != 22050 || bitsPerSample != 16))
			{
				int encoding;
				int delayBytes;
				if (bitsPerSample == 8)
				{
					delayBytes = silenceMs * sampleRate / 1000;
					encoding = AudioFormat.ENCODING_PCM_8BIT;
				}
				else if (bitsPerSample == 16)
				{
					int samplesInSilence = silenceMs * sampleRate;
					encoding = AudioFormat.ENCODING_PCM_16BIT;
					delayBytes = samplesInSilence * 2 / 1000;
				}
				else
				{
					return;
				}

				int minBufSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, encoding);
				// The size is rounded up past a whole multiple of the minimum buffer: 10000 bytes
				// with a 4096 minimum gives 12288. The chunk is laid out as the 12-byte header,
				// zeroed lead-in bytes, the PCM data and zero padding.
				int alignedSize = (bytesRead + minBufSize) / minBufSize * minBufSize;
				int headerSize = delayBytes + 12;
				byte[] chunk = new byte[alignedSize + headerSize];
				System.arraycopy(data, dataOffset, chunk, headerSize, bytesRead);
				queueAudio(chunk, delayBytes + bytesRead, sampleRate, encoding, logName);
				return;
			}
		}

		if (!chained)
		{
			// At 22050 Hz 16-bit one millisecond is 44.1 bytes, so 300 ms of lead-in is 13230
			// bytes.
			int delayBytes = silenceMs * 44100 / 1000;
			byte[] chunk;
			int audioSize;
			// The final part is joined after the parts gathered from chained calls, and all of
			// them become one chunk with the log names joined the same way.
			if (pendingAudioBytes != null)
			{
				int minBufSize = minBufferSize;
				int alignedSize = (pendingAudioBytes.length + bytesRead + minBufSize) / minBufSize * minBufSize;
				chunk = new byte[alignedSize + delayBytes + 12];
				System.arraycopy(pendingAudioBytes, 0, chunk, delayBytes + 12, pendingAudioBytes.length);
				if (bytesRead > 0)
				{
					System.arraycopy(data, dataOffset, chunk, delayBytes + 12 + pendingAudioBytes.length, bytesRead);
				}
				audioSize = pendingAudioBytes.length + delayBytes + bytesRead;
				pendingAudioBytes = null;
				if (CityGuide.soundLogPath != null)
				{
					logName = pendingSoundName + logName;
					pendingSoundName = null;
				}
			}
			else
			{
				if (bytesRead == 0)
				{
					return;
				}
				int minBufSize = minBufferSize;
				int alignedSize = (bytesRead + minBufSize) / minBufSize * minBufSize;
				chunk = new byte[alignedSize + delayBytes + 12];
				if (bytesRead > 0)
				{
					System.arraycopy(data, dataOffset, chunk, delayBytes + 12, bytesRead);
				}
				audioSize = bytesRead + delayBytes;
				pendingAudioBytes = null;
				pendingSoundName = null;
			}
			queueAudio(chunk, audioSize, 22050, AudioFormat.ENCODING_PCM_16BIT, logName);
			return;
		}

		// A chained 22050 Hz 16-bit part is only copied into pendingAudioBytes, growing it by one
		// copy per part.
		if (bytesRead > 0)
		{
			if (pendingAudioBytes == null)
			{
				pendingAudioBytes = new byte[bytesRead];
				System.arraycopy(data, dataOffset, pendingAudioBytes, 0, bytesRead);
				if (CityGuide.soundLogPath != null)
				{
					pendingSoundName = logName;
				}
			}
			else
			{
				byte[] merged = new byte[pendingAudioBytes.length + bytesRead];
				System.arraycopy(pendingAudioBytes, 0, merged, 0, pendingAudioBytes.length);
				System.arraycopy(data, dataOffset, merged, pendingAudioBytes.length, bytesRead);
				pendingAudioBytes = merged;
				if (CityGuide.soundLogPath != null)
				{
					pendingSoundName = pendingSoundName + logName;
				}
			}
		}
	}

	/**
	 * The dialog is built once with a transparent, undimmed window and a centred spinner. It is
	 * shown only when not already marked as shown and not in keyboard input mode; hiding it leaves
	 * the mark set until onStart.
	 */
	public final void showWaitDialog(boolean show)
	{
		if (!show)
		{
			if (waitDialog != null)
			{
				waitDialog.dismiss();
			}
			return;
		}

		if (waitDialog == null)
		{
			WaitDialog dialog = new WaitDialog(this);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			dialog.setTitle(null);
			dialog.setContentView(dialog.getLayoutInflater().inflate(R.layout.waitspinner, null));

			Window window = dialog.getWindow();
			if (window != null)
			{
				window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				window.setGravity(Gravity.CENTER);
				ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.progresser);
				progressBar.setVisibility(View.VISIBLE);
			}
			waitDialog = dialog;
		}

		if (!waitDialogPending && inputMode <= 0)
		{
			waitDialogPending = true;
			waitDialog.show();
		}
	}

	/**
	 * Steps the music stream by one between 0 and its maximum, with the system volume panel and
	 * sound. Pressing down at 0 vibrates for 250 ms and stays at 0. A toast appears only when the
	 * muted state changes, and soundMuted also makes isPhoneBusy block prompt audio.
	 */
	public final void adjustVolume(int direction)
	{
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		if (audioManager == null)
		{
			return;
		}

		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		if (direction > 0)
		{
			++currentVolume;
		}
		else
		{
			--currentVolume;
		}

		if (currentVolume < 0)
		{
			vibrate(250);
			currentVolume = 0;
		}

		int volumeIndex = currentVolume;
		if (volumeIndex > maxVolume)
		{
			volumeIndex = maxVolume;
		}

		boolean muted = (volumeIndex == 0);
		if (CityGuide.soundMuted != muted)
		{
			if (LocaleCheck.isRussian())
			{
				Toast.makeText(this,
						muted
						? "\u0417\u0432\u0443\u043a\u043e\u0432\u044b\u0435 \u043f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0438 \u0432\u044b\u043a\u043b\u044e\u0447\u0435\u043d\u044b\nSound Off"
						: "\u0417\u0432\u0443\u043a\u043e\u0432\u044b\u0435 \u043f\u043e\u0434\u0441\u043a\u0430\u0437\u043a\u0438 \u0432\u043a\u043b\u044e\u0447\u0435\u043d\u044b\nSound On",
						Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, muted ? "Sound Off" : "Sound On", Toast.LENGTH_SHORT).show();
			}
		}

		soundMuted = muted;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeIndex, AudioManager.FLAG_PLAY_SOUND | AudioManager.FLAG_SHOW_UI);
		writeSoundLog("stream[" + AudioManager.STREAM_MUSIC + "] volume " + volumeIndex + "/" + maxVolume);
	}

	/**
	 * Applies from Android R on, with the GPS service in use, fine location granted, background
	 * location refused and the system offering a rationale. It names the system's label for the
	 * "allow all the time" option: as a dialog on every call with showDialog, otherwise as a toast
	 * once per process.
	 */
	public final void checkBackgroundLocation(boolean showDialog)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
				&& backgroundCapable
				&& ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_BACKGROUND_LOCATION") != PackageManager.PERMISSION_GRANTED
				&& ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.ACCESS_BACKGROUND_LOCATION"))
		{
			String appName = this.getResources().getString(R.string.app_name);
			String title = getPackageManager().getBackgroundPermissionOptionLabel().toString();
			if (showDialog)
			{
				showMessageDialog(LocaleCheck.isRussian()
						? "\u0420\u0435\u043a\u043e\u043c\u0435\u043d\u0434\u0443\u0435\u0442\u0441\u044f \u0438\u0441\u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u044c\n<"
						+ title
						+ ">\n\u0432 \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0445 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043b\u044f "
						+ appName
						: "It is recommended to use option\n<" + title + ">\nin the System Location Settings for " + appName);
				return;
			}
			if (!locationToastShown)
			{
				locationToastShown = true;
				Toast.makeText(this,
						LocaleCheck.isRussian()
						? "\u0418\u0441\u043f\u043e\u043b\u044c\u0437\u0443\u0439\u0442\u0435 <" + title
						+ "> \u0432 \u0441\u0438\u0441\u0442\u0435\u043c\u043d\u044b\u0445 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u043c\u0435\u0441\u0442\u043e\u043f\u043e\u043b\u043e\u0436\u0435\u043d\u0438\u044f \u0434\u043b\u044f "
						+ appName : "Use <" + title + "> in the system location settings for " + appName, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Looks up the file path in the _data column and copies the content to externalPath under the
	 * same file name; "/x/clip.mp4" is sent as "cgcmd mediafile *" plus externalPath and
	 * "/clip.mp4". A failed copy sends the original path without '*', and without a path nothing
	 * is sent.
	 */
	public final void handlePickedMedia(Uri mediaUri)
	{
		String[] projection = new String[]{"_data"};
		ContentResolver resolver = getContentResolver();
		String filePath = null;

		if (mediaUri != null)
		{
			Cursor cursor = resolver.query(mediaUri, projection, null, null, null);
			if (cursor != null)
			{
				if (cursor.moveToFirst())
				{
					int columnIndex = cursor.getColumnIndex(projection[0]);
					if (columnIndex >= 0)
					{
						filePath = cursor.getString(columnIndex);
					}
				}
				cursor.close();

				if (filePath != null)
				{
					try
					{
						String fileName = filePath.substring(filePath.lastIndexOf('/'));
						InputStream inputStream = resolver.openInputStream(mediaUri);
						FileOutputStream outputStream = new FileOutputStream(externalPath + fileName, false);
						// The buffer follows available() up to 4 MiB plus 16 bytes; the loop reads
						// to the end however much that estimate said.
						int bufferSize = inputStream.available();
						if (bufferSize > 0x400000)
						{
							bufferSize = 0x400000;
						}
						bufferSize += 16;
						byte[] buffer = new byte[bufferSize];
						while (true)
						{
							int bytesRead = inputStream.read(buffer, 0, buffer.length);
							if (bytesRead < 0)
							{
								break;
							}
							outputStream.write(buffer, 0, bytesRead);
						}
						outputStream.close();
						inputStream.close();
						filePath = "*" + externalPath + fileName;
					}
					catch (Exception e)
					{
						Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}
		}

		if (filePath != null)
		{
			sendCommand("cgcmd mediafile " + filePath);
		}
	}

	public final void stopBluetoothDiscovery()
	{
		// Discovery is cancelled only while the BLUETOOTH permission is held and a discovery is
		// running.
		if (this.permissionHelper.hasPermission("android.permission.BLUETOOTH"))
		{
			BluetoothAdapter adapter = ((BluetoothManager) this.getSystemService("bluetooth")).getAdapter();
			if (adapter != null && adapter.isDiscovering())
			{
				Log.i("MBT", "Discovery cancelled");
				adapter.cancelDiscovery();
			}
		}
	}

	/**
	 * Entry points into the library loaded by the static block; when loadError is set, onCreate
	 * returns before any of them is called.
	 */
	public static native byte[] GetBLOB(long nValue, int type, int version);

	public static native int GetLicFileExt(String licKey);

	public static native byte[] GetSound();

	public static native boolean IsNativeWindowAlive();

	public static native void OnBTAddDevice(String szinfo, String szaddinfo);

	public static native void OnBTConnected(String szdevid);

	public static native void OnBTDisconnected();

	public static native void OnBTSetCharacteristicValue(String szclass, String szvalue);

	public static native void OnCloseWebView();

	public static native void OnExtCommand(String szcommand);

	public static native String OnGetCommand();

	public static native String OnGetEditText();

	public static native void OnHttpRequestData(int requestId, byte[] content, int statusCode, int contentLength);

	public static native void OnNativeDevCompasLean(double azimuth, double pitch);

	/**
	 * onLocationUpdate fills these from a location fix, always passing 0 for updateFlags and
	 * updateHDOP.
	 */
	public static native void OnNativeGPS(double lat, double lon, double dir, double speed, int time, int numSats, int updateFlags, int updateHDOP, int altitude, int geoFlags);

	public static native void OnNativeInitialize();

	public static native int OnNativePaint(int[] pixels, int nHeight, int nWidth);

	/**
	 * Used throughout for keys, edit events and lifecycle signals, with the meaning chosen by
	 * messageId; the coordinate arguments are always passed as 0.0.
	 */
	public static native void OnNativeSystemMessage(int messageId, int param1, int param2, int param3, int param4, double lat, double lon, double bearing, double alt);

	public static native void OnReapplicate(String text, int timestamp, int flags);

	public static native void OnRoutesData(byte[] bRoutesData, int nLen, String szFileNm);

	public static native void OnSetDeviceData(int dataid, int dataflag, double a, String szdevid, String szmfgid, String szdesc, int rssi, int conn_status);

	public static native void OnSetEditText(String edit);

	public static native void OnSetMapPathes(String pathes);

	public static native void OnSetNativeWindow(Object object);

	public static native void OnSetNetworkState(int nNetState);

	public static native void OnSetSystemLanguage(String tag);

	public static native void OnSetToken(int tokenType, int p1, String value);

	public static native void OnSoundData(byte[] bytes, int delay, int length, int channels);

	public static native void ReleaseCommand();

	public static native void ReleaseNativePaint();

	public static native void SetAPIVesrion(int apiVersion);

	public static native void WaitCommand();
}
