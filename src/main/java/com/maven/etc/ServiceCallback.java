/*
 * Each of the three callbacks, whatever its argument, posts MSG_REFRESH to progressUpdateHandler.
 * The error number and earphone state are not used, because the refresh reads fresh state from the
 * service.
 */
package com.maven.etc;

import com.maven.player3.IRemoteServiceCallback;

/**
 * The service's callbacks arrive on a binder thread, so each only asks the UI thread for a
 * refresh.
 */
class ServiceCallback extends IRemoteServiceCallback.Stub {
    private final LockScreenActivity activity;

    ServiceCallback(LockScreenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void cannotPlay(int errorNum) {
        // ProgressHandler drops this message when playbackService is null.
        activity.progressUpdateHandler.sendEmptyMessage(ProgressHandler.MSG_REFRESH);
    }

    @Override
    public void earphoneChange(boolean isOn) {
        activity.progressUpdateHandler.sendEmptyMessage(ProgressHandler.MSG_REFRESH);
    }

    @Override
    public void setScreen() {
        activity.progressUpdateHandler.sendEmptyMessage(ProgressHandler.MSG_REFRESH);
    }
}
