// Stand-in for the Places SDK (com.google.android.libraries.places.api.model.TypeFilter; not served in the
// versions the project uses). Written from this project's calls: TypeFilter.ADDRESS.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS
}
