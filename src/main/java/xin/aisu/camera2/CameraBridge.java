/*
 * Streams one Camera2 device into a SurfaceTexture bound to an OES texture that the renderer owns,
 * and lists the available devices as JSON. initialize must run first, because every other member
 * reads the static context, including the instance field application. Each instance starts a
 * worker HandlerThread that opens the camera (or draws a test pattern), flags arriving frames and
 * runs every close step, while the main thread only registers and unregisters the activity
 * callbacks. The renderer polls update to latch frames, then frees the texture with
 * releaseOnRenderThread once closed, or calls abandon so completeClose frees it.
 */
package xin.aisu.camera2;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CameraBridge {
    private static final String TAG = "AisuCamera2";
    /**
     * Set by initialize; constructing a bridge before that fails at the application field
     * initializer with a NullPointerException.
     */
    private static Context context;

    /** Hands the application Context to native code. */
    private static native void nativeBind(Context applicationContext);

    /** Stores the application Context, loads the native library and binds it. */
    public static void initialize(Context applicationContext) {
        // Only the application Context is kept, so the static field never holds an Activity.
        context = applicationContext.getApplicationContext();
        // The library must be loaded before nativeBind, since that native method is resolved from
        // it.
        System.loadLibrary("AisuCamera2");
        nativeBind(context);
    }

    /** Returns all Camera2 camera devices without opening cameras. */
    public static String getDevices() throws Exception {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        JSONArray devices = new JSONArray();
        // Each id becomes an object with lens facing, hardware level, sensor orientation and
        // SurfaceTexture sizes in ascending area order.
        for (String id : manager.getCameraIdList()) {
            CameraDeviceInfo info = new CameraDeviceInfo(id, manager.getCameraCharacteristics(id));
            JSONObject item = new JSONObject();
            item.put("id", id);
            item.put("lensFacing", info.facingName());
            item.put("hardwareLevel", info.levelName());
            // A missing orientation key is reported as 0.
            item.put("sensorOrientation", info.sensorOrientation == null ? 0 : info.sensorOrientation);

            JSONArray sizes = new JSONArray();
            for (Size size : info.sizes) {
                JSONObject sizeItem = new JSONObject();
                sizeItem.put("width", size.getWidth());
                sizeItem.put("height", size.getHeight());
                sizes.put(sizeItem);
            }
            item.put("sizes", sizes);
            devices.put(item);
        }
        return new JSONObject().put("devices", devices).toString();
    }

    private final String id;
    private final SurfaceTexture texture;
    private final Surface surface;
    /**
     * Taken at construction, so the logged openMs also counts time spent queued on the worker and
     * in the permission and size checks.
     */
    private final long requestedAt = SystemClock.elapsedRealtime();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Application application = (Application) context.getApplicationContext();
    private final HandlerThread thread = new HandlerThread("Aisu-Camera2");
    private final Handler worker;
    /**
     * Set on the worker by the frame listener and cleared by update; getAndSet means a frame is
     * consumed once even when several arrived between polls.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    /**
     * Guards releaseTexture, which releaseOnRenderThread, abandon and completeClose can all reach.
     */
    private final AtomicBoolean textureReleased = new AtomicBoolean();
    /**
     * True from the openCamera call until the first device callback; while it is set, closeWorker
     * waits for that callback instead of finishing the close.
     */
    private boolean opening;
    /**
     * cancelled means a close was requested, closed means completeClose has run, abandoned means
     * the texture is freed on close, and lifecycleRegistered tracks main-thread registration.
     */
    private volatile boolean closed, cancelled, abandoned, lifecycleRegistered;

    // Close is only the final lifecycle gate; release occurs later on OpenGL.
    private final Application.ActivityLifecycleCallbacks lifecycle =
            new Application.ActivityLifecycleCallbacks() {
                // Pausing any activity of the application closes this bridge, not just the one
                // showing the camera.
                public void onActivityPaused(Activity activity) {
                    Log.i(TAG, "ACTIVITY_PAUSED: close " + id);
                    close();
                }

                public void onActivityDestroyed(Activity activity) {
                    Log.i(TAG, "ACTIVITY_DESTROYED: close " + id);
                    close();
                }

                // Camera lifecycle needs only pause and destroy.
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

                public void onActivityStarted(Activity activity) {}

                public void onActivityResumed(Activity activity) {}

                public void onActivityStopped(Activity activity) {}

                public void onActivitySaveInstanceState(Activity activity,
                                                        Bundle outState) {}
            };
    /**
     * An empty string means no failure has been recorded.
     */
    private volatile String error = "";
    private CameraDevice device;
    private CameraCaptureSession session;

    /** Creates and immediately binds a SurfaceTexture to an externally owned OES texture. */
    public CameraBridge(int oesTexture, String id, int outputWidth, int outputHeight, int fpsLimit,
                        boolean diagnostic) {
        this.id = id;
        this.texture = new SurfaceTexture(oesTexture);
        // If sizing the buffer or creating the Surface throws, the texture is released before
        // rethrowing; the thread has not started yet, so nothing else needs undoing.
        try {
            this.texture.setDefaultBufferSize(outputWidth, outputHeight);
            surface = new Surface(this.texture);
        } catch (RuntimeException e) {
            this.texture.release();
            throw e;
        }
        thread.start();
        worker = new Handler(thread.getLooper());
        this.texture.setOnFrameAvailableListener(frame -> pending.set(true), worker);
        // Registration is posted before any later unregister post, so the main looper handles them
        // in that order; it is skipped if closing already finished.
        main.post(() -> {
            if (!closed) {
                application.registerActivityLifecycleCallbacks(lifecycle);
                lifecycleRegistered = true;
            }
        });
        // Opening runs on the worker, so the constructor returns at once and failures surface only
        // through getError.
        worker.post(() -> {
            if (diagnostic) drawDiagnostic(outputWidth, outputHeight);
            else openCamera(outputWidth, outputHeight, fpsLimit);
        });
    }

    private void drawDiagnostic(int outputWidth, int outputHeight) {
        // A close requested before this ran completes directly, since nothing has been opened.
        if (cancelled) { completeClose(); return; }
        try {
            Canvas canvas = surface.lockCanvas(null);
            try {
                Paint paint = new Paint();
                int[] colors = {Color.WHITE, Color.YELLOW, Color.CYAN, Color.GREEN,
                        Color.MAGENTA, Color.RED, Color.BLUE};
                for (int i = 0; i < colors.length; i++) {
                    paint.setColor(colors[i]);
                    // Seven equal vertical bars; at width 700, bar i spans i*100 to (i+1)*100, and
                    // float division leaves no gaps when the width is not a multiple of seven.
                    canvas.drawRect(i * outputWidth / 7f, 0, (i + 1) * outputWidth / 7f,
                            outputHeight, paint);
                }
            } finally { surface.unlockCanvasAndPost(canvas); }
            // The posted frame fires the frame listener, so update latches it like a camera frame;
            // the worker stays alive until close.
            Log.i(TAG, "OES_DIAGNOSTIC_FRAME queued (not a camera)");
        } catch (RuntimeException e) { fail("DIAGNOSTIC: " + e); }
    }

    private void openCamera(int outputWidth, int outputHeight, int fpsLimit) {
        if (cancelled) { completeClose(); return; }
        try {
            // The SecurityException falls through to the catch below and ends as an "OPEN:" error.
            if (context.checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("CAMERA permission denied");
            }
            CameraManager manager =
                    (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            CameraDeviceInfo info = new CameraDeviceInfo(
                    id, manager.getCameraCharacteristics(id));
            boolean supported = false;
            // The size must match a SurfaceTexture output exactly; asking for 1280x720 when only
            // 1280x960 is listed fails with IllegalArgumentException.
            for (Size size : info.sizes) {
                if (size.getWidth() == outputWidth && size.getHeight() == outputHeight) {
                    supported = true;
                }
            }
            if (!supported) {
                throw new IllegalArgumentException(
                        "Unsupported SurfaceTexture size " + outputWidth + "x" + outputHeight);
            }
            Range<Integer> selected = null;
            // With fpsLimit 30 and ranges [15,30], [30,30] and [7,60], all contain 30 and [30,30]
            // wins on its lower bound; if none contain it, target stays null and no AE range is
            // set.
            if (info.fpsRanges != null) for (Range<Integer> range : info.fpsRanges) {
                // Among ranges containing the wanted rate, prefer the highest lower bound.
                if (range.contains(fpsLimit) &&
                        (selected == null || range.getLower() > selected.getLower()))
                    selected = range;
            }
            final Range<Integer> target = selected;
            Log.i(TAG, "OPEN " + info.details() + " output=" + outputWidth + "x"
                    + outputHeight + " AE FPS=" + target);
            // Set before the call so that a close arriving meanwhile waits for a device callback
            // rather than releasing the Surface while the open is in flight.
            opening = true;
            manager.openCamera(id, new CameraDevice.StateCallback() {
                public void onOpened(CameraDevice camera) {
                    // The device is stored before the cancel check so that closeWorker, or the
                    // close here, ends in onClosed and completeClose.
                    opening = false; device = camera;
                    Log.i(TAG, "OPENED id=" + id +
                            " openMs=" + (SystemClock.elapsedRealtime() - requestedAt));
                    if (cancelled) { camera.close(); return; }
                    try {
                        camera.createCaptureSession(Collections.singletonList(surface),
                                new CameraCaptureSession.StateCallback() {
                            public void onConfigured(CameraCaptureSession captureSession) {
                                // A close that ran before configuration has already closed the
                                // device, so the new session is closed and never stored.
                                if (cancelled) { captureSession.close(); return; }
                                session = captureSession;
                                try {
                                    CaptureRequest.Builder request =
                                            camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                    request.addTarget(surface);
                                    if (target != null)
                                        request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, target);
                                    // The repeating preview request keeps frames flowing into the
                                    // Surface; no capture callback is used.
                                    captureSession.setRepeatingRequest(request.build(), null, worker);
                                } catch (CameraAccessException | RuntimeException e) {
                                    fail("REPEATING: " + e);
                                }
                            }

                            public void onConfigureFailed(CameraCaptureSession captureSession) {
                                // The !cancelled check keeps a configure failure caused by a
                                // requested close from being recorded as an error.
                                captureSession.close();
                                if (!cancelled) fail("CONFIGURE_FAILED");
                            }
                        }, worker);
                    } catch (CameraAccessException | RuntimeException e) {
                        fail("SESSION: " + e);
                    }
                }

                public void onDisconnected(CameraDevice camera) {
                    // The device is recorded so that fail's closeWorker can close it and reach
                    // onClosed.
                    opening = false; device = camera;
                    if (cancelled) camera.close(); else fail("DISCONNECTED id=" + id);
                }

                public void onError(CameraDevice camera, int failureReason) {
                    opening = false; device = camera;
                    if (cancelled) camera.close();
                    else fail("CAMERA_ERROR code=" + failureReason + " id=" + id);
                }

                // Once a device exists, this is the only way completeClose runs, so the Surface
                // outlives the camera's use of it.
                public void onClosed(CameraDevice camera) { completeClose(); }
            }, worker);
            // After 10 seconds without a device callback, an error is recorded; closeWorker then
            // sees opening and no device, so completion still waits for a later callback.
            worker.postDelayed(() -> { if (opening && !closed) fail("OPEN_TIMEOUT; waiting for HAL close callback"); }, 10000);
        } catch (CameraAccessException | RuntimeException e) {
            // Reset so that fail's closeWorker, seeing no device, completes the close at once.
            opening = false; fail("OPEN: " + e);
        }
    }

    private void fail(String message) {
        // The error stays readable after the close it triggers has finished.
        error = message; Log.e(TAG, message); closeWorker();
    }

    /** Returns the last failure description, or an empty string. */
    public String getError() { return error; }

    /** Reports closure once the camera, the worker thread and the lifecycle callbacks are all gone. */
    public boolean isClosed() { return closed && !thread.isAlive() && !lifecycleRegistered; }

    /** Latches a pending frame into the texture and returns whether one was taken. */
    public boolean update(float[] matrix) {
        // Must run where the OES texture's GL context is current, since updateTexImage latches
        // into it; once a close is requested it returns false without touching the texture.
        if (closed || cancelled || !pending.getAndSet(false)) return false;
        texture.updateTexImage(); texture.getTransformMatrix(matrix); return true;
    }

    /** Request close from any Java thread without releasing the OES texture there. */
    public void close() {
        cancelled = true;
        // Once closed, nothing is posted, because the worker looper has been told to quit.
        if (!closed) worker.post(this::closeWorker);
    }

    private void closeWorker() {
        // Set here too because fail calls this directly; later callbacks then close instead of
        // proceeding.
        cancelled = true;
        if (session != null) {
            // A failure to stop is only logged so the session and device still get closed.
            try { session.stopRepeating(); }
            catch (CameraAccessException | RuntimeException e) { Log.w(TAG, "stop", e); }
            session.close();
            session = null;
        }
        if (device != null) {
            // Keep the Surface alive until HAL onClosed.
            device.close();
        } else if (!opening) completeClose();
    }

    private void completeClose() {
        // Returns early if completeClose has already run.
        if (closed) return;
        if (session != null) { session.close(); session = null; }
        device = null; opening = false;
        // The Surface is released before closed is set, so a renderer seeing closed knows the
        // camera no longer writes to it.
        surface.release();
        closed = true;
        if (abandoned) releaseTexture();
        // Unregistering is posted after the registration post, so registration can never run after
        // it and stay behind.
        main.post(() -> {
            if (lifecycleRegistered) {
                application.unregisterActivityLifecycleCallbacks(lifecycle);
                lifecycleRegistered = false;
            }
        });
        Log.i(TAG, "CLOSED id=" + id);
        // Already-queued messages still run; the thread then ends, which isClosed observes.
        thread.quitSafely();
    }

    /** Must be called by the renderer on the context that created the OES texture. */
    public void releaseOnRenderThread() {
        // Refuses while the camera may still write into the Surface.
        if (!closed) throw new IllegalStateException("Camera still owns Surface");
        releaseTexture();
    }

    /** Does not release a GL object unless Camera2 has already finished closing. */
    public void abandon() {
        abandoned = true; close();
        // If closing has not finished, completeClose releases the texture later because abandoned
        // is set; if both paths race, textureReleased lets only one release.
        if (closed) releaseTexture();
    }

    // Releases the SurfaceTexture at most once.
    private void releaseTexture() {
        if (textureReleased.compareAndSet(false, true)) {
            texture.setOnFrameAvailableListener(null);
            texture.release();
        }
    }

}
