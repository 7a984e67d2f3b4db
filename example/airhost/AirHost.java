package airhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.android.vending.billing.InAppBillingService;
import com.belvatec.android.Extension;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * Does the AIR runtime's part, under Robolectric: starts the app's entry activity, loads the
 * extension, takes its functions and calls them; it receives the status events, and, as Android
 * would, starts the activities and services the code asks for that the manifest declares, and
 * hands the Play Store's answer back to the activity that asked for it.
 */
public class AirHost {
	public final List<String[]> events = Collections.synchronizedList(new ArrayList<String[]>());
	/** Intents for components that the manifest doesn't declare, e.g. a store page. */
	public final List<Intent> foreignIntents = new ArrayList<Intent>();
	public final List<Activity> started = new ArrayList<Activity>();
	public final Application app = RuntimeEnvironment.getApplication();
	public final Extension extension = new Extension();
	public final Activity activity;
	public final FREContext context;
	public final Map<String, FREFunction> functions;
	private final PrintStream out;
	private final Set<Object> relayed = new HashSet<Object>();
	private int notifications_shown;
	private AlertDialog last_dialog;

	/**
	 * backend: the manifest's "backend" meta-data, or null to keep GOOGLEPLAY; startData: the entry
	 * activity's intent data, or null; out: where calls and events are printed, or null.
	 */
	public AirHost(String backend, Uri startData, PrintStream out) {
		this.out = out;
		installPlayStoreBilling();
		if (backend != null)
			shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
					.applicationInfo.metaData.putString("backend", backend);
		Intent start = new Intent(Intent.ACTION_MAIN).setData(startData);
		activity = Robolectric.buildActivity(air.com.belvatec.movies.AppEntry.class, start).setup().get();
		extension.initialize();
		context = extension.createContext("");
		context.setActivity(activity);
		context.setStatusEventListener(new FREContext.StatusEventListener() {
			@Override
			public void onStatusEvent(String code, String level) {
				events.add(new String[] { code, level });
				print("event\t" + code + "\t" + level);
			}
		});
		functions = context.getFunctions();
		settle();
	}

	/** The Play Store's billing service, as a device with the Play Store has it. */
	private void installPlayStoreBilling() {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName service = new ComponentName("com.android.vending", InAppBillingService.class.getName());
		shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
		shadowOf(app.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service,
				Robolectric.setupService(InAppBillingService.class).onBind(bind));
	}

	private void print(String line) {
		if (out != null)
			out.println(line);
	}

	/** Calls a function; an argument null is a null FREObject. Returns its value once queued work has finished. */
	public FREObject call(String name, String... args) throws Exception {
		FREObject[] objects = new FREObject[args.length];
		for (int i = 0; i < args.length; i++)
			objects[i] = args[i] == null ? null : FREObject.newObject(args[i]);
		print("call\t" + name + "\t" + String.join("\t", args));
		FREObject result = functions.get(name).call(context, objects);
		print("return\t" + name + "\t" + result);
		settle();
		return result;
	}

	/** Sends an ordered broadcast, as the device would (e.g. a GCM message or the install referrer). */
	public void broadcast(Intent intent) {
		print("broadcast\t" + intent.getAction() + "\t" + intent.getExtras());
		app.sendOrderedBroadcast(intent, null);
		settle();
	}

	/** The user leaves the app: its process is no longer in the foreground. */
	public void leaveApp() {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
		print("left the app");
	}

	/** Clicks a button of the dialog shown last: AlertDialog.BUTTON_POSITIVE, _NEUTRAL or _NEGATIVE; 0 cancels it. */
	public void click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (button == 0)
			dialog.cancel();
		else
			dialog.getButton(button).performClick();
		settle();
	}

	/** Lets queued work finish: the main looper, background tasks and threads, and what they start. */
	public void settle() {
		long deadline = System.currentTimeMillis() + 20000;
		int quiet = 0;
		while (quiet < 15 && System.currentTimeMillis() < deadline) {
			int before = events.size();
			// the main looper, and those of background HandlerThreads (e.g. an IntentService's)
			for (Looper looper : ShadowLooper.getAllLoopers())
				shadowOf(looper).idle();
			boolean busy = startRequested() | relayStoreAnswers() | showNew()
					| ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0
					| events.size() != before;
			quiet = busy ? 0 : quiet + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/** Waits for an event with this code and returns its level. */
	public String awaitEvent(String code) {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			synchronized (events) {
				for (String[] e : events)
					if (e[0].equals(code))
						return e[1];
			}
			settle();
		}
		throw new AssertionError("no event " + code + " among " + eventCodes());
	}

	public List<String> eventCodes() {
		List<String> codes = new ArrayList<String>();
		synchronized (events) {
			for (String[] e : events)
				codes.add(e[0]);
		}
		return codes;
	}

	private boolean startRequested() {
		boolean any = false;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			any = true;
			Class<?> cls = declared(intent, true);
			if (cls == null) {
				foreignIntents.add(intent);
				print("intent\t" + intent);
			} else
				started.add(Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get());
		}
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			any = true;
			Class<?> cls = declared(intent, false);
			if (cls != null)
				Robolectric.buildService(cls.asSubclass(IntentService.class), intent).create().startCommand(0, 1);
		}
		return any;
	}

	private Class<?> declared(Intent intent, boolean activity) {
		ComponentName cn = intent.getComponent();
		if (cn == null || !cn.getPackageName().equals(app.getPackageName()))
			return null;
		try {
			if (activity)
				app.getPackageManager().getActivityInfo(cn, 0);
			else
				app.getPackageManager().getServiceInfo(cn, 0);
			return Class.forName(cn.getClassName());
		} catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
			return null;
		}
	}

	/** The Play Store's buy screen answers the activity that sent its intent with the intent's own extras. */
	private boolean relayStoreAnswers() {
		boolean any = false;
		for (Activity a : new ArrayList<Activity>(started)) {
			ShadowActivity.IntentSenderRequest request = shadowOf(a).getLastIntentSenderRequest();
			if (request != null && relayed.add(request)) {
				Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
				shadowOf(a).callOnActivityResult(request.requestCode, Activity.RESULT_OK, answer);
				any = true;
			}
		}
		return any;
	}

	/** Prints the dialogs and notifications that appeared. */
	private boolean showNew() {
		boolean any = false;
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog != last_dialog) {
			last_dialog = dialog;
			print("dialog\t" + shadowOf(dialog).getTitle() + "\t" + shadowOf(dialog).getMessage());
			any = true;
		}
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		for (; notifications_shown < all.size(); notifications_shown++) {
			Notification n = all.get(notifications_shown);
			print("notification\t" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\t" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
			any = true;
		}
		return any;
	}
}
