package androidx.camera.core;

/** Stand-in for CameraX (not served; a camera is a device): what a camera can be bound to. */
public abstract class UseCase {
}
