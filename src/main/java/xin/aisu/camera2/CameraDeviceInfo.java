/*
 * Reads one camera's characteristics into fields: SurfaceTexture output sizes sorted by pixel
 * count, AE target FPS ranges, lens facing, hardware level and sensor orientation. Helpers pick a
 * preview size and FPS range and turn facing and level into readable names for JSON and logs.
 */
package xin.aisu.camera2;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import java.util.Arrays;

public final class CameraDeviceInfo {
    public final String id;
    /**
     * facing, hardwareLevel and sensorOrientation are null when the device omits the key.
     */
    public final Integer facing;
    public final Integer hardwareLevel;
    public final Integer sensorOrientation;
    public final Size[] sizes;
    /**
     * Null when the device reports no AE target FPS ranges.
     */
    public final Range<Integer>[] fpsRanges;

    public CameraDeviceInfo(String id, CameraCharacteristics characteristics) {
        this.id = id;
        facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        hardwareLevel = characteristics.get(
                CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
        StreamConfigurationMap map =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // A missing map or no SurfaceTexture sizes gives an empty array, never null.
        Size[] outputSizes = map == null ? null : map.getOutputSizes(SurfaceTexture.class);
        // The sort below reorders this clone, not the array returned by the map.
        sizes = outputSizes == null ? new Size[0] : outputSizes.clone();
        // Ascending by area, computed in long to avoid int overflow; 640x480 (307200) sorts before
        // 1280x720 (921600), and equal areas keep their order.
        Arrays.sort(sizes, (left, right) -> Long.compare(
                (long) left.getWidth() * left.getHeight(),
                (long) right.getWidth() * right.getHeight()));
        fpsRanges = characteristics.get(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
    }

    public Size chooseSize() {
        // Exact 640x480 first, otherwise the smallest size at least 640 by 480; with 320x240,
        // 800x600 and 1920x1080 that gives 800x600.
        for (Size size : sizes) if (size.getWidth() == 640 && size.getHeight() == 480) return size;
        for (Size size : sizes) if (size.getWidth() >= 640 && size.getHeight() >= 480) return size;
        // Falls back to the smallest size, or null when none exist.
        return sizes.length == 0 ? null : sizes[0];
    }

    public Range<Integer> chooseFps() {
        if (fpsRanges == null || fpsRanges.length == 0) return null;

        Range<Integer> best = null;
        // Highest upper bound not above 30, ties going to the higher lower bound; [15,30], [30,30]
        // and [7,24] give [30,30].
        for (Range<Integer> range : fpsRanges)
            if (range.getUpper() <= 30 && (best == null
                    || range.getUpper() > best.getUpper()
                    || range.getUpper().equals(best.getUpper())
                    && range.getLower() > best.getLower()))
                best = range;
        // When every range exceeds 30, the lowest upper bound wins; [15,60] and [60,120] give
        // [15,60].
        if (best == null) {
            best = fpsRanges[0];
            for (Range<Integer> range : fpsRanges)
                if (range.getUpper() < best.getUpper()) best = range;
        }
        return best;
    }

    public String facingName() {
        if (facing == null) return "UNKNOWN";
        switch (facing) {
            case CameraCharacteristics.LENS_FACING_FRONT: return "FRONT";
            case CameraCharacteristics.LENS_FACING_BACK: return "BACK";
            case CameraCharacteristics.LENS_FACING_EXTERNAL: return "EXTERNAL";
            // Unrecognised values keep their raw number in the name.
            default: return "UNKNOWN(" + facing + ")";
        }
    }

    public String levelName() {
        if (hardwareLevel == null) return "UNKNOWN";
        switch (hardwareLevel) {
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED: return "LIMITED";
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL: return "FULL";
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY: return "LEGACY";
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_3: return "LEVEL_3";
            case CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL: return "EXTERNAL";
            default: return "UNKNOWN(" + hardwareLevel + ")";
        }
    }

    /**
     * Used in openCamera's OPEN log line.
     */
    public String details() {
        return "Camera ID=" + id + " facing=" + facingName() + " hardware=" + levelName()
                + " sensorOrientation=" + sensorOrientation + " sizes=" + Arrays.toString(sizes)
                + " AE FPS ranges=" + Arrays.toString(fpsRanges);
    }

    @Override
    public String toString() {
        return "ID=" + id + " | " + facingName() + " | " + levelName();
    }
}
