/*
 * Callback base: subclasses define what happens on a yes or a no.
 */
package ws.pomelo.utils;

public abstract class BooleanAnswer {

    public abstract void yes();
    public abstract void no();
}
