/*
 * Installs the root certificate's PEM file into every booted iOS simulator by running xcrun
 * simctl, and reports the outcome on the console.
 */
package com.xk72.charles.ssl;

import com.xk72.charles.CharlesContext;

import java.io.File;
import java.io.IOException;

/**
 * Adds the root certificate to the booted iOS simulators with Xcode's simctl.
 */
public final class IosSimulatorSsl {
    private IosSimulatorSsl() {
    }

    public static void install() {
        // Asking for the PEM file loads the root first, which writes the file. The file is missing
        // when no root could be loaded.
        File cert = CharlesContext.getInstance().getSSLManager().getPemFile();
        if (!cert.exists()) {
            System.err.println("找不到证书文件.");
            return;
        }
        try {
            // inheritIO sends simctl's own output and errors straight to this process's console.
            Process process = new ProcessBuilder("xcrun", "simctl", "keychain", "booted", "add-root-cert", cert.getAbsolutePath())
                    .inheritIO().start();
            // Blocks until simctl exits; a non-zero code usually means no simulator is booted.
            int code = process.waitFor();
            if (code == 0) {
                System.out.println("已将根证书安装到已启动的 iOS 模拟器.");
            } else {
                System.err.println("无法在 iOS 模拟器中安装根证书 (xcrun 退出码 " + code + "). 请确认模拟器已启动.");
            }
        } catch (IOException e) {
            System.err.println("无法运行 xcrun, 需要安装 Xcode: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
