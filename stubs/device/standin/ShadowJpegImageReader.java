/*
 * Stand-in for the camera device: the sensor side of an ImageReader. deliver() encodes one
 * landscape JPEG of the reader's width x height with no EXIF (a gradient with fine stripes, so its
 * byte size follows its pixel count) and posts onImageAvailable to the reader's handler; the image
 * then acquired holds those bytes in its first plane.
 */
package standin;

import android.graphics.Canvas;
import android.media.ImageReader;
import android.view.Surface;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.Queue;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.imageio.ImageIO;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ImageReader.class)
public class ShadowJpegImageReader extends ShadowImageReader {
  private static final Map<Surface, ShadowJpegImageReader> READERS =
      Collections.synchronizedMap(new WeakHashMap<>());

  @RealObject private ImageReader reader;
  private final Queue<byte[]> frames = new ConcurrentLinkedQueue<>();

  @Implementation
  @Override
  protected Surface nativeGetSurface() {
    Surface surface = super.nativeGetSurface();
    READERS.put(surface, this);
    return surface;
  }

  /** Sends one frame to the reader that owns the surface; other surfaces get nothing. */
  static void deliver(Surface target) {
    ShadowJpegImageReader shadow = READERS.get(target);
    if (shadow == null) {
      return;
    }
    shadow.frames.add(jpeg(shadow.reader.getWidth(), shadow.reader.getHeight()));
    Canvas canvas = target.lockCanvas(null);
    target.unlockCanvasAndPost(canvas);
  }

  private static byte[] jpeg(int width, int height) {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        int stripe = (x + y) % 5 * 60;
        image.setRGB(x, y, (x * 255 / width) << 16 | (y * 255 / height) << 8 | stripe);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "jpg", out);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return out.toByteArray();
  }

  /** An acquired image: its one plane holds the next frame delivered to its reader. */
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class ShadowJpegSurfaceImage extends ShadowSurfaceImage {
    @RealObject private Object image;

    @Implementation
    protected @ClassName("android.media.ImageReader$SurfaceImage$SurfacePlane[]") Object
        nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long readerUsage)
            throws ClassNotFoundException {
      ImageReader owner = ReflectionHelpers.getField(image, "this$0");
      ShadowJpegImageReader shadow = Shadow.extract(owner);
      byte[] frame = shadow.frames.poll();
      Class<?> planeClass =
          Class.forName(
              "android.media.ImageReader$SurfaceImage$SurfacePlane",
              false,
              owner.getClass().getClassLoader());
      Object plane =
          ReflectionHelpers.callConstructor(
              planeClass,
              ClassParameter.from(image.getClass(), image),
              ClassParameter.from(int.class, 0),
              ClassParameter.from(int.class, 0),
              ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(frame == null ? new byte[0] : frame)));
      Object planes = Array.newInstance(planeClass, 1);
      Array.set(planes, 0, plane);
      return planes;
    }
  }
}
