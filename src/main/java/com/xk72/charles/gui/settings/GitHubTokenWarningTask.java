/*
 * Shows an information dialog over the checker's parent component, saying that the saved
 * authorization token is valid only for the current server and not for other installations.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.gui.lib.ExtendedJOptionPane;

import javax.swing.JOptionPane;

final class GitHubTokenWarningTask implements Runnable {

    private GitHubTokenChecker parent;

    GitHubTokenWarningTask(GitHubTokenChecker parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        ExtendedJOptionPane.showMessageDialog(parent.parentComponent,
                "您当前GitHub服务器有一个保存的授权令牌.  此令牌对其他GitHub安装无效.", "GitHub 授权",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
