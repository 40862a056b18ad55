/*
 * Writes a placeholder JPEG into a new MediaStore row and reports through the callback on the
 * given executor.
 */
package androidx.camera.core;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import java.io.OutputStream;
import java.util.concurrent.Executor;

/**
 * Stand-in for CameraX (not served; a camera is a device): a capture writes a small placeholder
 * JPEG into the MediaStore row that its options describe.
 */
public final class ImageCapture extends UseCase {

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }

    public static final class OutputFileResults {
        private final Uri savedUri;

        public OutputFileResults(Uri savedUri) {
            this.savedUri = savedUri;
        }

        public Uri getSavedUri() { return savedUri; }
    }

    public static final class OutputFileOptions {
        final ContentResolver contentResolver;
        final Uri saveCollection;
        final ContentValues contentValues;

        OutputFileOptions(ContentResolver contentResolver, Uri saveCollection, ContentValues contentValues) {
            this.contentResolver = contentResolver;
            this.saveCollection = saveCollection;
            this.contentValues = contentValues;
        }

        public static final class Builder {
            private final ContentResolver contentResolver;
            private final Uri saveCollection;
            private final ContentValues contentValues;

            public Builder(ContentResolver contentResolver, Uri saveCollection, ContentValues contentValues) {
                this.contentResolver = contentResolver;
                this.saveCollection = saveCollection;
                this.contentValues = contentValues;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(contentResolver, saveCollection, contentValues);
            }
        }
    }

    public static final class Builder {
        public ImageCapture build() { return new ImageCapture(); }
    }

    /**
     * Unlike CameraX, which fails the capture with an error when the use case is not bound to a
     * camera, this stub ignores binding and always saves a fixed 64x48 dark grey frame.
     */
    public void takePicture(OutputFileOptions options, Executor executor, OnImageSavedCallback callback) {
        try {
            Uri uri = options.contentResolver.insert(options.saveCollection, options.contentValues);
            if (uri == null) throw new IllegalStateException("MediaStore refused the row");
            Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.DKGRAY);
            try (OutputStream out = options.contentResolver.openOutputStream(uri)) {
                if (out == null) throw new IllegalStateException("no stream for " + uri);
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            executor.execute(() -> callback.onImageSaved(new OutputFileResults(uri)));
        } catch (Exception e) {
            ImageCaptureException error = new ImageCaptureException(
                    ImageCaptureException.ERROR_FILE_IO, "Failed to write the image: " + e.getMessage(), e);
            executor.execute(() -> callback.onError(error));
        }
    }
}
