package com.xk72.charles.publish;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.DontShowAgainCallback;

/** "Don't show again" on the anonymous-publish warning: later anonymous publishes go ahead unasked. */
final class AnonymousWarningCallback implements DontShowAgainCallback {

    AnonymousWarningCallback(GistPublisher publisher) {
    }

    @Override
    public void dontShowAgain() {
        CharlesContext.getInstance().getConfiguration().getUserInterfaceConfiguration().setWarned(GistPublisher.anonymousWarningKey);
    }
}
