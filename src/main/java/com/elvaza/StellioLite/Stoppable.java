/*
 * Exposes a single query, isStopped, for code that polls a stop state.
 */
package com.elvaza.StellioLite;

public interface Stoppable {

	boolean isStopped();
}
