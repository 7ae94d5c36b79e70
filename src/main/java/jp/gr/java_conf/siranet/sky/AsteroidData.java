package jp.gr.java_conf.siranet.sky;

/**
 * A named point of the sky at a fixed right ascension and declination (radians), such as where a
 * constellation's name is written. localName and iauName hold its names.
 */
public class AsteroidData extends CelestialBody {

    AsteroidData() {
    }

    AsteroidData(String key, double rightAscension, double declination, String localName, String iauName) {
        super(key, rightAscension, declination, 0.0, 0.0, localName, iauName, 0);
    }
}
