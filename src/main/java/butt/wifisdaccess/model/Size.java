package butt.wifisdaccess.model;

/**
 * Image size in pixels
 * 
 */
public class Size {
    /**
     * Both values are fixed at construction. Nothing rejects zero or negative sizes.
     */
    private int width;
    private int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * @return Width in pixels
     */
    public int getWidth() {
        return width;
    }

    /**
     * @return Height in pixels
     */
    public int getHeight() {
        return height;
    }
}
