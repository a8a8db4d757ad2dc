package com.xk72.charles.publish;

import com.xk72.charles.gui.lib.DontShowAgainCallback;

/** "Don't show again" on the published-URL dialog: later gists are published without it. */
final class PublishedDialogCallback implements DontShowAgainCallback {

    private final GistPublishedDialog dialog;

    PublishedDialogCallback(GistPublishedDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void dontShowAgain() {
        dialog.context.getConfiguration().getUserInterfaceConfiguration().setWarned(GistPublisher.urlWarningKey);
    }
}
