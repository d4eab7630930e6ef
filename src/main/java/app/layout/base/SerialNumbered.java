/*
 * Anything on the layout map that can report its serial number.
 */
package app.layout.base;

public interface SerialNumbered {
    String getSerialNumber();
}
