package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import multime.MultiME;

public final class TileSet {
    private Vector images = new Vector();
    public int tileWidth = 0;
    public int tileHeight = 0;

    static {
        MultiME.classLoaded("i");
    }

    public final Image getImage(int index) {
        return (Image)this.images.elementAt(index);
    }

    public final int getCount() {
        return this.images.size();
    }

    // Cuts the image into tiles; -1 for a size means the image height
    public final void loadTiles(String path, int tileWidth, int tileHeight) {
        try {
            Image source = MultiME.createImage(path, "i");
            int imageHeight = source.getHeight();
            int imageWidth = source.getWidth();
            if (tileWidth == -1) {
                tileWidth = imageHeight;
            }

            if (tileHeight == -1) {
                tileHeight = imageHeight;
            }

            this.tileWidth = tileWidth;
            this.tileHeight = tileHeight;

            // Tiles are added row by row. Example: a 64x32 image with 16x16 tiles gives 8 tiles,
            // and tile 5 comes from x=16, y=16. An edge tile that extends past the image is left
            // out.
            for(int y = 0; y + tileHeight <= imageHeight; y += tileHeight) {
                for(int x = 0; x + tileWidth <= imageWidth; x += tileWidth) {
                    this.images.addElement(Image.createImage(Image.createImage(Image.createImage(source, x, y, tileWidth, tileHeight, 0))));
                }
            }
        } catch (Throwable thrown) {
            // The failure is passed to the caller unchanged, including checked exceptions.
            throw sneakyThrow(thrown);
        }

    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("i");
    }

    public static void staticSuperCleaningRoutine() {
    }

    // Rethrows any throwable, checked or not, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
