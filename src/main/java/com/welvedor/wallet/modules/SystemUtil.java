/*
 * Bridges a React Native JavaScript layer to Android services: toasts, permission checks and
 * requests, app meta-data, installed-package lookup, push registration, a face-auth flow, and
 * sharing images to other apps. Each exported method reports back through the JavaScript callbacks
 * it is handed, usually an error one and a success one, and most paths invoke exactly one of them.
 * Most of these methods need a current activity, and many wrap their work in try/catch so that
 * failures reach the error callback. The two share methods run on a worker thread. They download
 * or locate images, write any downloads into the external cache directory and start an explicit
 * multi-image send intent.
 */
package com.welvedor.wallet.modules;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.Toast;

import com.lorritor.api.AuthBuilder;
import com.lorritor.api.OnResultListener;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.uimanager.IllegalViewOperationException;
import com.tencent.android.tpush.XGIOperateCallback;
import com.tencent.android.tpush.XGPushManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 提供Android平台相关信息
 */
public class SystemUtil extends ReactContextBaseJavaModule {

  private static final String DURATION_SHORT = "SHORT";
  private static final String DURATION_LONG = "LONG";
  /**
   * Request code passed with the location permission request in checkLocationPermission; the
   * listener registered in the constructor only logs the request codes it receives.
   */
  public static final int LOCATION_CODE = 331;

  public static Callback errorCallback = null;
  public static Callback successCallback = null;
  /**
   * Returned unchanged to JavaScript by getUpenUrlQuery.
   */
  public static String openUrlQuery = "";

  private static final String TAOBAO = "taobao";
  private static final String TMALL = "tmall";
  private static final String AUTO = "auto";
  private static final String H5 = "H5";

  public SystemUtil(ReactApplicationContext reactContext) {
    super(reactContext);
    // Field initializers run before the constructor body, so mActivityEventListener is already
    // built when it is registered here.
    reactContext.addActivityEventListener(mActivityEventListener);
  }

  /**
   * JavaScript reaches this module through the name returned here.
   */
  @Override
  public String getName() {
    return "SystemUtil";
  }

  @Override
  public Map<String, Object> getConstants() {
    // Exposes the platform toast durations under the keys SHORT and LONG so JavaScript can pass
    // them back as the duration argument of showAlert.
    final Map<String, Object> constants = new HashMap<>();
    constants.put(DURATION_SHORT, Toast.LENGTH_SHORT);
    constants.put(DURATION_LONG, Toast.LENGTH_LONG);
    return constants;
  }

  @ReactMethod
  public void showAlert(String message, int duration) {
    Toast.makeText(getReactApplicationContext(), message, duration).show();
  }

  @ReactMethod
  public void getUpenUrlQuery(final Callback successCallback) {
    // Invokes the callback it is given, not the static field of the same name.
    successCallback.invoke(openUrlQuery);
  }

  @ReactMethod
  public void showCallback(String message, Callback errorCallback, Callback successCallback) {
    // Success is invoked with code 1 and a fixed message; the error callback runs only if that
    // invoke throws IllegalViewOperationException, and then gets code 2.
    try {
      // 回调成功
      successCallback.invoke(1, "回调成功了！");
    } catch (IllegalViewOperationException e) {
      e.printStackTrace();
      // 回调失败
      errorCallback.invoke(2, e.getMessage());
    }
  }

  @ReactMethod
  public void getAppChannel(Callback errorCallback, Callback successCallback) {
    ApplicationInfo info = null;

    try {
      // Reads this app's own application info with meta-data included, so the channel string comes
      // from a manifest meta-data entry.
      info = getCurrentActivity().getPackageManager()
          .getApplicationInfo(getCurrentActivity().getPackageName(),
              PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
      // When the package lookup fails, JavaScript receives an empty string on the error callback.
      errorCallback.invoke("");
      return;
    }

    String channel = info.metaData.getString("UMENG_CHANNEL");
    successCallback.invoke(channel);
  }


  /**
   * 注册推送 - 使用accoutid作为推送唯一标识
   */
  @ReactMethod
  public void setPushMsgAccount(String accoutId, final Callback errorCallback,
                                final Callback successCallback) {
    try {
      // Registers the account id as the push identity. On success the device token is passed to
      // JavaScript as a string. Exceptions thrown here reach the error callback.
      XGPushManager.registerPush(
          getCurrentActivity().getApplicationContext(),
          accoutId, new XGIOperateCallback() {
            // 返回token
            @Override
            public void onSuccess(Object data, int flag) {

              Log.d("TPush", "注册成功，设备token为：" + data);
              // The token object is converted with toString before crossing the bridge, because
              // only bridge-compatible values can be passed.
              successCallback.invoke(data.toString());

            }

            @Override
            public void onFail(Object data, int errCode, String msg) {
              Log.d("TPush", "注册失败，错误码：" + errCode + ",错误信息：" + msg);
              errorCallback.invoke("注册失败，错误码：" + errCode + ",错误信息：" + msg);
            }
          });
    } catch (Exception e) {
      e.printStackTrace();
      errorCallback.invoke(e.getMessage());
    }
  }

  /**
   * 进行人脸识别认证
   */
  @ReactMethod
  public void faceAuth(String accessId, String accessKey, String domain,
                       final Callback errorCallback, final Callback successCallback) {

    try {
      // The JSON result from the face-auth flow is passed to JavaScript unparsed. Exceptions reach
      // the error callback.
      AuthBuilder authBuilder =
          new AuthBuilder(accessId, accessKey, domain, new OnResultListener() {
            @Override
            public void onResult(String json) {
              successCallback.invoke(json);
            }
          });
      // Results arrive only through the listener above. Nothing is reported when this call returns
      // normally.
      authBuilder.faceAuth(getCurrentActivity());
    } catch (Exception e) {
      e.printStackTrace();
      errorCallback.invoke(e.getMessage());
    }
  }

  /**
   * @name 检测写存储权限
   */
  @ReactMethod
  public void checkWritePermission(Callback errorCallback, Callback successCallback) {
    try {
      int write_permission = ContextCompat.checkSelfPermission(
          getCurrentActivity(),
          Manifest.permission.WRITE_EXTERNAL_STORAGE);
      // Only the granted case calls success and returns early; a denial or any exception, such as
      // a missing activity, falls through to the error callback.
      if (write_permission == PackageManager.PERMISSION_GRANTED) {
        successCallback.invoke("PERMISSION_GRANTED");
        return;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    errorCallback.invoke("PERMISSION_NOT_GRANTED");
  }

  /**
   * @name 检测 位置权限
   */
  @ReactMethod
  public void checkLocationPermission(Callback errorCallback, Callback successCallback) {
    try {
      Activity activity = getCurrentActivity();
      LocationManager locationManager = (LocationManager) activity
          .getSystemService(Context.LOCATION_SERVICE);
      // Without the GPS provider enabled, the permission is not checked at all; the user is sent
      // to the location settings screen instead.
      boolean gpsProvider = locationManager
          .isProviderEnabled(LocationManager.GPS_PROVIDER);
      if (gpsProvider) {
        int location_permission = ContextCompat.checkSelfPermission(
            getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        if (location_permission == PackageManager.PERMISSION_GRANTED) {
          successCallback.invoke("PERMISSION_GRANTED");
          return;
        }

        // The dialog does not block. Control continues to the error callback below right away, so
        // JavaScript is told the permission is not granted before the user answers.
        new AlertDialog.Builder(getCurrentActivity())
            .setTitle("位置权限不可用")
            .setMessage("西米会需要使用您的手机位置为你推荐酒店；")
            .setPositiveButton("立即开启", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The outcome of this request is never reported to JavaScript; JavaScript has to
                // call this check again to learn the new state.
                ActivityCompat.requestPermissions(getCurrentActivity(),
                    new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_CODE);
              }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            }).setCancelable(true).show();
      } else {
        Log.e("BRG", "系统检测到未开启GPS定位服务");
        Toast.makeText(getCurrentActivity(), "请设置开启GPS定位服务", Toast.LENGTH_SHORT)
            .show();
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // This request code does not come back to JavaScript; the result reaches
        // mActivityEventListener, which only logs it.
        getCurrentActivity().startActivityForResult(intent, 1315);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Every path other than an already granted GPS location permission ends here, including the
    // paths that opened a dialog or the settings screen.
    errorCallback.invoke("PERMISSION_NOT_GRANTED");
  }

  /**
   * Single-entry permission list used by requstWritePermission with request code 321.
   */
  private String[] permissions = {
      Manifest.permission.WRITE_EXTERNAL_STORAGE};

  @ReactMethod
  public void requstWritePermission(Callback errorCallback, Callback successCallback) {
    try {
      ActivityCompat.requestPermissions(getCurrentActivity(), permissions, 321);
      // Success here means only that the request was dispatched, not that the permission was
      // granted.
      successCallback.invoke("PERMISSION_REQUESTED");
    } catch (Exception e) {
      e.printStackTrace();
      errorCallback.invoke(e.getMessage());
    }
  }


  /**
   * @name 判断是否安装指定应用 包名
   **/

  @ReactMethod
  public void isInstalledPackage(String packageName, Callback errorCallback,
                                 Callback successCallback) {
    PackageInfo packageInfo = null;
    try {
      // Flags 0 asks only for basic package info; a missing package throws NameNotFoundException,
      // which is turned into the error callback below.
      packageInfo = getCurrentActivity().getPackageManager()
          .getPackageInfo(packageName, 0);
    } catch (PackageManager.NameNotFoundException e) {
      packageInfo = null;
      e.printStackTrace();
    }
    if (packageInfo == null) {
      errorCallback.invoke(packageName + "未安装");
    } else {
      successCallback.invoke(packageName + "已安装");
    }
  }


  /**
   * @name 分享图片（URL）
   **/
  @ReactMethod
  public void sharePicUrls(final String target, final String desc, final String picUrls,
                           final Callback errorCallback,
                           final Callback successCallback) {

    try {
      // The downloads in saveImageToSdCard use blocking network I/O, so the work runs on a new
      // thread. The outer catch only covers creating and starting that thread, and both callbacks
      // are invoked from the worker thread.
      new Thread(new Runnable() {
        @Override
        public void run() {
          Intent weChatIntent = new Intent();

          // The target string picks an explicit activity component, so the share goes straight to
          // that app without a chooser. Any other value ends with the error callback and no
          // downloads.
          if (target.equals("WEIXIN")) {
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            weChatIntent.setComponent(comp);
          } else if (target.equals("TIMELINE")) {
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            weChatIntent.setComponent(comp);
          } else if (target.equals("QQ")) {
            ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            weChatIntent.setComponent(comp);
          } else if (target.equals("QZONE")) {
            ComponentName comp = new ComponentName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
            weChatIntent.setComponent(comp);
          } else {
            errorCallback.invoke("未知分享目标");
            return;
          }

          ArrayList<Uri> imageList = new ArrayList<Uri>();

          // Splits on commas with no trimming, e.g. "a.png,b.png" gives two URLs. Each one is
          // downloaded separately, and any whose download fails is skipped.
          String[] imageArray = picUrls.split(",");

          for (String url : imageArray) {
            File image = saveImageToSdCard(url);
            if (image != null && image.exists()) {
              imageList.add(Uri.fromFile(image));
            }
          }

          // If no image could be saved, neither callback is invoked and no intent is started.
          if (imageList.size() != 0) {
            weChatIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            weChatIntent.setType("image/*");
            weChatIntent.putExtra(Intent.EXTRA_STREAM, imageList);
            // The description travels as an extra under this key alongside the image list.
            weChatIntent.putExtra("Kdescription", desc);
            try {
              getCurrentActivity().startActivity(weChatIntent);
              successCallback.invoke("调用成功");
            } catch (Exception e) {
              e.printStackTrace();
              errorCallback.invoke(e.getMessage());
            }
          }
        }
      }).start();
    } catch (Exception e) {
      e.printStackTrace();
      errorCallback.invoke(e.getMessage());
    }
  }

  /**
   * @name 分享图片（本地路径）
   **/
  @ReactMethod
  public void sharePicPaths(final String target, final String desc,
                            final String picPaths,
                            final Callback errorCallback,
                            final Callback successCallback) {

    try {
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Same target-to-component mapping as sharePicUrls; an unknown target reports an error
          // and stops.
          Intent weChatIntent = new Intent();

          if (target.equals("WEIXIN")) {
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
            weChatIntent.setComponent(comp);
          } else if (target.equals("TIMELINE")) {
            ComponentName comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
            weChatIntent.setComponent(comp);
          } else if (target.equals("QQ")) {
            ComponentName comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
            weChatIntent.setComponent(comp);
          } else if (target.equals("QZONE")) {
            ComponentName comp = new ComponentName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
            weChatIntent.setComponent(comp);
          } else {
            errorCallback.invoke("未知分享目标");
            return;
          }

          ArrayList<Uri> imageList = new ArrayList<Uri>();

          // Paths are split on commas; only paths naming an existing file are attached, and
          // missing ones are skipped without error.
          String[] imageArray = picPaths.split(",");

          for (String path : imageArray) {
            File image = new File(path);
            if (image.exists()) {
              imageList.add(Uri.fromFile(image));
            }
          }

          // As in sharePicUrls, no existing file means no intent and no callback.
          if (imageList.size() != 0) {
            weChatIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            weChatIntent.setType("image/*");
            weChatIntent.putExtra(Intent.EXTRA_STREAM, imageList);
            weChatIntent.putExtra("Kdescription", desc);
            try {
              getCurrentActivity().startActivity(weChatIntent);
              successCallback.invoke("调用成功");
            } catch (Exception e) {
              e.printStackTrace();
              errorCallback.invoke(e.getMessage());
            }
          }
        }
      }).start();
    } catch (Exception e) {
      e.printStackTrace();
      errorCallback.invoke(e.getMessage());
    }
  }

  /**
   * @name 下载图片保存到缓存目录
   **/
  public File saveImageToSdCard(String src) {
    // Any exception from naming, connecting, decoding or writing leaves this flag false, so the
    // method returns null instead of a File that may be empty or partial.
    boolean isSaved = false;
    File image = null;
    try {
      image = createStableImageFile();
      URL url = new URL(src);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      Bitmap bitmap;
      try {
        // The connection is closed in the finally block even when decoding throws. If the stream
        // cannot be decoded, bitmap is null and the compress call below throws, which the outer
        // catch turns into a null result.
        bitmap = BitmapFactory.decodeStream(conn.getInputStream());
      } finally {
        conn.disconnect();
      }
      FileOutputStream out = new FileOutputStream(image);
      try {
        // The bitmap is written as PNG whatever the file name's extension, and the stream is
        // closed in the finally block even if the write fails.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.flush();
      } finally {
        out.close();
      }
      isSaved = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (!isSaved) {
      image = null;
    }
    return image;
  }

  /**
   * @name 获取图片路径
   **/
  public File createStableImageFile() throws IOException {
    // Create an image file name
    String timeStamp = System.currentTimeMillis()+"";
    // Names files by the prefix plus the current time in milliseconds and a .jpg extension.
    String imageFileName = "XIMIGO_SHARE_" + timeStamp + ".jpg";

    // Uses the current activity's external cache directory. Only the File object is built here;
    // nothing is created on disk until saveImageToSdCard writes to it.
    File storageDir = getCurrentActivity().getExternalCacheDir();

    File image = new File(storageDir, imageFileName);
    return image;
  }

  /**
   * @name 监听Activity返回结果
   **/
  private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
      // Logs the request code of every activity result, including codes 331 and 1315 sent by
      // checkLocationPermission; nothing is forwarded to JavaScript.
      Log.d("onActivityResult", "=====================================" + requestCode);
    }
  };
}
