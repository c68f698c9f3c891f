/*
 * Stand-in for the camera device: a capture session that answers each still request. For every
 * target surface that belongs to an ImageReader, one JPEG of that reader's size is delivered to it
 * on the handler the request came with.
 */
package standin;

import android.hardware.camera2.CameraCaptureSession.CaptureCallback;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Build.VERSION_CODES;
import android.os.Handler;
import android.view.Surface;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowStillCaptureSession extends ShadowCameraCaptureSessionImpl {

  @Implementation(minSdk = VERSION_CODES.P)
  @Override
  protected int capture(CaptureRequest request, CaptureCallback callback, Handler handler) {
    Runnable shoot =
        () -> {
          for (Surface target : request.getTargets()) {
            ShadowJpegImageReader.deliver(target);
          }
        };
    if (handler != null) {
      handler.post(shoot);
    } else {
      shoot.run();
    }
    return 1;
  }
}
