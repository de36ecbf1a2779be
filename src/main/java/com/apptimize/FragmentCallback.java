package com.apptimize;

/**
 * The owner of the FragmentTasks of an activity: holds the state that the fragment subtrees they
 * attach start from.
 */
class FragmentCallback {
    final ViewState nodeContext;

    FragmentCallback(ViewState nodeContext) {
        this.nodeContext = nodeContext;
    }
}
