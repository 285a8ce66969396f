/*
 * Test helpers that play the Android host on Robolectric: cameras registered on its camera manager,
 * which stands in for the camera device, and waiting for a bridge's worker while idling the main
 * looper, which Robolectric holds and which runs the bridge's lifecycle posts.
 */
package xin.aisu.camera2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

final class Host {
    private Host() {}

    /**
     * Characteristics with each key that is given (null leaves it out; fps holds lower and upper
     * bounds in pairs), registered on the camera manager when id is not null.
     */
    static CameraCharacteristics camera(String id, Integer facing, Integer level, Integer orientation,
                                        int[] fps, Size... sizes) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        if (facing != null) shadow.set(CameraCharacteristics.LENS_FACING, facing);
        if (level != null) shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, level);
        if (orientation != null) shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        if (fps != null) {
            @SuppressWarnings("unchecked")
            Range<Integer>[] ranges = new Range[fps.length / 2];
            for (int i = 0; i < ranges.length; i++) ranges[i] = new Range<>(fps[2 * i], fps[2 * i + 1]);
            shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, ranges);
        }
        if (sizes.length > 0) {
            StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
            for (Size size : sizes) map.addOutputSize(size);
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        }
        if (id != null) shadowOf((CameraManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
        return characteristics;
    }

    /** Whether the bridge has logged a line containing text. */
    static boolean logged(String text) {
        return ShadowLog.getLogsForTag("AisuCamera2").stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Waits up to ten seconds for done, idling the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            if (i == 1000) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
