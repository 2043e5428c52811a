package com.belmetix.app.Util.Camera;

/*Receives the outcome of a CameraHelper request as a JavaScript literal.*/
public interface CameraResultListener {
    void onCameraError(String error);

    void onCameraSuccess(String filePath);
}
