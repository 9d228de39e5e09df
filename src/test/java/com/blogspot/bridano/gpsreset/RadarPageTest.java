/*
 * Robolectric tests for the radar page, run with native graphics so the pixels of the drawn bitmap
 * can be read. One test checks satellite dots by colour and position on the radar image, and that
 * each redraw starts from an unmarked image. The other checks that orientation sensor events turn
 * the radar only while a fix is shown, and that the fragment's sensor listener follows pause and
 * resume.
 */
package com.blogspot.bridano.gpsreset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarPageTest {
    /**
     * Expected pixel at a used satellite's dot; the red of unused satellites is Color.RED.
     */
    private static final int GREEN = 0xff00aa00;
    /**
     * Expected pixel where the disc has no dot.
     */
    private static final int DISC = 0xff1a237e;

    private static Bitmap radar(GPSResetActivity activity) {
        ImageView image = activity.radarFragment.getView().findViewById(R.id.gpsRadar);
        // The cast assumes the radar's drawable is a BitmapDrawable.
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    @Test
    public void marksUsedSatellitesGreenOthersRedByCompassBearingAndRedrawsFromCleanImage() throws Exception {
        GPSResetActivity activity = App.startUpdating();
        App.receiver(activity).setGnssStatus(App.satellites(new float[]{90, 0, 1}, new float[]{45, 90, 0}));
        App.deliver(activity, App.fix(1, 2), 10);

        Bitmap radar = radar(activity);
        assertEquals(800, radar.getWidth());
        // Elevation 90 plots at the centre (400, 400). Elevation 45 at azimuth 90 plots 200 px to
        // the right, at (600, 400). The point below the centre stays plain disc.
        assertEquals(GREEN, radar.getPixel(400, 400));
        assertEquals(Color.RED, radar.getPixel(600, 400));
        assertEquals(DISC, radar.getPixel(400, 600));

        // The second status holds only one satellite, at elevation 45 and azimuth 0, expected 200
        // px above the centre.
        App.receiver(activity).setGnssStatus(App.satellites(new float[]{45, 0, 1}));
        App.deliver(activity, App.fix(1, 2), 20);
        radar = radar(activity);
        assertEquals(GREEN, radar.getPixel(400, 200));
        // The earlier dots at the centre and to the right are gone, so the new image was not drawn
        // over the old one.
        assertEquals(DISC, radar.getPixel(400, 400));
        assertEquals(DISC, radar.getPixel(600, 400));
    }

    @Test
    public void compassTurnsRadarOnlyWhileAFixShowsAndListensWhileResumed() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // The sensor is added before the activity starts, so the radar fragment finds it when it
        // registers.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        ActivityController<GPSResetActivity> controller = App.startGranted();
        GPSResetActivity activity = controller.get();
        ImageView image = activity.radarFragment.getView().findViewById(R.id.gpsRadar);
        Runnable turnTo90 = () -> shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(orientation, new float[]{90, 0, 0}).build());

        // The fragment is listening as soon as the activity is resumed, before any fix.
        assertTrue(shadowOf(sensors).hasListener(activity.radarFragment, orientation));
        turnTo90.run();
        assertNull(image.getAnimation());
        App.click(activity.infoFragment.getView(), R.id.message_button_start);
        turnTo90.run();
        // Sensor events cause no rotation before a fix, even after updates start.
        assertNull(image.getAnimation());

        App.deliver(activity, App.fix(1, 2), 10);
        turnTo90.run();
        RotateAnimation rotation = (RotateAnimation) image.getAnimation();
        // A heading of 90 turns the image to -90 degrees, opposite to the heading. The end angle
        // is read by reflection because the animation has no getter for it. fillAfter keeps the
        // image turned after the animation ends.
        assertEquals(-90f, (float) ReflectionHelpers.getField(rotation, "mToDegrees"), 0f);
        assertTrue(rotation.getFillAfter());

        controller.pause();
        // Pausing must unregister the fragment from every sensor, and resuming registers it for
        // orientation again.
        assertFalse(shadowOf(sensors).hasListener(activity.radarFragment));
        controller.resume();
        assertTrue(shadowOf(sensors).hasListener(activity.radarFragment, orientation));
    }
}
