/*
 * Converts a saved session file into another file format from the command line: the context's file
 * manager reads the first argument and writes the session to the second. setContext must be called
 * before run, and run always ends the process, with status 0 on success and 1 on any error.
 */
package com.xk72.charles.command;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.SessionFileManager;
import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

public final class ConvertCommand implements Command {
    private CharlesContext context;
    private String[] args;

    public ConvertCommand(String[] args) {
        this.args = args;
    }

    @Override
    public final void run() {
        if(this.args.length!=2) {
            System.err.println("用法: convert <infile> <outfile>");
            System.exit(1);
        }
        SessionFileManager fileManager = this.context.getFileManager();
        Session session;
        try {
            session = fileManager.importSession(new File(this.args[0]));
        }
        catch(IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // The return lets the compiler treat session as assigned below, since it cannot see
            // that System.exit does not return.
            return;
        }
        File file;
        // An existing output file is never overwritten, and this check runs only after the input
        // was read, so input errors are reported first.
        if((file = new File(this.args[1])).exists()) {
            System.err.println("输出文件已存在: "+this.args[1]);
            System.exit(1);
            return;
        }
        try {
            // A false result means the manager cannot write a file of that name's type.
            if(!fileManager.exportSession(session, file)) {
                System.err.println("不支持的输出文件类型: "+file.getName());
                System.exit(1);
                return;
            }
        }
        catch(IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            return;
        }
        System.exit(0);
    }

    @Override
    public final void setContext(CharlesContext context) {
        this.context = context;
    }
}
