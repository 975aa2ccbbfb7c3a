// Start host (not a test, and not run by `mvn test`): starts the app the way Android would, under Robolectric.
// It starts the stand-in servers of stubs/server on 127.0.0.1 with a demo user, points the app's settings at them,
// lets Robolectric create MahjongApplication from the manifest, opens the manifest's launcher activity and prints
// what that screen shows. Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
// (-Dmahjong.demoUser=NAME -Dmahjong.demoPassword=PASSWORD choose the demo account; default demo/demo).
package stubs.host;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestSupport;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		TestSupport.startServers();
		String user = System.getProperty("mahjong.demoUser", "demo");
		String password = System.getProperty("mahjong.demoPassword", "demo");
		TestSupport.web.addUser(user, password);
		System.out.println("web API stand-in: http://" + System.getProperty("mahjong.webHost") + "/api, game server stand-in: "
				+ System.getProperty("mahjong.gameHost") + ":" + System.getProperty("mahjong.gamePort"));
		System.out.println("demo user: " + user + " / password: " + password);

		System.out.println("application: " + RuntimeEnvironment.getApplication().getClass().getName());
		Activity activity = TestSupport.openLauncher();
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("launcher activity: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
		print(activity.getWindow().getDecorView(), "  ");
		TestSupport.game.stop();
		TestSupport.web.stop();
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
