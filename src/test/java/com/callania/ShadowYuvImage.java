/*
 * Converts the NV21 pixels inside the rectangle one by one into an RGB BufferedImage of the
 * rectangle's size, then hands that image to a JPEG ImageWriter that writes to the caller's
 * stream. The method answers true once the writer finishes and false if writing fails.
 */
package com.callania;

import android.graphics.Rect;
import android.graphics.YuvImage;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The host's gap, not the app's: Robolectric has no YuvImage encoder. This shadow encodes the NV21
 * data inside the rectangle to JPEG with javax.imageio at the given quality (0 to 100).
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    /**
     * Robolectric injects the YuvImage being shadowed; the encoder reads its data, width and
     * height.
     */
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        byte[] yuv = real.getYuvData();
        int width = real.getWidth(), height = real.getHeight();
        BufferedImage image = new BufferedImage(rectangle.width(), rectangle.height(), BufferedImage.TYPE_INT_RGB);
        for (int y = rectangle.top; y < rectangle.bottom; y++) {
            for (int x = rectangle.left; x < rectangle.right; x++) {
                int luma = yuv[y * width + x] & 0xFF;
                // NV21 stores width*height luma bytes, then one interleaved V,U pair for each 2x2
                // block; for width 4 and height 2, pixel (3, 1) reads V at 8 + 0 + 2 = 10 and U at
                // 11.
                int chroma = width * height + (y / 2) * width + (x / 2) * 2;
                int v = (yuv[chroma] & 0xFF) - 128, u = (yuv[chroma + 1] & 0xFF) - 128;
                // Full-range BT.601 YCbCr to RGB; results outside 0..255 are clamped.
                int r = clamp(luma + 1.402 * v), g = clamp(luma - 0.344 * u - 0.714 * v), b = clamp(luma + 1.772 * u);
                image.setRGB(x - rectangle.left, y - rectangle.top, (r << 16) | (g << 8) | b);
            }
        }
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        // ImageIO takes quality from 0 to 1, so 75 becomes 0.75.
        param.setCompressionQuality(quality / 100f);
        // Closing the cache stream flushes the JPEG into the caller's stream and leaves that
        // stream open.
        try (MemoryCacheImageOutputStream out = new MemoryCacheImageOutputStream(stream)) {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            writer.dispose();
        }
    }

    private static int clamp(double value) {
        // Rounds, then limits to one byte: 250 + 1.402 * 127 = 428.05 gives 255.
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
