/*
 * Stand-in for the renderer: does what a hardware-accelerated window does on a TextureView's first
 * draw. Once the view is attached to a window it gets a SurfaceTexture, so isAvailable() is true
 * from then on, and its listener's onSurfaceTextureAvailable is called with it and the view's size.
 */
package standin;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.SurfaceTexture;
import android.view.TextureView;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(TextureView.class)
public class ShadowDrawnTextureView extends ShadowTextureView {
  @RealObject private TextureView view;

  @Implementation
  protected void onAttachedToWindow() {
    reflector(TextureViewReflector.class, view).onAttachedToWindow();
    if (view.isAvailable()) {
      return;
    }
    SurfaceTexture texture = new SurfaceTexture(false);
    view.setSurfaceTexture(texture);
    TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
    if (listener != null) {
      listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
    }
  }

  @ForType(TextureView.class)
  interface TextureViewReflector {
    @Direct
    void onAttachedToWindow();
  }
}
