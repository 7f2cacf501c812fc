/*
 * Declares an empty public class that holds no state and defines no behaviour.
 */
package de.dalmerix.kwnoisemeasuringandroid;

public class HomeActivityModel {
}
