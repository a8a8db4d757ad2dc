/*
 * Entry point. With no arguments it builds the GUI context, initialises and starts it, opens the
 * main window, and may start an update check. Otherwise the first argument picks a command, which
 * receives the remaining arguments and a plain, initialised context before it runs. An unknown
 * command prints usage and exits with status 2.
 */
package com.xk72.charles;

import com.xk72.charles.command.Command;
import com.xk72.charles.command.ConvertCommand;
import com.xk72.charles.command.SSLCertificateCommand;
import com.xk72.charles.command.VersionCommand;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.CharlesGUIContext;

import java.util.Arrays;

/**
 * The start. Without arguments the main window opens; otherwise the first argument names a command
 * (version, convert, ssl) that runs on a plain context and ends the program.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        // GUI path: init must precede start, and both precede opening the window that uses the
        // context.
        if (args.length == 0) {
            CharlesGUIContext ctx = new CharlesGUIContext();
            ctx.init();
            ctx.start();
            CharlesFrame.open(ctx);
            if (ctx.getConfiguration().getStartupConfiguration().isCheckUpdates()) {
                Thread check = new Thread(new UpdateCheckTask(), "Charles 更新检查");
                // A daemon thread, so an unfinished update check does not keep the JVM alive after
                // the window closes.
                check.setDaemon(true);
                check.start();
            }
            return;
        }

        // The arguments after the command name; empty when only the command was given, e.g.
        // "version".
        String[] rest = Arrays.copyOfRange(args, 1, args.length);
        Command command;
        switch (args[0]) {
            case "version":
                command = new VersionCommand();
                break;
            case "convert":
                command = new ConvertCommand(rest);
                break;
            case "ssl":
                command = new SSLCertificateCommand(rest);
                break;
            default:
                System.err.println("未知命令: " + args[0]);
                System.err.println("用法: charles [version | convert <infile> <outfile> | ssl <command>]");
                System.exit(2);
                // Unreachable after exit, but it lets the compiler see that command is assigned on
                // every path that reaches the code below.
                return;
        }

        // Commands run on a non-GUI context, initialised before setContext as the Command contract
        // expects.
        CharlesContext ctx = new CharlesContext();
        ctx.init();
        command.setContext(ctx);
        command.run();
    }
}
