/*
 * Handles the ssl command-line command, whose first argument picks between exporting the root
 * certificate and calling IosSimulatorSsl.install. For export, parseExportArgs turns the remaining
 * arguments into SSLExportOptions. The chosen format then routes either to a PKCS#12 export
 * through the context's SSL manager or to copying the manager's CRT or PEM file to a path or to
 * standard output. Every outcome ends the process: status 1 for errors and usage, 0 after a
 * finished subcommand.
 */
package com.xk72.charles.command;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.repeat.StreamCopier;
import com.xk72.charles.ssl.IosSimulatorSsl;
import com.xk72.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.bouncycastle.operator.OperatorCreationException;

public final class SSLCertificateCommand implements Command {
    private CharlesContext context;
    private String[] args;

    public SSLCertificateCommand(String[] args) {
        this.args = args;
    }

    @Override
    public final void run() {
        if(this.args.length==0) {
            System.err.println("用法: ssl <command>");
            System.err.println();
            System.err.println("命令: export, iossim");
            System.exit(1);
        }
        String subcommand = this.args[0];
        if("export".equals(subcommand)) {
            this.exportSelected();
            // Status 0 is reached only when the export returned normally, since each export
            // failure exits with status 1 itself.
            System.exit(0);
        }
        else if("iossim".equals(subcommand)) {
            installIosSimulator();
            System.exit(0);
        }
        else {
            System.err.println("不支持的命令: "+subcommand);
            System.exit(1);
        }
    }

    private void exportSelected() {
        SSLExportOptions options = this.parseExportArgs();
        // Parse failures never reach this switch, because printUsage ends the process before
        // parseExportArgs can return null.
        switch (options.getFormat()) {
            case P12: {
                this.exportPkcs12(options);
                return;
            }
            case CRT: {
                this.exportCrt(options);
                return;
            }
            case PEM: {
                this.exportPem(options);
                return;
            }
        }
    }

    private static void installIosSimulator() {
        IosSimulatorSsl.install();
    }

    private void exportCrt(SSLExportOptions options) {
        // CRT and PEM export read the certificate from the SSL manager of the shared
        // CharlesContext instance, not from the injected context field.
        File crtFile = CharlesContext.getInstance().getSSLManager().getCrtFile();
        this.writeCertificate(options, crtFile);
    }

    private void exportPem(SSLExportOptions options) {
        File pemFile = CharlesContext.getInstance().getSSLManager().getPemFile();
        this.writeCertificate(options, pemFile);
    }

    /**
     * Copies the certificate file to the given path, or to standard output when the path is null
     * (the "-" argument); a missing source file or any I/O error exits with status 1.
     */
    private void writeCertificate(SSLExportOptions options, File certFile) {
        if (certFile.exists()) {
            try {
                if (options.getPath() != null) {
                    StreamCopier.copy(certFile, new File(options.getPath()));
                } else {
                    try (InputStream certStream = new FileInputStream(certFile)) {
                        StreamCopier.copy(certStream, System.out);
                    }
                }
            } catch (IOException e) {
                System.err.println("无法输出证书文件.");
                System.exit(1);
            }
        } else {
            System.err.println("找不到证书文件.");
            System.exit(1);
        }
    }

    private static void printCertificate(File pemFile) throws IOException {
        try(InputStream crtInputStream = new FileInputStream(pemFile)) {
            StreamCopier.copy(crtInputStream, System.out);
        }
    }

    private void exportPkcs12(SSLExportOptions options) {
        try {
            // The password is always present for P12 because parseExportArgs requires it, and a
            // null file is passed on for the "-" form. Key-store and certificate errors report
            // that the root certificate details could not be read, I/O errors that it could not be
            // found, and each exits with status 1.
            this.context.getSSLManager().exportPKCS12(options.getPassword().toCharArray(), options.getPath() != null ? new File(options.getPath()) : null);
        }
        catch (UnrecoverableKeyException | NoSuchAlgorithmException | CertificateException | KeyStoreException e) {
            System.err.println("无法提取 Charles 根证书详细信息.");
            System.exit(1);
        }
        catch (OperatorCreationException e) {
            System.err.println("无法提取 Charles 根证书详细信息.");
            System.exit(1);
        }
        catch (IOException e) {
            System.err.println("无法找到 Charles 根证书.");
            System.exit(1);
        }
    }

    /**
     * Example: "export cert.p12 secret" gives path cert.p12, type P12 from the extension, and
     * password secret, because the length 3 equals nextArg 2 plus one; "export -" gives a null
     * path with PEM.
     */
    private SSLExportOptions parseExportArgs() {
        SSLExportType type;
        int nextArg;
        if (this.args.length < 2) {
            SSLCertificateCommand.printUsage();
            return null;
        }
        // nextArg points at the next unread argument: 2 after the path, 3 after an explicit format
        // in the "-" form.
        String pathArg = this.args[nextArg = 1];
        ++nextArg;
        if (!"-".equals(pathArg)) {
            try {
                // Whatever follows the dot of the normalized extension must name an export
                // type, case ignored; an empty remainder throws and shows usage.
                String extension = StringUtil.normalizedExtension(pathArg).substring(1);
                try {
                    type = SSLExportType.valueOf(extension.toUpperCase());
                }
                catch (IllegalArgumentException e) {
                    System.err.println("不支持的文件扩展名: "+extension);
                    SSLCertificateCommand.printUsage();
                    return null;
                }
            }
            catch (StringIndexOutOfBoundsException e) {
                SSLCertificateCommand.printUsage();
                return null;
            }
        } else {
            // "-" writes to standard output; the format is given separately (PEM by default)
            pathArg = null;
            if (this.args.length > 2) {
                try {
                    // Here the format is named directly, as in "- crt" or "- p12 pw", case
                    // ignored; an unknown name shows usage.
                    type = SSLExportType.valueOf(this.args[nextArg++].toUpperCase());
                }
                catch (IllegalArgumentException e) {
                    SSLCertificateCommand.printUsage();
                    return null;
                }
            } else if (this.args.length == 2) {
                type = SSLExportType.PEM;
            } else {
                SSLCertificateCommand.printUsage();
                return null;
            }
        }
        // P12 needs exactly one more argument, the password, and nothing after it; for "- p12 pw"
        // the length 4 equals nextArg 3 plus one.
        if (type == SSLExportType.P12) {
            if (this.args.length == nextArg + 1) {
                String password = this.args[nextArg];
                return new SSLExportOptions(pathArg, type, password);
            }
            SSLCertificateCommand.printUsage();
            return null;
        }
        // Other formats take no further arguments, so any extra one shows usage.
        if (this.args.length == nextArg) {
            return new SSLExportOptions(pathArg, type);
        }
        SSLCertificateCommand.printUsage();
        return null;
    }

    /**
     * Printing usage also ends the process with status 1, so callers never receive a null result.
     */
    private static void printUsage() {
        System.err.println("用法: ssl export <file.pem | file.crt>");
        System.err.println("       ssl export <file.p12> <password>");
        System.err.println("       ssl export - [pem | crt]");
        System.err.println("       ssl export - p12 <password>");
        System.exit(1);
    }

    @Override
    public final void setContext(CharlesContext context) {
        this.context = context;
    }
}
