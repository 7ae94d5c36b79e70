package jp.gr.java_conf.siranet.sky;

/**
 * The earth's orbit. computePosition leaves the earth's heliocentric ecliptic position in x, y and
 * z (AU), which the sun, moon and planets are computed from.
 */
public class EarthOrbit extends Planet {

    EarthOrbit(double semiMajorAxis, double eccentricity, double inclination, double perihelionLongitude, double ascendingNode, double meanAnomalyAtEpoch, double epochDay, double magnitude, double colorIndex, String localName, String iauName) {
        super(semiMajorAxis, eccentricity, inclination, perihelionLongitude, ascendingNode, meanAnomalyAtEpoch, epochDay, magnitude, colorIndex, localName, iauName);
    }
}
