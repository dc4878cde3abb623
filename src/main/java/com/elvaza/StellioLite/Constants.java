/*
 * Declares no members, and as a final class it cannot be extended.
 */
package com.elvaza.StellioLite;

public final class Constants {
}
