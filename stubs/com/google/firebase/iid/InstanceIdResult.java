// Stand-in for Firebase Instance ID's result (com.google.firebase.iid.InstanceIdResult, firebase-iid).
// Written from this project's calls: getToken.
package com.google.firebase.iid;

public interface InstanceIdResult {

    String getToken();
}
