/*
 * Shows a 3D pet effect on a TextureView and lets buttons change its animation. Once the app
 * reports its resources ready, the engine is built and started. The effect is attached when the
 * TextureView's surface becomes available, and only then is engineReady set. Device angles from
 * the sensor tracker are fed to the engine while it exists. onDestroy stops the sensor first and
 * then tears the engine down.
 */
package com.pribelor.elrerix.avatar.ui.pet;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import com.pribelor.elrerix.avatar.R;
import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.util.SensorTracker;
import com.elrerix.mengine.fm2.FM2;
import com.elrerix.mengine.fm2.FM2Options;
import com.elrerix.mengine.yingke.OnEffectListener;

import java.util.List;

public class PetActivity extends Activity implements View.OnClickListener {
    /**
     * Built on the main thread in createEngine, and stays null if the screen closes before
     * resources are ready; onResume and onDestroy check for that.
     */
    private FM2 engine = null;
    private SensorTracker sensorHelper = null;
    /**
     * Set once the effect is requested on the surface and cleared in onDestroy.
     * onClick ignores buttons while it is false.
     */
    private boolean engineReady = false;
    /**
     * Index of the name the next action1 press sends. With eight names, after index 7 ("RunZ1") it
     * resets to 1, so the following press sends "AngryZ_1".
     */
    private int actionIndex = 1;
    /**
     * Used both as the window id and as the effect name in every engine call.
     */
    private static String petEffectName = "pet";
    private static int effectMode = 230;

    private TextView actionLabel;

    /**
     * Names are sent to the engine unchanged; index 0 is never reached by action1, and action4
     * sends "idle" directly.
     */
    private String[] actionNames = new String[]{
            "idle",
            "AngryZ_1",
            "ClappingZ_1",
            "CryingZ1",
            "happyZ_1",
            "provocationZ_1",
            "RelaxZ_1",
            "RunZ1" ,
    };

    @Override
    protected void onDestroy() {
        // The sensor stops first so onAngle cannot call into an engine that is being destroyed;
        // the engine then drops its listener, stops and is destroyed in that order.
        stopSensorListening();
        super.onDestroy();
        if (engine != null) {
            engine.unEffectListener();
            engine.stopEngine();
            engine.destroyEngine();
            engine = null;
        }
        effectListener = null;
        engineReady = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the engine is normally still null because creation is posted, so
        // createEngine starts the sensor; later resumes start it again.
        if (engine != null) {
            startSensorListening();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // Presses made before the effect is requested on the surface are dropped.
        if (engineReady) {
            switch (v.getId()) {
                case R.id.action1:
                    // cycle through the actions, skipping "idle" at index 0
                    actionLabel.setText(actionNames[actionIndex]);
                    engine.updatePetModelAction(petEffectName, actionNames[actionIndex]);
                    actionIndex++;
                    if (actionIndex >= actionNames.length) {
                        actionIndex = 1;
                    }
                    break;
                case R.id.action2:
                    // action2 and action3 are hidden in onCreate, so these branches run only if
                    // their visibility is changed.
                    engine.updatePetModelAction(petEffectName, "transform");
                    break;
                case R.id.action3:
                    engine.updatePetModelAction(petEffectName, "run");
                    break;
                case R.id.action4:
                    engine.updatePetModelAction(petEffectName, "idle");
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet);

        findViewById(R.id.action1).setOnClickListener(this);
        findViewById(R.id.action2).setOnClickListener(this);
        findViewById(R.id.action3).setOnClickListener(this);
        findViewById(R.id.action4).setOnClickListener(this);

        findViewById(R.id.action2).setVisibility(View.GONE);
        findViewById(R.id.action3).setVisibility(View.GONE);

        actionLabel = (TextView) findViewById(R.id.textView1);
        // The label starts on the idle text until action1 is first pressed.
        actionLabel.setText("待机");

        // On a cold start the app is still copying its effects: the engine is made once the
        // search paths are there, unless the screen has closed by then.
        final View textureView = findViewById(R.id.textureView1);
        // Polls every 50 ms by reposting this same runnable on the view's queue; the isDestroyed
        // check ends the loop once the activity is gone.
        textureView.post(new Runnable() {
            @Override
            public void run() {
                if (isDestroyed()) {
                    return;
                }
                if (App.getInstance().isResourcesReady()) {
                    createEngine();
                } else {
                    textureView.postDelayed(this, 50);
                }
            }
        });
    }

    private void createEngine() {
        List<String> searchPaths = App.getInstance().getSearchPaths();
        // Input is fixed at 1280x720 with a 90 degree angle and no shared EGL context, since there
        // is no camera feed here.
        FM2Options options = new FM2Options.Builder()
                .setInputImageFormat(0)
                .setInputImageWidth(1280)
                .setInputImageHeight(720)
                .setInputImageAngle(90)
                .addSearchPath(searchPaths.toArray(new String[searchPaths.size()]))
                .build();

        engine = new FM2(options);
        engine.startEngine();
        TextureView textureView = (TextureView) findViewById(R.id.textureView1);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // The effect is drawn into the TextureView's own SurfaceTexture at its size. The
                // listener is set before updateEffect so load callbacks have somewhere to go, and
                // clicks are enabled only after the effect is requested.
                engine.createGLWin(petEffectName, width, height, surface, false, false);
                engine.setOnEffectListener(effectListener);
                engine.updateEffect(petEffectName, "dahuangfeng_pet.bundle", effectMode);
                engineReady = true;
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Returning false tells the TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            }
        });
        // The surface may have come before the engine.
        if (textureView.isAvailable()) {
            // Calls the listener directly with the current texture and view size, taking the same
            // path as the framework callback.
            textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(
                    textureView.getSurfaceTexture(), textureView.getWidth(), textureView.getHeight());
        }
        // The sensor starts only after the engine exists, because onAngle calls engine directly.
        startSensorListening();
    }

    public void startSensorListening() {
        // Kept so stopSensorListening knows listening is active. It starts with the engine and on
        // every resume after it, and stops only in onDestroy.
        sensorHelper = SensorTracker.getInstance();
        sensorHelper.setAngleListener(new SensorTracker.AngleListener() {
            @Override
            public void onAngle(float x, float y, float z) {
                // Each angle reading is forwarded straight to the engine; gravity readings are
                // ignored.
                engine.updateSensorAngle(x, y, z);
            }

            @Override
            public void onGravity(float x, float y, float z) {

            }
        });

        // Same singleton as sensorHelper, which now holds the new listener.
        SensorTracker.getInstance().start(this);
    }

    public void stopSensorListening() {
        // The null check makes a second call do nothing, since the field is cleared after
        // stopping.
        if (sensorHelper != null) {
            sensorHelper.stop();
            sensorHelper = null;
        }
    }

    /**
     * Registered on the engine when the surface appears, but every callback is empty; it is
     * cleared in onDestroy after unEffectListener.
     */
    private OnEffectListener effectListener = new OnEffectListener() {
        @Override
        public void onEffectLoadComplete(String windowID) {

        }

        @Override
        public void onEffectLoadError(String windowID) {

        }

        @Override
        public void onMessage(String windowID, String message) {

        }

        @Override
        public void onAudio(String windowID, String audio) {

        }

        @Override
        public void onPersonActionMouthOpen(String windowID, int index, boolean open) {

        }

        @Override
        public void onPersonActionEyeBlink(String windowID, int index, boolean blink) {

        }

        @Override
        public void onFaceDetectSize(String windowID, int size) {

        }

        @Override
        public void onEffectBoutPlayComplete(String windowID) {

        }

        @Override
        public void onEffectPlayComplete(String windowID) {

        }

        @Override
        public void onTouchTriggered(String windowID, int touchId, String triggerId) {

        }
    };
}
