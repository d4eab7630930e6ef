/*
 * Declares a single no-argument refresh() method that implementers run on request.
 */
package com.evnelio.common.utils;

public interface Refreshable {
    public void refresh();

}
