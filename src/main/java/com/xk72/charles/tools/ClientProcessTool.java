/*
 * Finds which local program owns a proxied connection by running a system command and parsing its
 * text output, and registers itself as a simple filter tool whose filter is built by createFilter.
 * findProcessByAddress runs lsof and pairs each command-name record with the connection records
 * that follow it. findProcessByConnection runs netstat and reads the program name printed on the
 * lines after a matching connection row. Both methods are static, start a fresh process on each
 * call and return null rather than throwing when anything goes wrong.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.KeyStroke;

/**
 * 返回请求的来源进程的描述符
 */

public class ClientProcessTool extends AbstractSimpleFilterTool {

    private static final Logger LOG = Logger.getLogger("com.xk72.charles.tools.ClientProcessTool");
    private static int limit = 100;

    public ClientProcessTool() {
        // The tool's display name comes from the resource bundle of the shared CharlesContext
        // instance.
        super(CharlesContext.getInstance().getBundle().getString("tools.ClientProcess.name"));
    }

    @Override
    public KeyStroke getAccelerator() {
        // Null means the tool has no keyboard shortcut.
        return null;
    }

    @Override
    protected final CharlesToolFilter createFilter() {
        // Each call builds a new filter that keeps a reference back to this tool.
        return new ClientProcessFilter(this);
    }

    @Override
    protected final String getBlurb() {
        return context.getBundle().getString("tools.ClientProcess.blurb");
    }

    @Override
    protected final String getHelp() {
        return context.getBundle().getString("tools.ClientProcess.help");
    }

    // 通过 lsof 查找连接到指定地址的进程名称
    public static String findProcessByAddress(String address) {
        // Despite the name, this ends up holding the command name from the most recent lsof 'c'
        // record, not a numeric id.
        String processId = null;
        try {
            long t1 = System.currentTimeMillis();
            // With -F cn, lsof prints one field per line, prefixed with 'c' for the command name
            // or 'n' for the connection name; +c 0 asks for the untruncated command name.
            Process p = Runtime.getRuntime().exec(new String[]{"lsof", "+c", "0", "-i", "@" + address, "-n", "-l", "-M", "-P", "-F", "cn"});
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                com.xk72.io.StreamDrainer.drainStream(p.getErrorStream());

                for (String s = br.readLine(); s != null; s = br.readLine()) {
                    // A 'c' line starts a new process, so the remembered name is replaced each
                    // time one appears.
                    if (s.startsWith("c")) {
                        processId = s.substring(1);
                    } else if (s.startsWith("n")) {
                        // Index 1 means the address starts right after the 'n' prefix, so this
                        // connection belongs to the command just recorded. If no line matches, the
                        // loop runs to the end and the last command seen is returned, or null if
                        // there was none.
                        if (s.indexOf(address) == 1) break;
                    }
                }
            }
            try {
                // The exit status is only logged; a non-zero status does not discard the name
                // already parsed, and an interrupt while waiting is ignored.
                int status = p.waitFor();
                if (status != 0 && LOG.isLoggable(Level.WARNING)) {
                    LOG.warning("ClientExecutableTool: 从 lsof 退出状态是: " + status);
                }
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("从 lsof 退出状态是: " + status + " 取得 " + (System.currentTimeMillis() - t1) + " 毫秒");
                }
            } catch (InterruptedException ie) {
            } finally {
                p.destroy();

            }
            return processId;
        } catch (Throwable e) {
            LOG.log(Level.WARNING, e.toString(), e);
        }
        return null;
    }

    //查询远程名称和端口的进程映射
    public static String findProcessByConnection(String name, String port) {
        String processId = null;
        try {
            long t1 = System.currentTimeMillis();
            // The -b option makes netstat print the owning executable on the lines after each
            // connection row.
            Process p = Runtime.getRuntime().exec(new String[]{"netstat", "-nb", "-p", "TCP"});
            try (BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                com.xk72.io.StreamDrainer.drainStream(p.getErrorStream());

                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    StringTokenizer st = new StringTokenizer(line);
                    // Only rows with exactly five whitespace-separated tokens are treated as
                    // connections; the second and third tokens are compared with the requested
                    // name and port.
                    if (st.countTokens() == 5) {
                        st.nextToken();
                        String remotename = st.nextToken();
                        String remoteport = st.nextToken();
                        st.nextToken();
                        st.nextToken();
                        if (remotename.equals(name) && remoteport.equals(port)) {
                            StringBuffer exename = new StringBuffer();
                            // 注意，“[应用程序名称]”可能跨越多行，因此请确保读取它们！
                            for (String exenameline = br.readLine(); exenameline != null && exenameline.trim().length() > 0; exenameline = br.readLine()) {
                                // Continuation lines are joined with single spaces until a blank
                                // line or end of output, so "[my" and "app.exe]" become "[my
                                // app.exe]".
                                exename.append(exenameline);
                                exename.append(" ");
                            }
                            processId = exename.toString().trim();
                            // Surrounding brackets are stripped, turning "[app.exe]" into
                            // "app.exe". A later matching row overwrites an earlier result.
                            if (processId.startsWith("[") && processId.endsWith("]")) {
                                processId = processId.substring(1, processId.length() - 1);
                            }
                        }
                    }
                }
            }
            try {
                int status = p.waitFor();
                if (status != 0 && LOG.isLoggable(Level.WARNING)) {
                    LOG.warning("ClientExecutableTool: 从 netstat 退出状态是: " + status);
                }
                if (LOG.isLoggable(Level.FINER)) {
                    LOG.finer("从 netstat 退出状态是: " + status + " 取得 " + (System.currentTimeMillis() - t1) + " 毫秒");
                }
            } catch (InterruptedException ie) {
            }
            p.destroy();
        } catch (Throwable e) {
            LOG.log(Level.WARNING, e.toString(), e);
            // Any failure, including a missing netstat command, yields null instead of a partial
            // result.
            return null;
        }
        return processId;
    }
}
