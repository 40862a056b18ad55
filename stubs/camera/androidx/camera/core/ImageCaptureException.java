package androidx.camera.core;

/** Stand-in for CameraX (not served; a camera is a device): a capture that could not be saved. */
public class ImageCaptureException extends Exception {
    public static final int ERROR_FILE_IO = 1;

    private final int imageCaptureError;

    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
        this.imageCaptureError = imageCaptureError;
    }
}
