package host.camera;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the camera's frames, for Robolectric's ImageReader: JPEG bytes of the picture in the
 * file named by the setting camera.image (scaled to the frame), else of colour bars; grey YUV planes.
 */
public final class FakeImages {
  private FakeImages() {}

  /** If s is the surface of an ImageReader (Robolectric's FakeSurface), posts a frame and returns the timestamp its image will carry. */
  static Long postFrame(Surface s) {
    if (!s.getClass().getName().endsWith("ShadowImageReader$FakeSurface")) return null;
    Object shadowReader = ReflectionHelpers.getField(s, "this$0");
    android.graphics.Canvas c = s.lockCanvas(null);
    s.unlockCanvasAndPost(c);
    AtomicLong count = ReflectionHelpers.getField(shadowReader, "imageCount");
    return count.get();
  }

  static byte[] jpeg(int w, int h) {
    try {
      BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics2D g = img.createGraphics();
      String file = System.getProperty("camera.image", "");
      if (!file.isEmpty()) {
        g.drawImage(ImageIO.read(new java.io.File(file)), 0, 0, w, h, null);
      } else {
        java.awt.Color[] bars = {java.awt.Color.WHITE, java.awt.Color.RED, java.awt.Color.GREEN, java.awt.Color.BLUE};
        for (int i = 0; i < bars.length; i++) {
          g.setColor(bars[i]);
          g.fillRect(i * w / bars.length, 0, w / bars.length + 1, h);
        }
      }
      g.dispose();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(img, "jpg", out);
      return out.toByteArray();
    } catch (java.io.IOException e) { throw new RuntimeException(e); }
  }

  static final class Plane extends Image.Plane {
    final ByteBuffer buf; final int row, pixel;
    Plane(ByteBuffer buf, int row, int pixel) { this.buf = buf; this.row = row; this.pixel = pixel; }
    @Override public int getRowStride() { return row; }
    @Override public int getPixelStride() { return pixel; }
    @Override public ByteBuffer getBuffer() { return buf; }
  }

  /** Adds getPlanes() to Robolectric's SurfaceImage shadow. */
  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class ShadowPlanesSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject Object image;
    private Image.Plane[] planes;

    /**
     * Unlike a real SurfaceImage, which throws IllegalStateException once the image is closed,
     * these planes are still returned after close; they are built on the first call and reused
     * after that.
     */
    @Implementation
    protected Image.Plane[] getPlanes() {
      if (planes == null) {
        ImageReader reader = ReflectionHelpers.getField(image, "this$0");
        int w = reader.getWidth(), h = reader.getHeight();
        if (reader.getImageFormat() == ImageFormat.JPEG) {
          planes = new Image.Plane[] {new Plane(ByteBuffer.wrap(jpeg(w, h)), 0, 0)};
        } else { // YUV_420_888, grey
          ByteBuffer y = ByteBuffer.allocateDirect(w * h); 
          ByteBuffer u = ByteBuffer.allocateDirect(w * h / 4);
          ByteBuffer v = ByteBuffer.allocateDirect(w * h / 4);
          for (int i = 0; i < w * h / 4; i++) { u.put((byte) 128); v.put((byte) 128); }
          u.rewind(); v.rewind();
          planes = new Image.Plane[] {new Plane(y, w, 1), new Plane(u, w / 2, 1), new Plane(v, w / 2, 1)};
        }
      }
      return planes;
    }
  }
}
