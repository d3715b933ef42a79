package cn.galvevio.youxi;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlagsImpl;
import com.android.sdksandbox.flags.Flags;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.AppServer;
import stubs.StubServer;

/**
 * The phone's part for the tests: network state, SD card, the stand-in servers, and a stop for the
 * app's own System.exit calls (BaseApplication.exit, CrashHandler), which would end the test JVM:
 * the exit is recorded and its thread goes no further.
 */
public final class TestSupport {

	/** Exit codes the app asked for; the exits themselves were refused. */
	public static final List<Integer> exits = new ArrayList<Integer>();

	static {
		// Set in the static block so it is in place as soon as the class loads, before any test
		// starts the app.
		System.setSecurityManager(new SecurityManager() {
			// Left empty, so every other permission check passes and only exits are examined.
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
					// An exit is stopped only when a frame from the app's package, other than this
					// class, is on the stack.
					if (e.getClassName().startsWith("cn.galvevio.youxi.") && !e.getClassName().startsWith(TestSupport.class.getName())) {
						synchronized (exits) {
							exits.add(status);
						}
						// On the main looper thread an exception unwinds the caller, because
						// parking this thread would stop the test itself.
						if (Looper.getMainLooper().isCurrentThread()) {
							throw new SecurityException("exit " + status + " stopped by the test");
						}
						// As after a real exit, nothing more runs on this thread.
						while (true) {
							try {
								Thread.sleep(Long.MAX_VALUE);
							} catch (InterruptedException ignored) {
							}
						}
					}
				}
			}
		});
	}

	private TestSupport() {
	}

	/** Starts the stand-ins (once), resets their data, puts the phone online with an SD card. */
	public static AppServer setUp() {
		// Called for every test; reset() then clears the data left by the previous test.
		StubServer.start();
		AppServer app = StubServer.app();
		app.reset();
		synchronized (exits) {
			// exits is static, so it is cleared for each test.
			exits.clear();
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		online(true);
		// LocalActivityManager (the tab frame) starts tabs through ActivityThread, whose SDK-sandbox
		// check needs a system context that Robolectric's ActivityThread lacks: switch that check off.
		FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(new FeatureFlagsImpl());
		flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
		ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
		return app;
	}

	public static void online(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both states report wifi and only the connection differs, so NetWorkHelper.isWifi follows
		// isNetAvailable.
		NetworkInfo info = connected
				? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
				: ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(info);
	}

	/** Installs another app the way the phone has it: a package with a launcher activity. */
	public static ComponentName installGame(String pkg, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		// The MAIN/LAUNCHER filter lets a launch intent for the package resolve to main.
		pm.addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, filter);
		return main;
	}

	/** Runs the main looper until the condition holds (background threads run for real meanwhile). */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 15 seconds with an AssertionError that names what was awaited.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Each round idles the main looper so posted UI work runs. The condition is then
			// checked on this thread.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// The short sleep lets background threads make progress between checks.
			Thread.sleep(20);
		}
	}
}
