package com.elvaza.StellioLite;

/**
 * Implemented by objects that report whether they are still active.
 */
public interface Cancellable {

	boolean isActive();
}
