package soda.com.sodasipo.stubs;

import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the phone's camera and screen, which Robolectric lacks: Hardware remembers the
 * camera opened last, so a test can feed it preview frames (ShadowCamera keeps none); Display
 * gives a SurfaceView its surface when it is attached, as the window system does (Robolectric's
 * holder has no Surface and calls no callback, so the scanner's preview would never start).
 */
public class CameraShadows {

    @Implements(Camera.class)
    public static class Hardware extends ShadowCamera {
        public static volatile Camera lastOpened;

        @Implementation
        protected static Camera open(int cameraId) {
            lastOpened = ShadowCamera.open(cameraId);
            return lastOpened;
        }

        @Implementation
        protected static Camera open() {
            return open(0);
        }
    }

    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView {
        @RealObject
        SurfaceView view;
        private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface();

            @Override
            public Surface getSurface() {
                return surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        @Implementation
        @Override
        protected void onAttachedToWindow() {
            for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                callback.surfaceCreated(holder);
                callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
            }
        }
    }
}
