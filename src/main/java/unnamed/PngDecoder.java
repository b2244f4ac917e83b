package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Decodes an image that the platform decoder was not asked to take (no PNG signature at the
 * start). Fills width, height and rgb; decode returns -1 when the data is not an image.
 */
public final class PngDecoder {
    public int width;
    public int height;
    public int[] rgb;

    public int decode(byte[] data, int offset, int length) {
        try {
            Image image = Image.createImage(data, offset, length);
            width = image.getWidth();
            height = image.getHeight();
            rgb = new int[width * height];
            image.getRGB(rgb, 0, width, 0, 0, width, height);
            return 0;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
