/*
 * Drives IdCardActivity end to end against a local AuthServer. Each test configures AuthBuilder,
 * starts the screen with an auth type and answers its camera requests with a blank bitmap. It then
 * polls the main looper until the listener, a toast or a dialog shows the outcome. Because
 * AuthBuilder keeps everything in statics, each test resets the fields it relies on and stops its
 * server afterwards. The failure cases use a wrong key, a closed port, a forged token and a socket
 * that never answers.
 */
package com.lorritor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.gson.Gson;
import com.lorritor.api.AuthBuilder;
import com.lorritor.api.OnResultListener;
import com.lorritor.module.IDResponse;
import com.lorritor.server.AuthServer;
import com.lorritor.ui.IdCardActivity;
import com.welvedor.wallet.modules.SystemUtil;
import com.welvedor.wallet.modules.SystemUtilPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

/** The SDK's screen as faceAuth starts it, against the stand-in auth server. */
@RunWith(RobolectricTestRunner.class)
public class IdCardUploaderTest {
    private static final String NAME = "张三";
    private static final String ID_NO = "110101199001011234";
    private AuthServer server;
    /**
     * Holds the JSON the listener received; null means the flow has not finished.
     */
    private String result;
    private final OnResultListener listener = json -> result = json;

    @Before
    public void setUp() throws Exception {
        server = new AuthServer(0, "id", "key", NAME, ID_NO, "北京市公安局", "2015.01.01-2035.01.01");
        // AuthBuilder's statics outlive a test, so values left by a previous test are cleared.
        AuthBuilder.OID_AUTHORDER = null;
        AuthBuilder.SHOW_CONFIRM = false;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void faceAuthHandsTheServersAnswerToJavaScript() {
        AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ReactApplicationContext context = new ReactApplicationContext(host);
        context.onHostResume(host);
        SystemUtil module = (SystemUtil) new SystemUtilPackage().createNativeModules(context).get(0);
        // The error callback is ignored; success stores the server's JSON in result.
        module.faceAuth("id", "key", server.getDomain(), args -> { }, args -> result = (String) args[0]);

        // faceAuth starts the screen from host, so the intent is read back and built into a
        // running IdCardActivity.
        Intent screen = shadowOf(host).getNextStartedActivity();
        IdCardActivity activity = Robolectric.buildActivity(IdCardActivity.class, screen).setup().get();
        // The first shot answers the front request and the second answers the back, which starts
        // the upload.
        shoot(activity);
        shoot(activity);
        await(() -> result != null);
        IDResponse auth = new Gson().fromJson(result, IDResponse.class);
        assertEquals(NAME, auth.id_name);
        // The order id in the reply must match the one AuthBuilder holds after the flow.
        assertEquals(AuthBuilder.OID_AUTHORDER, auth.oid_authorder);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recognizeTypesFinishWithTheMergedCard() {
        // Both auth types are expected to finish with the merged card fields.
        for (String type : new String[]{"recognize", "idcardsingleocr"}) {
            // Cleared so that await waits for this round's result.
            result = null;
            IdCardActivity activity = start(type, server.getDomain(), "key");
            shoot(activity);
            shoot(activity);
            await(() -> result != null);
            IDResponse card = new Gson().fromJson(result, IDResponse.class);
            assertEquals(ID_NO, card.id_no);
            assertEquals("北京市公安局", card.branch_issued);
            assertEquals("2015.01.01-2035.01.01", card.start_card);
            // The back picture's URL points into the server's files path.
            assertTrue(card.url_backcard.startsWith(server.getDomain() + "/files/"));
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void authSimpleSubmitsWithTheOrderItStartedWith() {
        IdCardActivity activity = start("auth_simple", server.getDomain(), "key");
        shoot(activity);
        shoot(activity);
        await(() -> result != null);
        // auth_simple must leave the order id as it started, which is null.
        assertEquals(null, AuthBuilder.OID_AUTHORDER);
        assertTrue(result.contains("认证成功"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void confirmShowsTheHolderAndARefusedSubmitIsShown() {
        // Makes the flow stop at the confirm dialog instead of submitting.
        AuthBuilder.SHOW_CONFIRM = true;
        IdCardActivity activity = start("auth", server.getDomain(), "key");
        shoot(activity);
        shoot(activity);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(NAME + "\n" + ID_NO, ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());

        // A token the server did not issue, so the submit is refused.
        activity.token = "forged";
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> "token无效".equals(ShadowToast.getTextOfLatestToast()));
        // A refused submit only toasts; the listener is never called.
        assertEquals(null, result);
    }

    @Test
    public void singleAuthConfirmsWhenNoIdNumberWasRead() throws Exception {
        // Replaced by a server whose card has an empty ID number.
        server.stop();
        server = new AuthServer(0, "id", "key", NAME, "", "北京市公安局", "2015.01.01-2035.01.01");
        IdCardActivity activity = start("single_auth", server.getDomain(), "key");
        shoot(activity);
        shoot(activity);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> result != null);
        assertTrue(result.contains("认证成功"));
    }

    @Test
    public void frontFailuresAreShownAndTheFrontIsAskedForAgain() throws Exception {
        // Binding and then closing leaves a loopback port with nothing listening, so a connection
        // there is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        // Each case gives the domain, the access key and the toast expected.
        String[][] cases = {
            {server.getDomain(), "wrong", "access_id或access_key错误"},
            {"http://127.0.0.1:" + closed.getLocalPort(), "key", "网络异常，连接服务器失败"}};
        for (String[] failure : cases) {
            IdCardActivity activity = start("recognize", failure[0], failure[1]);
            shoot(activity);
            shoot(activity);
            await(() -> failure[2].equals(ShadowToast.getTextOfLatestToast()));
            // Request code 1 is the front, so the front is asked for again.
            assertEquals(1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        }
    }

    @Test
    public void aRefusedBackCountsAsABackFailure() {
        IdCardActivity activity = start("recognize", server.getDomain(), "key");
        // Sends a back without a recognized front; the server refuses it.
        activity.uploader.uploadBackCard(card());
        await(() -> "token无效".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, activity.uploader.getBackFailCount());
        // Request code 2 is the back, so the back is asked for again.
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void aResultArrivingAfterTheScreenIsGoneIsDropped() throws Exception {
        // Accepts one connection but never replies, which keeps the upload pending while the
        // screen is destroyed.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // accept gives up after ten seconds rather than hanging the test.
            slow.setSoTimeout(10000);
            Intent intent = new Intent().putExtra(IdCardActivity.AUTH_TYPE, "recognize");
            new AuthBuilder("id", "key", "http://127.0.0.1:" + slow.getLocalPort(), listener);
            ActivityController<IdCardActivity> controller = Robolectric.buildActivity(IdCardActivity.class, intent).setup();
            IdCardActivity activity = controller.get();
            shoot(activity);
            shoot(activity);
            // Returns once the back upload has connected, so a request is in flight.
            Socket upload = slow.accept();
            // onDestroy invalidates the pending request before its result arrives.
            controller.pause().stop().destroy();
            // Closing both sockets makes the pending upload fail, which would otherwise end in a
            // toast.
            slow.close();
            upload.close();
            // Waits for the upload thread to end, then idles the looper so that any posted result
            // would run.
            activity.uploader.workerThread.join(10000);
            shadowOf(Looper.getMainLooper()).idle();
            // No toast means the late result was dropped.
            assertEquals(0, ShadowToast.shownToastCount());
        }
    }

    /**
     * Configures AuthBuilder with the given domain and key, then starts the screen with the given
     * auth type.
     */
    private IdCardActivity start(String type, String domain, String accessKey) {
        new AuthBuilder("id", accessKey, domain, listener);
        Intent intent = new Intent().putExtra(IdCardActivity.AUTH_TYPE, type);
        return Robolectric.buildActivity(IdCardActivity.class, intent).setup().get();
    }

    /** Answers the screen's camera request with a picture. */
    private static void shoot(IdCardActivity activity) {
        // The pending request's code tells which side the picture answers.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).callOnActivityResult(camera.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("data", card()));
    }

    /**
     * A blank 8 by 5 bitmap that the screen accepts as a picture.
     */
    private static Bitmap card() {
        return Bitmap.createBitmap(8, 5, Bitmap.Config.ARGB_8888);
    }

    /**
     * Polls up to 500 times with a 20 ms sleep, about ten seconds, idling the main looper each
     * round, and fails if the condition is still false.
     */
    private static void await(BooleanSupplier condition) {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
