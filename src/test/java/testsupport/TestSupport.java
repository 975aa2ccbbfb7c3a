package testsupport;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.util.SparseArray;

import com.syvavex.base.httpserver.HTTPClient;
import com.syvavex.base.authorization.LoginTask;
import com.syvavex.base.model.TCPClient;
import com.syvavex.base.model.TCPClientHolder;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GameServer;
import stubs.server.WebApiServer;

/**
 * The stand-in servers shared by all tests of the JVM, and logging in the way LoginActivity does.
 */
public final class TestSupport {
	public static WebApiServer web;
	public static GameServer game;

	private TestSupport() {
	}

	/** Starts both stand-ins once and points the application's settings at them. */
	public static synchronized void startServers() {
		if (web != null) {
			return;
		}
		try {
			WebApiServer w = new WebApiServer();
			int webPort = w.start();
			GameServer g = new GameServer(w);
			int gamePort = g.start();
			System.setProperty("mahjong.webHost", "127.0.0.1:" + webPort);
			System.setProperty("mahjong.gameHost", "127.0.0.1");
			System.setProperty("mahjong.gamePort", String.valueOf(gamePort));
			web = w;
			game = g;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Resolves the manifest's launcher activity and opens it, the way Android starts the app. */
	public static Activity openLauncher() {
		Application application = RuntimeEnvironment.getApplication();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
		ActivityInfo info = application.getPackageManager().resolveActivity(launcher, 0).activityInfo;
		launcher.setClassName(info.packageName, info.name);
		try {
			return Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher).setup().get();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Adds the user if absent and logs in a new TCP client through LoginTask's work; waits until
	 * the current player and the lists arrived.
	 *
	 * @return the client id
	 */
	public static int login(String login, String password) {
		startServers();
		if (web.account(login) == null) {
			web.addUser(login, password);
		}
		final TCPClient client = TCPClientHolder.generateTCPClient();
		assertNull(LoginTask.logIn(client.getId(), login, password, null));
		await(() -> client.getDataProvider().getCurrentPlayer() != null);
		return client.getId();
	}

	/** Idles the main looper until the condition holds; fails after about 30 s. */
	public static void await(BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("condition not met within 30 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Closes every client, forgets them and the server's players and tables, drops the session. */
	public static void reset() {
		try {
			Field clientsField = TCPClientHolder.class.getDeclaredField("clients");
			clientsField.setAccessible(true);
			SparseArray<?> clients = (SparseArray<?>) clientsField.get(null);
			synchronized (TCPClientHolder.class) {
				for (int i = 0; i < clients.size(); i++) {
					((TCPClient) clients.valueAt(i)).disconnect();
				}
				clients.clear();
				Field lastId = TCPClientHolder.class.getDeclaredField("lastId");
				lastId.setAccessible(true);
				lastId.setInt(null, 0);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
		if (game != null) {
			game.reset();
		}
		HTTPClient.getInstance().setSession(null);
		HTTPClient.getInstance().setUser(null);
		HTTPClient.getInstance().setPassword(null);
	}
}
