/*
 * The start: plays the host's renderer, which owns the OES texture and calls this library's public
 * API, with Robolectric as the Android host and its camera manager standing in for the camera device.
 * Run with: mvn -q test -Dtest=RendererExample
 */
package xin.aisu.camera2;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT;
import static android.hardware.camera2.CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;
import static android.hardware.camera2.CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RendererExample {
    @Test
    public void run() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // No 640x480 is registered. By the rule CameraDeviceInfoTest checks, 320x240 is below VGA
        // and 800x600 is the smallest of the rest, so chooseSize yields 800x600. chooseFps yields
        // an upper bound of 30.
        Host.camera("0", LENS_FACING_BACK, INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 90,
                new int[]{15, 30, 30, 30, 7, 60}, new Size(1920, 1080), new Size(320, 240),
                new Size(1280, 720), new Size(800, 600));
        Host.camera("1", LENS_FACING_FRONT, INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED, 270,
                new int[]{15, 30}, new Size(1280, 720), new Size(640, 480));
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);

        // Called after the cameras are registered and permission is granted.
        CameraBridge.initialize(application);
        System.out.println("devices: " + CameraBridge.getDevices());

        CameraManager manager = (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
        CameraDeviceInfo info = new CameraDeviceInfo("0", manager.getCameraCharacteristics("0"));
        System.out.println(info.details());
        Size size = info.chooseSize();
        int fps = info.chooseFps().getUpper();
        System.out.println("chosen: " + size + " at " + fps + " fps");

        // The chosen upper bound, here 30, is passed as the bridge's fps limit.
        CameraBridge camera = new CameraBridge(1, "0", size.getWidth(), size.getHeight(), fps, false);
        // Waiting for either the OPENED line or a non-empty error stops the example as soon as
        // opening fails, instead of running into the ten-second timeout.
        Host.await(() -> Host.logged("OPENED id=0") || !camera.getError().isEmpty());
        System.out.println("camera 0 open, error: \"" + camera.getError() + "\"");

        // The pattern bridge uses id 2 beside the camera's 1 and asks for no fps limit.
        CameraBridge pattern = new CameraBridge(2, "diagnostic", 700, 70, 0, true);
        float[] matrix = new float[16];
        Host.await(() -> pattern.update(matrix));
        System.out.println("diagnostic: latched the test pattern's frame");

        camera.close();
        pattern.abandon();
        // Both bridges are awaited together, since one is closed and the other abandoned.
        Host.await(() -> camera.isClosed() && pattern.isClosed());
        // Release comes only after isClosed holds, because releasing an open bridge throws
        // IllegalStateException.
        camera.releaseOnRenderThread();
        System.out.println("camera closed: " + camera.isClosed() + ", diagnostic closed: "
                + pattern.isClosed());
    }
}
