/*
 * Starts either a gallery pick or a camera capture and reports the outcome through
 * CameraResultListener as JSONObject.quote'd strings. The activity must forward onActivityResult,
 * onRequestPermissionsResult and its saved state to this class. A capture first asks for the
 * camera permission if it is missing, then writes to a file whose path is kept in pendingPath.
 * onSaveInstanceState and onRestoreStateForActivityResult carry that path across a recreated
 * activity.
 */
package com.belmetix.app.Util.Camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

/*Takes a picture with the device's camera app, or picks one from the library, for the web app.*/
public class CameraHelper {
    private static final int REQUEST_CAPTURE = 4301;
    private static final int REQUEST_PICK = 4302;
    private static final int REQUEST_PERMISSION = 4303;
    private static final String STATE_PENDING_PATH = "CameraHelper.pendingPath";
    private Activity activity;
    private CameraResultListener listener;
    private String pendingPath;

    public CameraHelper(Activity activity, CameraResultListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void execute(JSONArray options) {
        // Any first option other than "library", including a missing first option, takes the
        // camera path.
        if ("library".equals(options.optString(0))) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            activity.startActivityForResult(intent, REQUEST_PICK);
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION);
        } else {
            capture();
        }
    }

    private void capture() {
        File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG_" + System.currentTimeMillis() + ".jpg");
        pendingPath = file.getAbsolutePath();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // With EXTRA_OUTPUT the camera app writes the picture to this file, so the result reports
        // pendingPath and not anything in the returned intent.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, REQUEST_CAPTURE);
    }

    /**
     * Returns false for request codes this class does not own, so the activity can route the
     * result elsewhere.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE && requestCode != REQUEST_PICK) {
            return false;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.onCameraError(JSONObject.quote("Camera cancelled"));
        } else if (requestCode == REQUEST_CAPTURE) {
            listener.onCameraSuccess(JSONObject.quote(pendingPath));
        } else {
            listener.onCameraSuccess(JSONObject.quote(String.valueOf(data.getData())));
        }
        // Cleared after each handled result, success or cancel, so an old path is not reported for
        // a later capture.
        pendingPath = null;
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_PERMISSION) {
            return;
        }
        // An empty grantResults array, as when the permission request is interrupted, counts as a
        // denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            capture();
        } else {
            listener.onCameraError(JSONObject.quote("Camera permission denied"));
        }
    }

    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putString(STATE_PENDING_PATH, pendingPath);
        return state;
    }

    public void onRestoreStateForActivityResult(Bundle savedInstanceState) {
        pendingPath = savedInstanceState.getString(STATE_PENDING_PATH);
    }
}
