package com.valvotia.wannaonefullalbum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Shared helpers of the screen tests: open a screen from the launcher, let bound and started
 * services run as the system would, tell ShadowMediaPlayer each track's duration (computed from the
 * file) and serve pages from a local HTTP server on 127.0.0.1.
 */
public final class ScreenTestSupport {
	private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> durations = new HashMap<>();
	private static final Map<Class<?>, Service> services = new HashMap<>();

	private ScreenTestSupport() {
	}

	/**
	 * Call first in each test: durations of the assets the player opens come from the files, async
	 * tasks run at once on the calling thread, and the screens' bindService reaches a running
	 * AudioService (as the system would start it); no other service runs yet.
	 */
	public static void setUp() {
		durations.clear();
		services.clear();
		bindable(AudioService.class);
		DataSource.setFileDescriptorTransform((fd, offset) -> {
			String key = fd + "@" + offset;
			try {
				FileChannel channel = new FileInputStream(fd).getChannel();
				ByteBuffer data = ByteBuffer.allocate((int) (channel.size() - offset));
				channel.read(data, offset);
				durations.put(DataSource.toDataSource(key), new ShadowMediaPlayer.MediaInfo(mp3Duration(data.array()), 0));
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return key;
		});
		ShadowMediaPlayer.setMediaInfoProvider(durations::get);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The play time of an MP3 file among the app's assets, in milliseconds. */
	public static int assetDuration(String asset) throws IOException {
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(asset)) {
			return mp3Duration(in.readAllBytes());
		}
	}

	/** The play time of an MP3 file in milliseconds, counted over its frames. */
	public static int mp3Duration(byte[] data) {
		int pos = 0;
		if (data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
			pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
		}
		int[] v1Rates = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
		int[] v2Rates = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
		int[] sampleRates = {44100, 48000, 32000};
		double millis = 0;
		while (pos + 4 <= data.length && (data[pos] & 0xff) == 0xff && (data[pos + 1] & 0xe0) == 0xe0) {
			int version = (data[pos + 1] >> 3) & 3; // 3 = MPEG 1, 2 = MPEG 2, 0 = MPEG 2.5
			int rateIndex = (data[pos + 2] >> 4) & 15;
			int srIndex = (data[pos + 2] >> 2) & 3;
			if (rateIndex == 0 || rateIndex == 15 || srIndex == 3) {
				break;
			}
			int sampleRate = sampleRates[srIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
			int bitrate = (version == 3 ? v1Rates : v2Rates)[rateIndex] * 1000;
			int samples = version == 3 ? 1152 : 576;
			pos += samples / 8 * bitrate / sampleRate + ((data[pos + 2] >> 1) & 1);
			millis += samples * 1000.0 / sampleRate;
		}
		return (int) millis;
	}

	/**
	 * Opens a screen as a user does: starts the launcher, taps the screen's title and starts the
	 * activity the launcher asked for.
	 */
	public static <T extends Activity> ActivityController<T> openFromLauncher(Class<T> screen) {
		ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = launcher.get().findViewById(android.R.id.list);
		int position = Arrays.asList(MainActivity.SCREENS).indexOf(screen);
		list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
		Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
		shadowOf(launcher.get()).getNextStartedActivityForResult(); // the same start, as startActivity records it
		ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		pump();
		return controller;
	}

	/**
	 * Starts a service that screens bind to, so that bindService connects to it. Call before the
	 * screen opens.
	 */
	private static <S extends Service> S bindable(Class<S> cls) {
		S service = start(cls, new Intent(RuntimeEnvironment.getApplication(), cls), false);
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		app.setComponentNameAndServiceForBindService(new ComponentName(RuntimeEnvironment.getApplication(), cls),
				service.onBind(new Intent(RuntimeEnvironment.getApplication(), cls)));
		return service;
	}

	/** The running instance of a service class, or null. */
	@SuppressWarnings("unchecked")
	public static <S extends Service> S service(Class<S> cls) {
		return (S) services.get(cls);
	}

	/** The running AudioService the screens play through. */
	public static AudioService player() {
		return service(AudioService.class);
	}

	/**
	 * Runs the main looper and hands every started-service intent to its service (created on first
	 * use; an IntentService's work is run to its end) until nothing is left to do.
	 */
	public static void pump() {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		ShadowLooper.idleMainLooper();
		Intent intent;
		while ((intent = app.getNextStartedService()) != null) {
			try {
				start(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent, true);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ShadowLooper.idleMainLooper();
		}
	}

	private static <S extends Service> S start(Class<S> cls, Intent intent, boolean command) {
		@SuppressWarnings("unchecked")
		S service = (S) services.get(cls);
		if (service == null) {
			ServiceController<S> controller = Robolectric.buildService(cls, intent).create();
			service = controller.get();
			services.put(cls, service);
		}
		if (command) {
			service.onStartCommand(intent, 0, 1);
			if (service instanceof IntentService) {
				try {
					Field looper = IntentService.class.getDeclaredField("mServiceLooper");
					looper.setAccessible(true);
					shadowOf((Looper) looper.get(service)).idle();
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		return service;
	}

	/** Lets time pass (player position, blinking, delayed posts), then pumps. */
	public static void idleFor(long millis) {
		pump();
		ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
		pump();
	}

	/** Recreates the screen (as on rotation) and returns the new activity. */
	public static <T extends Activity> T recreate(ActivityController<T> controller) {
		T activity = controller.recreate().get();
		pump();
		return activity;
	}

	/** The text of the TextView with the given id on the screen. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the view with the given id, then pumps. */
	public static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		pump();
	}

	/** Picks the options menu entry with the given id, then pumps. */
	public static void menu(Activity activity, int id) {
		shadowOf(activity).clickMenuItem(id);
		pump();
	}

	/** Taps the row at position in the screen's track list, then pumps. */
	public static void play(Activity activity, int position) {
		row(activity, position).performClick();
		pump();
	}

	/** The screen's track list as it is now (no layout pass). */
	public static RecyclerView recycler(Activity activity) {
		return activity.findViewById(R.id.recycler);
	}

	/** The track at position in the screen's track list. */
	public static AudioItem item(Activity activity, int position) {
		return ((PlaylistAdapter) recycler(activity).getAdapter()).getItem(position);
	}

	/** The screen's track list, laid out as the next frame would. */
	public static RecyclerView list(Activity activity) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		return list;
	}

	/** The row view at position in the screen's track list, scrolled into view. */
	public static View row(Activity activity, int position) {
		recycler(activity).scrollToPosition(position);
		return list(activity).getLayoutManager().findViewByPosition(position);
	}

	/**
	 * Answers the screen's open permission request as the user would, through the platform's
	 * result path; returns the permissions asked for.
	 */
	public static String[] answerPermissions(Activity activity, boolean grant) {
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
		int[] results = new int[names.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		if (grant) {
			shadowOf(activity.getApplication()).grantPermissions(names);
		}
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
		pump();
		return names;
	}

	/** The view with the given id in the dialog shown last. */
	public static View dialogView(int id) {
		return ShadowDialog.getLatestDialog().findViewById(id);
	}

	/** The text of the TextView with the given id in the dialog shown last. */
	public static String dialogText(int id) {
		return ((TextView) dialogView(id)).getText().toString();
	}

	/** Presses the positive button of the alert dialog shown last, then pumps. */
	public static void clickDialogOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		pump();
	}

	/** The latest toast shows the given text. */
	public static void assertToast(String text) {
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** The latest toast shows the given string resource. */
	public static void assertToast(Activity activity, int text) {
		assertToast(activity.getString(text));
	}

	/** The text of the share (ACTION_SEND) the screen started last. */
	public static String sharedText(Activity activity) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** The view blinks: its visibility differs from one half second to the next. */
	public static void assertBlinks(View view) {
		idleFor(500);
		int first = view.getVisibility();
		idleFor(500);
		assertNotEquals(first, view.getVisibility());
	}

	/** Whether the app may change the system settings, as the system's settings page sets it. */
	public static void allowWriteSettings(Context context, boolean allowed) {
		shadowOf(context.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
				context.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	/** Long-presses a view and picks the entry with the given title from the context menu shown. */
	public static void chooseContextItem(View view, String title) {
		view.performLongClick();
		ShadowLooper.idleMainLooper();
		android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(items.getItem(i).toString())) {
				shadowOf(menu).clickOnItem(i);
				pump();
				return;
			}
		}
		throw new AssertionError("no context menu entry " + title);
	}

	/**
	 * Managed dialogs as the platform runs them (onPrepareDialog on every showDialog, saved and
	 * restored with the activity); ShadowActivity keeps its own map instead. Use with
	 * {@code @Config(shadows = ScreenTestSupport.ManagedDialogs.class)}.
	 */
	@Implements(Activity.class)
	public static class ManagedDialogs extends ShadowActivity {
		@RealObject
		private Activity real;

		@Implementation
		protected boolean showDialog(int id, Bundle args) {
			return reflector(DialogCalls.class, real).showDialog(id, args);
		}

		@Implementation
		protected void dismissDialog(int id) {
			reflector(DialogCalls.class, real).dismissDialog(id);
		}

		@Implementation
		protected void removeDialog(int id) {
			reflector(DialogCalls.class, real).removeDialog(id);
		}

		@ForType(Activity.class)
		interface DialogCalls {
			@Direct
			boolean showDialog(int id, Bundle args);

			@Direct
			void dismissDialog(int id);

			@Direct
			void removeDialog(int id);
		}
	}

	/** A local HTTP server on 127.0.0.1 and a free port, serving fixed bodies by path. */
	public static final class LocalServer implements AutoCloseable {
		private final HttpServer server;
		private boolean proxy;

		public LocalServer() throws IOException {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}

		/** Serves body at path with the given content type and status. */
		public LocalServer serve(String path, String contentType, byte[] body, int status) {
			server.createContext(path, exchange -> {
				exchange.getResponseHeaders().set("Content-Type", contentType);
				exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			});
			return this;
		}

		/** Serves an HTML page at path. */
		public LocalServer serve(String path, String html) {
			return serve(path, "text/html", html.getBytes(StandardCharsets.UTF_8), 200);
		}

		/**
		 * Makes this server the JVM's HTTP proxy, so that requests for http://localhost/... (as the
		 * screens' arrays name them) reach it; close() undoes it.
		 */
		public LocalServer asHttpProxy() {
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			System.setProperty("http.nonProxyHosts", "");
			proxy = true;
			return this;
		}

		/** The address of a path on this server. */
		public String url(String path) {
			return "http://127.0.0.1:" + server.getAddress().getPort() + path;
		}

		@Override
		public void close() {
			if (proxy) {
				System.clearProperty("http.proxyHost");
				System.clearProperty("http.proxyPort");
				System.clearProperty("http.nonProxyHosts");
			}
			server.stop(0);
		}
	}

	/** An http address on 127.0.0.1 where nothing listens. */
	public static String unreachableUrl() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			return "http://127.0.0.1:" + socket.getLocalPort() + "/";
		}
	}
}
