/*
 * getInstance gives a new, already-completed provider on each call, whereas CameraX resolves to
 * one provider shared by the process.
 */
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for CameraX (not served; a camera is a device): keeps the use cases bound to the
 * selected lens.
 */
public final class ProcessCameraProvider {
    private final List<UseCase> bound = new ArrayList<>();
    private CameraSelector selector;

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(new ProcessCameraProvider());
        return future;
    }

    public void bindToLifecycle(LifecycleOwner owner, CameraSelector cameraSelector, UseCase... useCases) {
        selector = cameraSelector;
        bound.addAll(Arrays.asList(useCases));
    }

    public void unbindAll() {
        bound.clear();
        selector = null;
    }
}
