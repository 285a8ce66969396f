/*
 * Checks how CameraDeviceInfo chooses a size and an fps range and how it names facing and level.
 * The characteristics come from Host.camera with a null id, so they are never registered on the
 * camera manager and hold only the keys each test passes.
 */
package xin.aisu.camera2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.util.Range;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraDeviceInfoTest {
    private static CameraDeviceInfo sizes(Size... sizes) {
        return new CameraDeviceInfo("0", Host.camera(null, null, null, null, null, sizes));
    }

    private static CameraDeviceInfo fps(int... fps) {
        return new CameraDeviceInfo("0", Host.camera(null, null, null, null, fps));
    }

    @Test
    public void chooseSizePrefersVgaThenTheSmallestAtLeastVgaThenTheSmallest() {
        assertEquals(new Size(640, 480), sizes(new Size(1920, 1080), new Size(640, 480),
                new Size(320, 240)).chooseSize());
        // No size is 640x480 here. Both 600x600 (width below 640) and 700x400 (height below 480)
        // fall short of VGA, so 800x600 is the smallest that covers VGA in both dimensions.
        assertEquals(new Size(800, 600), sizes(new Size(1920, 1080), new Size(600, 600),
                new Size(800, 600), new Size(700, 400)).chooseSize());
        // Nothing reaches VGA, so the smallest overall, 160x120, is expected.
        assertEquals(new Size(160, 120), sizes(new Size(320, 240), new Size(160, 120)).chooseSize());
        assertNull(sizes().chooseSize());
    }

    @Test
    public void chooseFpsPrefersTheHighestUpperBoundUpTo30() {
        // Three ranges end at 30; the expected pick among them is [30,30], the one with the
        // highest lower bound.
        assertEquals(new Range<>(30, 30), fps(15, 30, 7, 24, 30, 30, 20, 30).chooseFps());
        // No range ends at or below 30, and the expected result is [15,60], the one with the lower
        // upper bound.
        assertEquals(new Range<>(15, 60), fps(60, 120, 15, 60).chooseFps());
        assertNull(new CameraDeviceInfo("0", Host.camera(null, null, null, null, null)).chooseFps());
    }

    @Test
    public void namesMissingAndUnknownFacingAndLevel() {
        CameraDeviceInfo missing = new CameraDeviceInfo("0", Host.camera(null, null, null, null, null));
        assertEquals("UNKNOWN", missing.facingName());
        assertEquals("UNKNOWN", missing.levelName());
        // Facing 7 and level 9 are values the test treats as unrecognized, so they are expected to
        // appear as UNKNOWN with the raw number in brackets.
        CameraDeviceInfo unknown = new CameraDeviceInfo("0", Host.camera(null, 7, 9, null, null));
        assertEquals("UNKNOWN(7)", unknown.facingName());
        assertEquals("UNKNOWN(9)", unknown.levelName());
    }
}
