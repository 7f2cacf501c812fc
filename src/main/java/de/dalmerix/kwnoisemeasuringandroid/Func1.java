package de.dalmerix.kwnoisemeasuringandroid;

/**
 * A function of one argument.
 */
public abstract class Func1<A, Res> {
    /**
     * Abstract class, not an interface, so implementations must extend it.
     */
    public abstract Res fun(A arg);
}
