/*
 * Shoots the front first, then the back, and hands the pair to the uploader. The uploader reports
 * back through the UploadCallback methods, which either move on or toast the server's message and
 * reopen the camera for the failed side. frontRecognized decides whether a new back goes up alone
 * or together with the front again. The uploader is created in onCreate and invalidated in
 * onDestroy.
 */
package com.lorritor.ui;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.Toast;

import com.lorritor.IdCardUploader;
import com.lorritor.module.BaseResponse;

/**
 * Takes the ID card's front and back with the camera and runs them through IdCardUploader for the
 * auth type in the intent.
 */
public class IdCardActivity extends SuperActivity implements IdCardUploader.UploadCallback {
    public static final String AUTH_TYPE="authType";
    /**
     * Used as request codes, so onActivityResult knows which side a picture belongs to.
     */
    private static final int FRONT=1;
    private static final int BACK=2;
    private Bitmap front;
    private Bitmap back;
    /**
     * Set once the front passes, so later back retakes skip sending the front again.
     */
    private boolean frontRecognized;
    private ProgressDialog loading;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        uploader=new IdCardUploader(this, this, getIntent().getStringExtra(AUTH_TYPE));
        loading=new ProgressDialog(this);
        loading.setMessage("请稍候…");
        loading.setCancelable(false);
        takePicture(FRONT);
    }

    private void takePicture(int side){
        startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), side);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or a missing result ends the whole flow.
        if (resultCode!=RESULT_OK||data==null){
            finish();
            return;
        }
        Bitmap picture=(Bitmap) data.getExtras().get("data");
        if (requestCode==FRONT) front=picture;
        else back=picture;

        // After the first front shot, back is still null, so the back is asked for; a front retake
        // finds the old back and sends both again.
        if (back==null) takePicture(BACK);
        else if (frontRecognized) uploader.uploadBackCard(back);
        else uploader.uploadCards(front, back);
    }

    @Override
    public void onFrontSuccess(BaseResponse res){
        if (!res.isSuccess()){
            retake(res, FRONT);
            return;
        }
        // Must be set before uploadBackCard, so that a failure reported to onFrontError retakes
        // the back.
        frontRecognized=true;
        uploader.uploadBackCard(back);
    }

    @Override
    public void onFrontError(BaseResponse res){
        // uploadBackCard reports a failed upload of the back here too.
        retake(res, frontRecognized?BACK:FRONT);
    }

    @Override
    public void onBackResult(BaseResponse res){
        if (res.isSuccess()) uploader.proceedByType();
        else retake(res, BACK);
    }

    @Override
    public void onSimpleResult(BaseResponse response){
        Toast.makeText(this, response.getRet_msg(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void setLoading(boolean mode){
        if (mode) loading.show();
        else loading.dismiss();
    }

    private void retake(BaseResponse res, int side){
        Toast.makeText(this, res.getRet_msg(), Toast.LENGTH_LONG).show();
        takePicture(side);
    }

    @Override
    protected void onDestroy(){
        // Results that arrive after the screen is gone are dropped.
        uploader.invalidateRequest();
        // Dismissed so the dialog does not outlive the window.
        loading.dismiss();
        super.onDestroy();
    }
}
