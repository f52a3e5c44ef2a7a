/*
 * Builds a host activity and a resumed React context, takes the SystemUtil module from its
 * package, calls each simple method and prints what every callback receives. It then starts
 * faceAuth and drives the identity screen that faceAuth launches, answering each camera request
 * with a small bitmap. It keeps pumping the main looper until the success callback sets authDone
 * or about ten seconds pass.
 */
package com.welvedor.wallet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.lorritor.server.AuthServer;
import com.lorritor.ui.IdCardActivity;
import com.welvedor.wallet.modules.SystemUtil;
import com.welvedor.wallet.modules.SystemUtilPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

/**
 * Does React Native's part: a host activity, a resumed ReactApplicationContext, the modules from
 * SystemUtilPackage, and calls as JavaScript makes them, printing what reaches each callback.
 * faceAuth runs against the stand-in auth server, with the camera's pictures given as the device would.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
  /**
   * Set by the faceAuth success callback, which can run later on the main looper; it ends the
   * polling loop early.
   */
  private boolean authDone;

  @Test
  public void run() throws Exception {
    AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    ReactApplicationContext context = new ReactApplicationContext(host);
    // Resuming the context registers host as its current activity.
    context.onHostResume(host);
    SystemUtil module = (SystemUtil) new SystemUtilPackage().createNativeModules(context).get(0);

    System.out.println(module.getName() + " constants: " + module.getConstants());
    module.showAlert("欢迎", Toast.LENGTH_SHORT);
    System.out.println("showAlert toast: " + ShadowToast.getTextOfLatestToast());
    module.getUpenUrlQuery(print("getUpenUrlQuery"));
    module.showCallback("hi", print("showCallback err"), print("showCallback ok"));
    module.getAppChannel(print("getAppChannel err"), print("getAppChannel ok"));
    module.setPushMsgAccount("10086", print("setPushMsgAccount err"), print("setPushMsgAccount ok"));
    module.checkWritePermission(print("checkWritePermission err"), print("checkWritePermission ok"));
    module.isInstalledPackage("com.tencent.mm", print("isInstalledPackage err"), print("isInstalledPackage ok"));

    AuthServer server = new AuthServer(0, "demo-id", "demo-key", "张三", "110101199001011234",
        "北京市公安局", "2015.01.01-2035.01.01");
    module.faceAuth("demo-id", "demo-key", server.getDomain(), print("faceAuth err"), args -> {
      System.out.println("faceAuth ok: " + args[0]);
      authDone = true;
    });
    // faceAuth starts the screen from host, so the intent is read back from host's started
    // activities and built into a running IdCardActivity.
    IdCardActivity screen = Robolectric.buildActivity(IdCardActivity.class,
        shadowOf(host).getNextStartedActivity()).setup().get();
    // At most 500 rounds with a 20 ms sleep each, about ten seconds, stopping as soon as authDone
    // is true.
    for (int i = 0; i < 500 && !authDone; i++) {
      if (shadowOf(screen).peekNextStartedActivityForResult() != null) {
        // The request code, 1 for the front and 2 for the back, tells the screen which side the
        // picture answers.
        int side = shadowOf(screen).getNextStartedActivityForResult().requestCode;
        // The screen reads the picture from the "data" extra, so the 8 by 5 bitmap goes there.
        shadowOf(screen).callOnActivityResult(side, Activity.RESULT_OK,
            new Intent().putExtra("data", Bitmap.createBitmap(8, 5, Bitmap.Config.ARGB_8888)));
      }
      // Runs work posted to the main thread, such as callbacks that carry upload results.
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(20);
    }
    // Stopped only after the loop, so requests still in flight can reach it.
    server.stop();
  }

  private static Callback print(final String name) {
    return args -> System.out.println(name + ": " + Arrays.toString(args));
  }
}
