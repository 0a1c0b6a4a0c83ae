/*
 * Declares accessors for a stored front and back camera id, plus setters and checks for which
 * facing is selected.
 */
package com.sap.cloud4custex.multipleAttachment;

public interface IMainActivity {
    void setBackCameraId(String cameraId);
    void setFrontCameraId(String cameraId);
    String getFrontCameraId();
    String getBackCameraId();
    boolean isCameraFrontFacing();
    boolean isCameraBackFacing();
    void setCameraFrontFacing();
    void setCameraBackFacing();
}
