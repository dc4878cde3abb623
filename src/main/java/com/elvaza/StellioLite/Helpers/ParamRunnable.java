package com.elvaza.StellioLite.Helpers;

/**
 * A Runnable that carries one value for its run(), for anonymous subclasses.
 */
public abstract class ParamRunnable implements Runnable {

    protected final Object param;

    public ParamRunnable(Object param) {
        this.param = param;
    }
}
