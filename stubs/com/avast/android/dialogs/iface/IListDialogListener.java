// Stand-in for avast android-styled-dialogs (com.avast.android.dialogs.iface.IListDialogListener, not served).
// Written from this project's calls: the host Activity gets the chosen list item.
package com.avast.android.dialogs.iface;

public interface IListDialogListener {
    void onListItemSelected(CharSequence value, int number, int requestCode);
}
