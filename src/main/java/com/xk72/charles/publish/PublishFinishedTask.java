package com.xk72.charles.publish;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.Cursor;

/**
 * Runs on the event thread when a publish has ended, whether it succeeded or not: takes away the
 * wait cursor that GistPublisher set.
 */
final class PublishFinishedTask implements Runnable {

    PublishFinishedTask(GistPublishTask task) {
    }

    @Override
    public void run() {
        CharlesFrame.getInstance().setCursor(Cursor.getDefaultCursor());
    }
}
