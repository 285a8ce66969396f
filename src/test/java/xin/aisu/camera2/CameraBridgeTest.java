/*
 * Exercises the camera bridge end to end on Robolectric. setUp initializes it with the application
 * and registers a back camera "0". Each test then creates bridges and checks the log lines, error
 * text and closed state that the bridge reports. Opening and closing are awaited through
 * Host.await rather than asserted at once, so every state change is polled while the main looper
 * idles.
 */
package xin.aisu.camera2;

import static android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK;
import static android.hardware.camera2.CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.util.Size;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CameraBridgeTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * Sixteen-float buffer that every update call in this class reuses; the tests look only at
     * update's boolean result.
     */
    private final float[] matrix = new float[16];

    @Before
    public void setUp() {
        CameraBridge.initialize(application);
        // The fps array is read in lower/upper pairs, giving AE ranges [15,30], [30,30] and
        // [7,60]; the sizes are registered out of order so that the device listing has to sort
        // them.
        Host.camera("0", LENS_FACING_BACK, INFO_SUPPORTED_HARDWARE_LEVEL_FULL, 90,
                new int[]{15, 30, 30, 30, 7, 60}, new Size(1920, 1080), new Size(640, 480),
                new Size(1280, 720));
    }

    /** Opens camera 0 at 640x480 with permission and waits until the device is open. */
    private CameraBridge open(int fpsLimit) throws InterruptedException {
        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // Clearing the log makes the await below match only this bridge's OPENED line, not one
        // left by an earlier bridge in the same test.
        ShadowLog.clear();
        CameraBridge bridge = new CameraBridge(1, "0", 640, 480, fpsLimit, false);
        Host.await(() -> Host.logged("OPENED id=0"));
        return bridge;
    }

    @Test
    public void listsDevicesWithSortedSizesAndUnknownsForABareCamera() throws Exception {
        // Camera "1" leaves every optional key out. The listing is expected to show UNKNOWN names,
        // orientation 0 and no sizes, while camera 0's sizes come out ascending: 640x480,
        // 1280x720, 1920x1080.
        Host.camera("1", null, null, null, null);
        assertEquals("{\"devices\":["
                + "{\"id\":\"0\",\"lensFacing\":\"BACK\",\"hardwareLevel\":\"FULL\",\"sensorOrientation\":90,"
                + "\"sizes\":[{\"width\":640,\"height\":480},{\"width\":1280,\"height\":720},"
                + "{\"width\":1920,\"height\":1080}]},"
                + "{\"id\":\"1\",\"lensFacing\":\"UNKNOWN\",\"hardwareLevel\":\"UNKNOWN\",\"sensorOrientation\":0,"
                + "\"sizes\":[]}]}", CameraBridge.getDevices());
    }

    @Test
    public void streamsACameraWithTheAeRangeThatFitsTheLimit() throws Exception {
        CameraBridge bridge = open(30);
        assertTrue(Host.logged("AE FPS=[30, 30]"));
        // Gives the open bridge time to record an error or close before the test checks that
        // neither happened.
        Thread.sleep(200);
        assertEquals("", bridge.getError());
        assertFalse(bridge.isClosed());
        // No frame is expected to be latched from this camera, so update reports false.
        assertFalse(bridge.update(matrix));
        bridge.close();
        Host.await(bridge::isClosed);

        // With a limit of 90 the test expects no AE range to be applied, which the bridge logs as
        // null.
        open(90);
        assertTrue(Host.logged("AE FPS=null"));
    }

    @Test
    public void openErrorsAreReportedAndClose() throws Exception {
        // Permission has not been granted yet in this test, so the bridge is expected to close by
        // itself with the error prefixed by OPEN.
        CameraBridge denied = new CameraBridge(1, "0", 640, 480, 30, false);
        Host.await(denied::isClosed);
        assertEquals("OPEN: java.lang.SecurityException: CAMERA permission denied", denied.getError());

        shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
        // 1280x960 is not among camera 0's registered sizes, so the open fails and the message
        // carries the requested size.
        CameraBridge unsupported = new CameraBridge(1, "0", 1280, 960, 30, false);
        Host.await(unsupported::isClosed);
        assertEquals("OPEN: java.lang.IllegalArgumentException: Unsupported SurfaceTexture size 1280x960",
                unsupported.getError());
    }

    @Test
    public void diagnosticPatternLatchesItsFrameOnceAndNoneAfterClose() throws Exception {
        // The diagnostic source is expected to yield exactly one frame: the await stops at the
        // first true update, and the next update must be false.
        CameraBridge pattern = new CameraBridge(1, "diagnostic", 700, 70, 0, true);
        Host.await(() -> pattern.update(matrix));
        assertFalse(pattern.update(matrix));

        // Cleared so that the frame line awaited next comes from the second pattern bridge, which
        // is then closed before any update call.
        ShadowLog.clear();
        CameraBridge closing = new CameraBridge(2, "diagnostic", 700, 70, 0, true);
        Host.await(() -> Host.logged("OES_DIAGNOSTIC_FRAME"));
        closing.close();
        Host.await(closing::isClosed);
        assertFalse(closing.update(matrix));
    }

    @Test
    public void releaseWaitsForCloseAndAbandonClosesByItself() throws Exception {
        CameraBridge bridge = open(30);
        // Releasing while the bridge is still open is rejected; the release only succeeds after
        // close and the wait for isClosed.
        assertThrows(IllegalStateException.class, bridge::releaseOnRenderThread);
        bridge.close();
        Host.await(bridge::isClosed);
        bridge.releaseOnRenderThread();

        CameraBridge abandoned = open(30);
        // abandon, unlike close, is expected to bring the bridge to closed with no further call
        // from the test.
        abandoned.abandon();
        Host.await(abandoned::isClosed);
    }

    @Test
    public void pausingOrDestroyingAnActivityClosesTheBridge() throws Exception {
        CameraBridge paused = open(30);
        // A separate activity's pause is expected to close the open bridge; Host.await idles the
        // main looper so the lifecycle work posted there runs.
        Robolectric.buildActivity(Activity.class).setup().pause();
        Host.await(paused::isClosed);

        CameraBridge destroyed = open(30);
        Robolectric.buildActivity(Activity.class).create().destroy();
        Host.await(destroyed::isClosed);
    }
}
