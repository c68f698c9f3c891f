/*
 * Stand-in for the camera device: registers cameras in Robolectric's CameraManager, each with its
 * lens facing, sensor orientation, JPEG sizes and preview sizes. ShadowStillCaptureSession and
 * ShadowJpegImageReader deliver the stills.
 */
package standin;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

public final class Cameras {
  /** The internal format under which StreamConfigurationMap lists ImageFormat.JPEG sizes. */
  private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;

  private Cameras() {}

  public static void add(
      String id, int facing, int sensorOrientation, Size[] jpegSizes, Size[] previewSizes) {
    StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
    for (Size size : jpegSizes) {
      sizes.addOutputSize(HAL_PIXEL_FORMAT_BLOB, size);
    }
    for (Size size : previewSizes) {
      sizes.addOutputSize(size);
    }
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, facing);
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
    CameraManager manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
    ShadowCameraManager shadowManager = Shadow.extract(manager);
    shadowManager.addCamera(id, characteristics);
  }
}
