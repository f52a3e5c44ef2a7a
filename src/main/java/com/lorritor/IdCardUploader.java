/*
 * Uploads ID card photos and has them recognized on background threads, then reports each outcome
 * on the main thread through UploadCallback. uploadCards uploads the front and then the back
 * image, sends both stored file names to a recognition call shaped by authType, and keeps the
 * first successful result in idResponse while copying its token, order id and ID fields into the
 * activity and AuthBuilder statics. uploadBackCard later merges back-side fields into that same
 * idResponse, so it expects an earlier successful front recognition. Every worker writes its start
 * time into latestRequestId and delivers results only while that value is still its own.
 * proceedByType then picks the next step from authType.
 */
package com.lorritor;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorritor.api.AuthBuilder;
import com.lorritor.module.BaseResponse;
import com.lorritor.module.IDBean;
import com.lorritor.module.IDResponse;
import com.lorritor.module.IDSingleBean;
import com.lorritor.module.SendFileResponse;
import com.lorritor.ui.SuperActivity;
import com.lorritor.util.RequestParams;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class IdCardUploader{
    /**
     * Set only by the first successful recognition in uploadCards, because of the null check
     * there; later front successes do not replace it, while uploadBackCard and proceedByType read
     * and extend it.
     */
    private IDResponse idResponse;
    private SuperActivity activity;
    /**
     * Grows across calls and is never reset on this object.
     */
    private int frontFailCount=0;
    /**
     * Counts back recognition failures other than "700002"; it is sent as numocr_backfail and
     * exposed through getBackFailCount.
     */
    private int backFailCount=0;
    /**
     * Bound to the main looper, so every UploadCallback method and activity call posted through it
     * runs on the UI thread.
     */
    private Handler mainHandler;
    private UploadCallback callback;
    private String authType;
    /**
     * Only the thread started by uploadCards is kept here, so stopWorker has no effect on threads
     * from uploadBackCard or submitSimpleAuth.
     */
    Thread workerThread;

    public IdCardUploader(UploadCallback callback, SuperActivity activity, String authType){
        this.callback=callback;
        this.activity=activity;
        this.authType=authType;

        mainHandler=new Handler(Looper.getMainLooper());
    }
    /**
     * Loading is switched on in the caller's thread and switched off only inside the posted
     * result, so a run whose result is dropped as outdated leaves loading to the newer request.
     */
    public void uploadCards(final Bitmap frontImage, final Bitmap backImage){
        callback.setLoading(true);
        try {
            // Ends any previous uploadCards worker before the new one replaces the field.
            stopWorker();

            workerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    final long startTime = System.currentTimeMillis();
                    // Claims the newest slot; any older worker still running will see a different
                    // value and stay silent.
                    latestRequestId = startTime;

                    final BaseResponse frontResponse = uploadImage(frontImage);
                    if (!frontResponse.isSuccess()) {
                        // Reports only if no newer request has started and invalidateRequest has
                        // not set the id to -1.
                        if (startTime == latestRequestId) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    callback.setLoading(false);
                                    callback.onFrontError(frontResponse);
                                }
                            });
                        }
                    } else {
                        // The upload response is turned back into JSON and reparsed as
                        // SendFileResponse just to read the stored file name.
                        final String frontFilename = new Gson().fromJson(frontResponse.toJson(), SendFileResponse.class).filename;

                        final BaseResponse backResponse = uploadImage(backImage);
                        if (!backResponse.isSuccess()) {
                            if (startTime == latestRequestId) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.setLoading(false);
                                        // A failed back upload in this sequence is reported
                                        // through onFrontError, the same callback as a failed
                                        // front upload.
                                        callback.onFrontError(backResponse);
                                    }
                                });
                            }
                        } else {
                            final String backFilename = new Gson().fromJson(backResponse.toJson(), SendFileResponse.class).filename;
                            BaseResponse recognizeResponse;
                            // For single-side OCR the front file goes in photo_card and the back
                            // file in photo_get, tagged as side "front"; every other authType
                            // builds a full IDBean instead.
                            if ("idcardsingleocr".equals(authType)) {
                                IDSingleBean singleBean = new IDSingleBean();
                                singleBean.photo_get = backFilename;
                                singleBean.photo_card = frontFilename;
                                singleBean.side_card = "front";
                                singleBean.no_order = AuthBuilder.OUT_ORDER_ID;
                                singleBean.oid_authorder = AuthBuilder.OID_AUTHORDER;

                                String extra = new Gson().toJson(singleBean);
                                recognizeResponse = ApiClient.INSTANCE.recognizeSingleSide(activity, extra);
                            } else {
                                IDBean bean = new IDBean();
                                bean.user_id = AuthBuilder.USER_ID;
                                bean.front_card = frontFilename;
                                bean.photo_get = backFilename;
                                // The SDK failure count is always sent as 0, while the OCR count
                                // carries frontFailCount.
                                bean.numsdk_frontfail = 0;
                                bean.numocr_frontfail = frontFailCount;
                                bean.url_notify = AuthBuilder.URL_NOTIFY;
                                bean.token = activity.token;
                                bean.bankcard_no = AuthBuilder.BANKCARD_NO;
                                bean.info_ext = AuthBuilder.INFO_EXT;
                                bean.mobile_auth = AuthBuilder.MOBILE_AUTH;
                                bean.info_order = AuthBuilder.INFO_ORDER;
                                bean.oid_authorder = AuthBuilder.OID_AUTHORDER;
                                bean.no_order = AuthBuilder.OUT_ORDER_ID;
                                // Maps authType to the order type code also passed to
                                // recognizeFront, for example "single_auth" gives "1007".
                                if ("auth".equals(authType)) {
                                    bean.type_order = "1008";
                                } else if ("single_auth".equals(authType)) {
                                    bean.type_order = "1007";
                                } else if ("auth_simple".equals(authType)) {
                                    bean.type_order = "1012";
                                } else if ("recognize".equals(authType)) {
                                    bean.type_order = "1022";
                                }
                                String extra = new Gson().toJson(bean);
                                recognizeResponse = ApiClient.INSTANCE.recognizeFront(activity, extra, bean.type_order);
                            }
                            // Checked before touching shared state, so an outdated recognition
                            // neither stores data, counts a failure nor calls back.
                            if (startTime == latestRequestId) {
                                if (recognizeResponse.isSuccess() && idResponse == null) {
                                    idResponse = new Gson().fromJson(recognizeResponse.toJson(), IDResponse.class);
                                    // The returned token replaces the activity's token, and
                                    // uploadBackCard and submitSimpleAuth send that token in their
                                    // requests.
                                    activity.token = idResponse.token;
                                    // For "auth_simple" the order id already in AuthBuilder is
                                    // kept; other types adopt the one returned.
                                    if (!"auth_simple".equals(authType))
                                        AuthBuilder.OID_AUTHORDER = idResponse.oid_authorder;
                                    AuthBuilder.ID_NO = idResponse.id_no;
                                    AuthBuilder.ID_NAME = idResponse.id_name;
                                }
                                // A failure other than a "700002" message raises frontFailCount,
                                // which later requests send as numocr_frontfail.
                                if (!recognizeResponse.isSuccess() && !"700002".equals(recognizeResponse.getRet_msg())) {
                                    frontFailCount++;
                                }
                                // Posted whether recognition succeeded or not, so onFrontSuccess
                                // receives failing responses too and must check isSuccess itself.
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callback.setLoading(false);
                                        callback.onFrontSuccess(recognizeResponse);
                                    }
                                });
                            }
                        }
                    }
                }
            });
            workerThread.start();
        } catch (Exception e){
        }
    }



    /**
     * Interrupts and then stops the worker; any exception is swallowed, and the finally block
     * clears the field even on the early return.
     */
    public void stopWorker(){
        try{
            if (workerThread!=null) {
                workerThread.interrupt();
                workerThread.stop();
                workerThread = null;
            }
        }
        catch (Exception e){
            return;
        }
        finally {
            workerThread = null;
        }
    }

    // Start time of the most recent request; results of older requests are dropped.
    volatile long latestRequestId;

    /**
     * A worker whose start time differs from the value given here will drop its result.
     */
    public void setLatestRequestId(long requestId){
        latestRequestId=requestId;
    }

    /**
     * Runs one upload and recognition on an untracked thread; it shares latestRequestId with
     * uploadCards, so starting either one silences a still-running other.
     */
    public void uploadBackCard(final Bitmap image){
        callback.setLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final long startTime=System.currentTimeMillis();
                latestRequestId=startTime;

                final BaseResponse uploadResponse=uploadImage(image);
                if (!uploadResponse.isSuccess()){
                    if (startTime==latestRequestId){
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.setLoading(false);
                                callback.onFrontError(uploadResponse);
                            }
                        });
                    }
                } else{
                    String filename=new Gson().fromJson(uploadResponse.toJson(), SendFileResponse.class).filename;
                    BaseResponse recognizeResponse;
                    // The single-side back request is tagged "back" and carries the user id, but
                    // no order number.
                    if ("idcardsingleocr".equals(authType)){
                        IDSingleBean singleBean = new IDSingleBean();
                        singleBean.photo_card=filename;
                        singleBean.side_card="back";
                        singleBean.oid_authorder=AuthBuilder.OID_AUTHORDER;
                        singleBean.user_id=AuthBuilder.USER_ID;

                        String extra = new Gson().toJson(singleBean);
                        recognizeResponse = ApiClient.INSTANCE.recognizeSingleSide(activity, extra);
                    }
                    else {
                        // The token read here is the one stored by a successful front recognition,
                        // if one happened.
                        IDBean bean = new IDBean();
                        bean.user_id = AuthBuilder.USER_ID;
                        bean.back_card = filename;
                        bean.numocr_backfail = backFailCount;
                        bean.token = activity.token;
                        bean.oid_authorder = AuthBuilder.OID_AUTHORDER;
                        if ("auth".equals(authType)) bean.type_order = "1008";
                        else if ("single_auth".equals(authType)) bean.type_order = "1007";
                        else if ("auth_simple".equals(authType)) bean.type_order = "1012";
                        else if ("recognize".equals(authType)) bean.type_order = "1022";

                        String extra = new Gson().toJson(bean);
                        recognizeResponse = ApiClient.INSTANCE.recognizeBack(activity, extra, bean.type_order);
                    }
                    if (startTime == latestRequestId) {

                        // On success the back-side issuing office, start date and back image URL
                        // are merged into the idResponse kept from the front step, which must
                        // already be set.
                        if (recognizeResponse.isSuccess()) {
                            saveResult(recognizeResponse.toJson());
                            IDResponse res = new Gson().fromJson(recognizeResponse.toJson(), IDResponse.class);
                            idResponse.branch_issued = res.branch_issued;
                            idResponse.start_card = res.start_card;
                            idResponse.url_backcard = res.url_backcard;
                        } else if (!"700002".equals(recognizeResponse.getRet_msg())) {
                            backFailCount++;
                        }
                        // Both successful and failed recognitions are delivered through
                        // onBackResult.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.setLoading(false);
                                callback.onBackResult(recognizeResponse);
                            }
                        });
                    }
                }
            }
        }).start();
    }



    private void saveResult(String json) {
    }

    /**
     * "auth" shows confirmation only when SHOW_CONFIRM is set; "single_auth" also shows it when no
     * ID number was recognized, tagging the result mode "single_auth"; "auth_simple" submits; the
     * two recognition-only types return the result; any other authType does nothing.
     */
    public void proceedByType(){
        if ("auth".equals(this.authType)) {
            if (AuthBuilder.SHOW_CONFIRM)
                activity.showConfirm(idResponse);
            else{
                activity.startNextStep("auth");
            }
        } else if ("single_auth".equals(this.authType)) {
            if (TextUtils.isEmpty(AuthBuilder.ID_NO)||AuthBuilder.SHOW_CONFIRM){
                idResponse.mode="single_auth";
                activity.showConfirm(idResponse);
            }
            else{
                activity.startNextStep("single_auth");
            }

        } else if ("auth_simple".equals(this.authType)) {
            submitSimpleAuth();

        } else if ("recognize".equals(this.authType)||"idcardsingleocr".equals(this.authType)) {
            activity.finishWithResult(new GsonBuilder().disableHtmlEscaping().create().toJson(idResponse));
        }
    }

    /**
     * Sends the final simple-auth request with the token and order id gathered earlier; unlike the
     * upload methods it has no staleness check, so its result is always delivered.
     */
    public void submitSimpleAuth(){
        callback.setLoading(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                IDBean bean = new IDBean();
                bean.user_id = AuthBuilder.USER_ID;
                bean.url_notify = AuthBuilder.URL_NOTIFY;
                bean.token = activity.token;
                bean.oid_authorder = AuthBuilder.OID_AUTHORDER;
                bean.mobile_auth = AuthBuilder.MOBILE_AUTH;
                bean.bankcard_no = AuthBuilder.BANKCARD_NO;
                bean.info_ext = AuthBuilder.INFO_EXT;

                String extra = new Gson().toJson(bean);
                final BaseResponse response = ApiClient.INSTANCE.submitAuth(activity, extra);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.setLoading(false);
                        if (response.isSuccess()) {
                            // A successful submission ends the activity with the raw response
                            // JSON; a failure goes to onSimpleResult instead.
                            activity.finishWithResult(response.toJson());
                        } else {
                            callback.onSimpleResult(response);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Compresses the bitmap to JPEG at quality 80 in memory and uploads it with the order number
     * plus the common request parameters.
     */
    private BaseResponse uploadImage(Bitmap bitmap){
        BaseResponse response;
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);

            Map<String, String> params = new HashMap<>();
            params.put("no_order", AuthBuilder.OUT_ORDER_ID);
            RequestParams.INSTANCE.appendCommonParams(params, activity);
            response =ApiClient.INSTANCE.uploadFile(bos.toByteArray(), params);
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception, a null bitmap included, becomes a response carrying NETWORK_ERROR, so
            // callers test isSuccess rather than catch.
            response=new BaseResponse(ApiClient.NETWORK_ERROR);
        }
        return response;
    }

    public int getBackFailCount() {
        return backFailCount;
    }

    /**
     * -1 can never equal a currentTimeMillis start time, so every running worker drops its result;
     * loading is not switched off here.
     */
    public void invalidateRequest(){
        latestRequestId=-1;
    }

    /**
     * Every method is invoked through mainHandler, so implementations run on the UI thread.
     */
    public interface UploadCallback{
        void onFrontSuccess(BaseResponse res);
        void onFrontError(BaseResponse res);
        void onBackResult(BaseResponse res);
        void onSimpleResult(BaseResponse response);
        void setLoading(boolean mode);
    }

}
