/*
 * Converts a session file into another format from the command line. run reads the input file
 * through the context's file manager and refuses to overwrite an existing output file. It then
 * exports the session and ends the process with status 0 on success, or 1 on a usage error, an
 * unsupported type or an I/O failure. setContext must be called before run, because run takes the
 * file manager from the stored context.
 */
package com.xk72.charles.command;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.SessionFileManager;
import com.xk72.charles.model.Session;

import java.io.File;
import java.io.IOException;

/**
 * 转换会话文件
 */
public final class ConvertCommand implements Command {
    private CharlesContext context;
    private String[] args;

    public ConvertCommand(String[] args) {
        this.args = args;
    }

    @Override public final void run() {
        if (args.length != 2) {
            System.err.println("用法: convert <infile> <outfile>");
            System.exit(1);
        }

        final SessionFileManager fileManager = context.getFileManager();

        // Load session
        final Session session;
        try {
            session = fileManager.importFile(new File(args[0]));
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            // System.exit does not return, but the compiler does not know that, so this return
            // lets the final session variable count as definitely assigned below.
            return;
        }

        // Export
        final File outFile = new File(args[1]);
        if (outFile.exists()) {
            System.err.println("输出文件已存在: " + args[1]);
            System.exit(1);
            return;
        }
        try {
            // A false result, rather than an exception, is what marks an unsupported output type
            // here.
            if (!fileManager.exportSession(session, outFile)) {
                System.err.println("不支持的输出文件类型: " + outFile.getName());
                System.exit(1);
                return;
            }
        } catch (IOException e) {
            System.err.println(e.getMessage());
            System.exit(1);
            return;
        }

        System.exit(0);
    }

    @Override public final void setContext(CharlesContext ctx) {
        this.context = ctx;
    }
}
