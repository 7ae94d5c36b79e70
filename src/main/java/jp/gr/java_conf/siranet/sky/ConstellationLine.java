package jp.gr.java_conf.siranet.sky;

/**
 * One line of a constellation figure, between two entries of the line-star list (0-based).
 */
public class ConstellationLine {
    int startIndex;
    int endIndex;

    ConstellationLine(int startIndex, int endIndex) {
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }
}
