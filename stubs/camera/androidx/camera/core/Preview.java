package androidx.camera.core;

/** Stand-in for CameraX (not served; a camera is a device): the preview use case. */
public final class Preview extends UseCase {
    /** Where the preview frames go; PreviewView hands one out. */
    public interface SurfaceProvider {
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
