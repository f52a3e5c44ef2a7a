/*
 * Shows the holder's name and ID number for confirmation and, on confirm, submits through the
 * shared uploader. finishWithResult hands the final JSON to AuthBuilder.LISTENER and then closes
 * the screen.
 */
package com.lorritor.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.lorritor.IdCardUploader;
import com.lorritor.api.AuthBuilder;
import com.lorritor.module.IDResponse;

/**
 * The SDK's screens: the token the server issued, the confirm step and the result.
 */
public abstract class SuperActivity extends AppCompatActivity {
    /**
     * Sent as the token parameter of each request by RequestParams.
     */
    public String token;
    public IdCardUploader uploader;

    public void showConfirm(final IDResponse response){
        new AlertDialog.Builder(this)
                .setTitle("请确认身份信息")
                .setMessage(response.id_name+"\n"+response.id_no)
                .setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startNextStep(response.mode==null?"auth":response.mode);
                    }
                }).show();
    }

    public void startNextStep(String mode){
        // Here every mode submits through submitSimpleAuth.
        uploader.submitSimpleAuth();
    }

    public void finishWithResult(String json){
        // LISTENER must already have been set by an AuthBuilder.
        AuthBuilder.LISTENER.onResult(json);
        finish();
    }
}
