// Start host (not a test, and not run by `mvn test`): starts the app the way Android would, under Robolectric.
// It starts the stand-in servers of stubs/server on 127.0.0.1 with a demo user, points the app's settings at them,
// lets Robolectric create MahjongApplication from the manifest, opens the manifest's launcher activity and prints
// what that screen shows. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
// (-Dmahjong.demoUser=NAME -Dmahjong.demoPassword=PASSWORD choose the demo account; default demo/demo).
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.GameServer;
import stubs.server.WebApiServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		WebApiServer web = new WebApiServer();
		int webPort = web.start();
		GameServer game = new GameServer(web);
		int gamePort = game.start();
		String user = System.getProperty("mahjong.demoUser", "demo");
		String password = System.getProperty("mahjong.demoPassword", "demo");
		web.addUser(user, password);
		System.setProperty("mahjong.webHost", "127.0.0.1:" + webPort);
		System.setProperty("mahjong.gameHost", "127.0.0.1");
		System.setProperty("mahjong.gamePort", String.valueOf(gamePort));
		System.out.println("web API stand-in: http://127.0.0.1:" + webPort + "/api, game server stand-in: 127.0.0.1:" + gamePort);
		System.out.println("demo user: " + user + " / password: " + password);

		Application application = RuntimeEnvironment.getApplication();
		System.out.println("application: " + application.getClass().getName());
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(application.getPackageName());
		ActivityInfo info = application.getPackageManager().resolveActivity(launcher, 0).activityInfo;
		launcher.setClassName(info.packageName, info.name);
		Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), launcher).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("launcher activity: " + info.name + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView(), "  ");
		game.stop();
		web.stop();
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			System.out.println(indent + "[field] " + edit.getHint() + (edit.length() > 0 ? ": " + edit.getText() : ""));
		} else if (view instanceof CompoundButton) {
			CompoundButton box = (CompoundButton) view;
			System.out.println(indent + "[" + (box.isChecked() ? "x" : " ") + "] " + box.getText());
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.println(indent + (view.isClickable() ? "[button] " : "") + ((TextView) view).getText());
		} else if (view instanceof ImageView && view.isClickable()) {
			System.out.println(indent + "[image button]");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
