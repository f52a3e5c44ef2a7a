/*
 * Checks SystemUtil's methods as JavaScript would call them: each call gets an error Result and a
 * success Result, and the test reads which one was invoked and with what. Synchronous methods are
 * checked right after the call. Push registration and sharing answer later, so the test waits for
 * them by polling the main looper. Permissions, GPS state, installed apps and started activities
 * come from Robolectric shadows, and a local HTTP server supplies pictures for sharing.
 */
package com.welvedor.wallet.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/** SystemUtil as React Native hosts it: from its package, on a resumed AppCompat activity. */
@RunWith(RobolectricTestRunner.class)
public class SystemUtilTest {
  private AppCompatActivity activity;
  private ReactApplicationContext context;
  private SystemUtil module;
  /**
   * Shared across calls within a test, so each assertion reads the latest invocation.
   */
  private final Result err = new Result();
  private final Result ok = new Result();

  /** A JavaScript callback: keeps what it was invoked with. */
  static class Result implements Callback {
    /**
     * volatile because the callback can be invoked from another thread while await polls.
     */
    volatile Object[] args;

    @Override
    public void invoke(Object... args) {
      this.args = args;
    }

    /**
     * Polls up to 500 times at 20 ms, idling the main looper so posted callbacks run. It returns
     * the first argument, or null if nothing arrived within about ten seconds.
     */
    Object await() throws InterruptedException {
      for (int i = 0; i < 500 && args == null; i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
      return args == null ? null : args[0];
    }
  }

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    context = new ReactApplicationContext(activity);
    context.onHostResume(activity);
    // The package yields one module, taken as element 0.
    module = (SystemUtil) new SystemUtilPackage().createNativeModules(context).get(0);
  }

  @After
  public void tearDown() {
    // openUrlQuery is static, so it is reset to empty for the next test.
    SystemUtil.openUrlQuery = "";
  }

  @Test
  public void registersAsSystemUtilWithToastDurations() {
    assertEquals("SystemUtil", module.getName());
    assertEquals(Toast.LENGTH_SHORT, module.getConstants().get("SHORT"));
    assertEquals(Toast.LENGTH_LONG, module.getConstants().get("LONG"));
  }

  @Test
  public void showAlertToastsTheMessage() {
    module.showAlert("你好", Toast.LENGTH_LONG);
    assertEquals("你好", ShadowToast.getTextOfLatestToast());
    assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
  }

  @Test
  public void getUpenUrlQueryHandsBackTheQuery() {
    module.getUpenUrlQuery(ok);
    // Before any URL is opened, the query is the empty string.
    assertEquals("", ok.args[0]);
    SystemUtil.openUrlQuery = "goods=12";
    module.getUpenUrlQuery(ok);
    assertEquals("goods=12", ok.args[0]);
  }

  @Test
  public void showCallbackReportsSuccess() {
    module.showCallback("hi", err, ok);
    // The success callback gets code 1 and a fixed message; the error callback is not used.
    assertArrayEquals(new Object[]{1, "回调成功了！"}, ok.args);
  }

  @Test
  public void getAppChannelReadsTheManifest() {
    module.getAppChannel(err, ok);
    // Expects the channel value declared in the app's manifest.
    assertEquals("huawei", ok.args[0]);
  }

  @Test
  public void setPushMsgAccountAnswersTheDeviceTokenOrTheRefusal() throws Exception {
    module.setPushMsgAccount("10086", err, ok);
    Object token = ok.await();
    // A non-empty device token shows that registration ran.
    assertTrue(((String) token).length() > 0);
    Result again = new Result();
    module.setPushMsgAccount("10087", err, again);
    // A second account yields the same device token.
    assertEquals(token, again.await());

    // An empty account is refused through the error callback.
    module.setPushMsgAccount("", err, ok);
    assertTrue(((String) err.await()).startsWith("注册失败"));
  }

  @Test
  public void checkWritePermission() {
    module.checkWritePermission(err, ok);
    // Without the storage permission, the error callback is invoked.
    assertEquals("PERMISSION_NOT_GRANTED", err.args[0]);
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    module.checkWritePermission(err, ok);
    assertEquals("PERMISSION_GRANTED", ok.args[0]);
  }

  @Test
  public void checkLocationPermissionWithGpsOffOpensTheSettings() {
    // With GPS off, the module toasts, opens location settings with request code 1315 and reports
    // not granted.
    setGps(false);
    module.checkLocationPermission(err, ok);
    assertEquals("请设置开启GPS定位服务", ShadowToast.getTextOfLatestToast());
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
    assertEquals(1315, started.requestCode);
    assertEquals("PERMISSION_NOT_GRANTED", err.args[0]);
  }

  @Test
  public void checkLocationPermissionWithGpsOnAsksThenGrants() {
    setGps(true);
    module.checkLocationPermission(err, ok);
    // With GPS on and no permission, it reports not granted and shows an explaining dialog.
    assertEquals("PERMISSION_NOT_GRANTED", err.args[0]);
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Lets the work posted by the click run before the request is read.
    shadowOf(Looper.getMainLooper()).idle();
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(SystemUtil.LOCATION_CODE, request.requestCode);
    assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, request.requestedPermissions);

    // Once the permission is granted, the same call reaches the success callback.
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    module.checkLocationPermission(err, ok);
    assertEquals("PERMISSION_GRANTED", ok.args[0]);
  }

  @Test
  public void requstWritePermissionRequestsStorage() {
    module.requstWritePermission(err, ok);
    // The request reports success at once, before the user answers.
    assertEquals("PERMISSION_REQUESTED", ok.args[0]);
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertEquals(321, request.requestCode);
    assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
  }

  @Test
  public void isInstalledPackage() {
    // The app's own package is always installed.
    module.isInstalledPackage(activity.getPackageName(), err, ok);
    assertEquals(activity.getPackageName() + "已安装", ok.args[0]);
    module.isInstalledPackage("com.tencent.mm", err, ok);
    assertEquals("com.tencent.mm未安装", err.args[0]);
  }

  @Test
  public void sharePicUrlsDownloadsIntoTheCacheAndShares() throws Exception {
    Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
    // Serves the PNG for every path on a loopback port chosen by the system.
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/pic.png";
      // Two comma-separated URLs, the same one twice.
      module.sharePicUrls("TIMELINE", "描述", url + "," + url, err, ok);
      // Awaited, since the answer arrives later.
      assertEquals("调用成功", ok.await());
    } finally {
      // Stopped only after the answer, so the downloads finish first.
      server.stop(0);
    }
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI", share.getComponent().getClassName());
    assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
    assertEquals("描述", share.getStringExtra("Kdescription"));
    ArrayList<Uri> images = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(2, images.size());
    // Each download gets its own file, even for the same URL.
    assertNotEquals(images.get(0), images.get(1));
    for (Uri image : images) {
      File file = new File(image.getPath());
      // Downloads land in the external cache directory.
      assertEquals(activity.getExternalCacheDir(), file.getParentFile());
      assertTrue(file.length() > 0);
    }
  }

  @Test
  public void sharePicPathsSharesExistingFilesOnly() throws Exception {
    File picture = new File(activity.getCacheDir(), "pic.png");
    new FileOutputStream(picture).close();
    // The second path does not exist and is left out of the share.
    module.sharePicPaths("QQ", "描述", picture.getPath() + ",/no/such.png", err, ok);
    assertEquals("调用成功", ok.await());
    Intent share = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.tencent.mobileqq", share.getComponent().getPackageName());
    ArrayList<Uri> images = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    assertEquals(1, images.size());
    assertEquals(Uri.fromFile(picture), images.get(0));
  }

  @Test
  public void shareToAnUnknownTargetOrAMissingAppIsRefused() throws Exception {
    // An unknown target name goes to the error callback.
    module.sharePicPaths("WEIBO", "", "", err, ok);
    assertEquals("未知分享目标", err.await());

    File picture = new File(activity.getCacheDir(), "pic.png");
    new FileOutputStream(picture).close();
    // Makes starting an activity with no installed handler fail, as on a device without the app.
    shadowOf(activity.getApplication()).checkActivities(true);
    Result notInstalled = new Result();
    module.sharePicPaths("WEIXIN", "", picture.getPath(), notInstalled, ok);
    // Any error text is accepted; the message is not checked.
    assertNotNull(notInstalled.await());
  }

  @Test
  public void activityResultsReachTheModule() {
    // Delivered through the React context; the module logs the request code under the
    // onActivityResult tag.
    context.onActivityResult(activity, 1315, Activity.RESULT_OK, null);
    assertTrue(ShadowLog.getLogsForTag("onActivityResult").get(0).msg.endsWith("1315"));
  }

  /**
   * Switches the GPS provider on or off in the shadow LocationManager.
   */
  private void setGps(boolean on) {
    LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
  }
}
