// The host's part of the app's start (README's start command), with Robolectric as the device: with the local server up
// it launches the manifest's launcher activity, lets its timers and worker threads run and follows each activity it
// starts, printing each screen's visible text and saving a screenshot under target/. On the intro pages it does what a
// user does (pages to the last one and taps its button); the main screen is shown with its Home tab and its drawer.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;


import com.ct.activity.Browser;
import com.ct.activity.MainActivity;
import com.ct.activity.PageActivity;
import com.ct.activity.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

	private int shot;

	@Test
	public void start() throws Exception {
		localserver.LocalServer.start();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		while (intent != null) {
			Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			run(3);
			show(screen);
			if (screen instanceof PageActivity) {
				ViewPager pages = screen.findViewById(R.id.vp_page);
				pages.setCurrentItem(pages.getAdapter().getCount() - 1, false);
				run(1);
				show(screen);
				screen.findViewById(R.id.layout_page_button).performClick();
			} else if (screen instanceof MainActivity) {
				WebView home = screen.findViewById(R.id.wv_home);
				if (home != null && home.getUrl() != null)
					Browser.open(home);
				run(1);
				((com.cn.melritra.control.DrawerLayout) screen.findViewById(R.id.layout_drawer)).openDrawer(screen.findViewById(R.id.layout_menu_left), false);
				run(1);
				show(screen);
				return;
			}
			intent = shadowOf(screen).getNextStartedActivity();
		}
	}

	/** Lets the app's timers and worker threads run for the given seconds. */
	private static void run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private void show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		System.out.println("== " + screen.getClass().getSimpleName());
		print(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String file = "target/start-" + (++shot) + "-" + screen.getClass().getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   (screenshot " + file + ")");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("== dialog over " + screen.getClass().getSimpleName());
			print(dialog.getWindow().getDecorView());
		}
	}

	private static void print(View view) {
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
