package jp.gr.java_conf.siranet.sky;

/**
 * A text box on the sky view: anchor, size, the gap before the text and a depth for ordering.
 */
public class Label {
    String text;
    float x;
    float y;
    float width;
    float height;
    float pad;
    double depth;
    boolean visible;

    Label() {
    }

    /**
     * Fills the label for a new frame and makes it visible again.
     */
    public void set(String text, float x, float y, float width, float height, float pad, double depth) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.pad = pad;
        this.depth = depth;
        this.visible = true;
    }
}
