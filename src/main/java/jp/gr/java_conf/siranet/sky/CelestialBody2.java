/*
 * Declares an abstract class with no fields, constructors or methods.
 */
package jp.gr.java_conf.siranet.sky;

public abstract class CelestialBody2 {

}
