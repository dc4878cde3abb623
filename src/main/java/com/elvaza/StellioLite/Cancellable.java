package com.elvaza.StellioLite;

/**
 * Implemented by screens that take the back press: true when they handled it.
 */
public interface Cancellable {

	boolean onBackPressed();
}
