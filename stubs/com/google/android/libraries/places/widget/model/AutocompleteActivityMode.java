// Stand-in for the Places SDK (com.google.android.libraries.places.widget.model.AutocompleteActivityMode; not
// served in the versions the project uses). Written from this project's calls: FULLSCREEN.
package com.google.android.libraries.places.widget.model;

/**
 * The Places SDK also offers OVERLAY.
 */
public enum AutocompleteActivityMode {
    FULLSCREEN
}
