package dk.galvefen.admin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.facebook.react.JsConsole;
import com.facebook.react.ReactActivity;
import com.facebook.react.ReactRootView;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app's start on this machine: Robolectric plays the phone. It starts the manifest's launcher
 * activity the way the launcher does (with the manifest's MainApplication), prints what started,
 * then runs the JavaScript console on the file named as the first argument, or on standard input.
 */
public final class AppStart {
  public static void main(String[] args) {
    // The activity runs in Robolectric's sandbox, which loads its own copy of this class, so the
    // file's name travels as a system property.
    System.setProperty("app.input", args.length > 0 ? args[0] : "");
    Result result = new JUnitCore().run(Phone.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Starts the launcher activity and returns it, created, started and resumed. */
  public static ReactActivity launch() throws ClassNotFoundException {
    Context app = RuntimeEnvironment.getApplication();
    Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    @SuppressWarnings("unchecked")
    Class<? extends Activity> type =
        (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
    ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launcher);
    JsConsole.setIdle(() -> shadowOf(Looper.getMainLooper()).idle());
    return (ReactActivity) controller.setup().get();
  }

  /** The host's React context of a started activity. */
  public static ReactApplicationContext reactContext(ReactActivity activity) {
    return activity.getReactActivityDelegate().getReactContext();
  }

  /** What the start prints about a started activity. */
  public static String describe(ReactActivity activity) {
    ReactApplicationContext context = reactContext(activity);
    List<String> names = new ArrayList<>();
    for (NativeModule module : context.getNativeModules()) {
      names.add(module.getName());
    }
    ReactRootView root = (ReactRootView) activity.findViewById(android.R.id.content)
        .getRootView().findViewWithTag(ReactRootView.TAG);
    return "started " + activity.getApplication().getClass().getName() + " / "
        + activity.getClass().getName() + ", orientation " + activity.getRequestedOrientation()
        + ", component " + (root == null ? null : root.getModuleName())
        + ", modules " + String.join(", ", names);
  }

  @RunWith(RobolectricTestRunner.class)
  public static final class Phone {
    @Test
    public void run() throws Exception {
      ReactActivity activity = launch();
      System.out.println(describe(activity));
      String input = System.getProperty("app.input", "");
      BufferedReader reader = new BufferedReader(input.isEmpty()
          ? new InputStreamReader(System.in, StandardCharsets.UTF_8)
          : new FileReader(input, StandardCharsets.UTF_8));
      JsConsole console = reactContext(activity).getJsConsole();
      console.run(reader);
    }
  }
}
