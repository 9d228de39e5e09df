/*
 * Draws a sky plot of the satellites passed in by the activity and turns it with the device's
 * orientation sensor. onActivityCreated finds the views, gets the SensorManager and registers the
 * fragment as the activity's radarFragment, and sensor events arrive between onResume and onPause.
 * The activity calls setLoadingState, which also pauses or allows rotation, and drawSatellites,
 * which paints markers onto a fresh copy of the radar image. Rotation happens only while
 * rotationPaused is false, that is after a state other than 0 or 1.
 */
package com.blogspot.bridano.gpsreset;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsSatellite;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class RadarFragment extends Fragment implements SensorEventListener {

    private ImageView radarImage;
    private SensorManager mSensorManager;
    /**
     * Start angle of the next animation, so that each turn continues from the last drawn rotation
     * instead of from 0.
     */
    private float lastAzimuth = 0f;
    /**
     * Starts true and becomes false only when setLoadingState gets a state other than 0 or 1.
     */
    private boolean rotationPaused = true;
    private RelativeLayout messageLayout, loadingLayout;
    private GPSResetActivity activity;
    private TextView errorText;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        messageLayout = getView().findViewById(R.id.message_layout);
        radarImage = getView().findViewById(R.id.gpsRadar);
        loadingLayout = getView().findViewById(R.id.loading_layout);
        errorText = getView().findViewById(R.id.memory_error_textview);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        activity = (GPSResetActivity) getActivity();
        activity.radarFragment = this;

        //Setup Retry Button
        Button retryButton = getView().findViewById(R.id.message_button_start);
        retryButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.requestGpsUpdates();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_radar, container, false);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (!rotationPaused) {
            // values[0] of the orientation sensor is the azimuth in degrees; it is rounded and
            // then negated by either branch, e.g. 30.4 becomes 30 and then -30, so the image turns
            // against the device heading.
            float azimuth = Math.round(event.values[0]);
            if (azimuth < 0) azimuth = -azimuth;
            else azimuth = -azimuth;

            // Pivots at half the image's own width and height, i.e. its centre.
            RotateAnimation ra = new RotateAnimation(lastAzimuth, azimuth,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
                    0.5f);

            // fillAfter keeps the final angle once the 210 ms animation ends; without it the image
            // would snap back to 0 between events.
            ra.setDuration(210);
            ra.setFillAfter(true);
            radarImage.startAnimation(ra);
            lastAzimuth = azimuth;
        }
    }

    @Override
    public void onPause() {
        mSensorManager.unregisterListener(this);
        super.onPause();
    }


    public void drawSatellites(Iterable<GpsSatellite> satellites) {
        // Hides an earlier memory error before this attempt.
        errorText.setVisibility(View.INVISIBLE);

        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inDither = true;
            // inScaled false keeps the resource's raw pixel size, so radarCenter and the 50 px
            // marker radius are in image pixels, not density-scaled ones.
            options.inScaled = false;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap photo = BitmapFactory.decodeResource(getResources(), R.drawable.radar2, options);
            Bitmap mutableBitmap;

            Paint redMarker = new Paint();
            redMarker.setAntiAlias(true);
            redMarker.setColor(Color.RED);

            Paint greenMarker = new Paint();
            greenMarker.setAntiAlias(true);
            greenMarker.setColor(0xff00aa00);

            // decodeResource gives an immutable bitmap; the copy made with mutable set to true is
            // what Canvas can draw on.
            mutableBitmap = Bitmap.createBitmap(photo).copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(mutableBitmap);
            // Half the width serves as the centre for both axes and as the plot radius, so the
            // image is treated as square.
            int radarCenter = photo.getWidth() / 2;


            for (GpsSatellite sat : satellites) {
                // Elevation 90 (overhead) maps to the centre and 0 (horizon) to radarCenter; e.g.
                // with radarCenter 500, elevation 30 gives 60 * 500 / 90 ≈ 333 px from the centre.
                double distance = Math.abs(sat.getElevation() - 90);
                distance = distance * radarCenter / 90;


                // Azimuth is a compass bearing: 0 (north) points up and 90 (east) to the right.
                // Because y grows downward, north lies above the centre.
                float x = (float) (radarCenter + (distance * Math.sin(
                        Math.toRadians(sat.getAzimuth()))));
                // Continuing the example, azimuth 90 gives x ≈ 500 + 333 = 833 and y = 500,
                // straight right of the centre.
                float y = (float) (radarCenter - (distance * Math.cos(
                        Math.toRadians(sat.getAzimuth()))));

                // Markers have a 50 px radius and are green for satellites used in the fix, red
                // otherwise.
                if (sat.usedInFix()) {
                    canvas.drawCircle(x, y, 50, greenMarker);
                } else {
                    canvas.drawCircle(x, y, 50, redMarker);
                }
            }
            radarImage.setAdjustViewBounds(true);
            radarImage.setImageBitmap(mutableBitmap);
        } catch (OutOfMemoryError memoryError) {
            // On OutOfMemoryError the error text is shown and the previously set image stays in
            // place.
            errorText.setVisibility(View.VISIBLE);
        }
    }

    public void setLoadingState(int state) {
        // States 0 and 1 stop rotation and clear the running animation while the image is hidden;
        // any other state lets sensor events rotate it.
        if (state == 1 || state == 0) {
            rotationPaused = true;
            radarImage.clearAnimation();
        } else {
            rotationPaused = false;
        }

        // Same panel scheme as the info tab, with the radar image as content: 0 message, 1
        // loading, and 2 or any other value shows the image.
        switch (state) {
            case 0:
                loadingLayout.setVisibility(View.INVISIBLE);
                messageLayout.setVisibility(View.VISIBLE);
                radarImage.setVisibility(View.INVISIBLE);
                break;
            case 1:
                loadingLayout.setVisibility(View.VISIBLE);
                messageLayout.setVisibility(View.INVISIBLE);
                radarImage.setVisibility(View.INVISIBLE);
                break;
            case 2:
                loadingLayout.setVisibility(View.INVISIBLE);
                messageLayout.setVisibility(View.INVISIBLE);
                radarImage.setVisibility(View.VISIBLE);
                break;
            default:
                loadingLayout.setVisibility(View.INVISIBLE);
                messageLayout.setVisibility(View.INVISIBLE);
                radarImage.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onResume() {
        // Registered here at UI rate and unregistered in onPause(), so sensor events arrive only
        // between those two calls.
        mSensorManager.registerListener(this,
                mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION),
                SensorManager.SENSOR_DELAY_UI);
        super.onResume();
    }
}
