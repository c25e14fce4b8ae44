/*
 * Handles the ssl subcommand: export writes the root certificate as CRT, PEM or P12 to a file or
 * standard output, and iossim calls the simulator support installer. run dispatches on the first
 * argument. export parses the remaining arguments into options and picks a writer by type. CRT and
 * PEM copy an existing certificate file, while P12 asks the SSL manager to build a keystore with
 * the given password. Every failure path prints a message and ends the process with status 1.
 */
package com.xk72.charles.command;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ssl.SslSimulatorSupport;
import com.xk72.util.StringUtils;
import com.xk72.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.bouncycastle.operator.OperatorCreationException;

/**
 * 导出证书或安装 iOS 模拟器证书
 */
public final class SSLCertificateCommand implements Command {
    private CharlesContext context;
    private String[] args;

    public SSLCertificateCommand(String[] args) {
        this.args = args;
    }

    @Override public final void run() {
        if (args.length == 0) {
            System.err.println("用法: ssl <command>");
            System.err.println();
            System.err.println("命令: export, iossim");
            System.exit(1);
        }

        String commandName = args[0];
        // Each branch exits with 0 after its work returns; failures inside export have already
        // exited with 1 by then.
        if ("export".equals(commandName)) {
            export();
            System.exit(0);
        }
        else if ("iossim".equals(commandName)) {
            installIosSimulator();
            System.exit(0);
        }
        else {
            System.err.println("不支持的命令: " + commandName);
            System.exit(1);
        }
    }

    /**
     * 导出证书
     */
    private void export() {
        // Every failing path in parseOptions calls printUsage, which exits the process, so a null
        // options value never reaches this switch.
        SSLExportOptions options = parseOptions();
        switch (options.getType()) {
            case P12: exportP12(options); break;
            case CRT: exportCrt(options); break;
            case PEM: exportPem(options); break;
            default: break;
        }
    }

    /**
     * 安装 iOS 模拟器证书
     */
    private static void installIosSimulator() {
        SslSimulatorSupport.installSimulator();
    }

    /**
     * CRT and PEM read from CharlesContext.getInstance() rather than the injected context, so they
     * work even if setContext was not called.
     */
    private void exportCrt(SSLExportOptions options) {
        writeCertificate(options, CharlesContext.getInstance().getSSLManager().getCrtFile());
    }

    private void exportPem(SSLExportOptions options) {
        writeCertificate(options, CharlesContext.getInstance().getSSLManager().getCACertificateFile());
    }

    /**
     * Copies the source file to options.getPath() when a path was given, otherwise streams it to
     * stdout; a missing source file or a copy error exits with 1.
     */
    private void writeCertificate(SSLExportOptions options, File source) {
        if (source.exists()) {
            try {
                String dest = options.getPath();
                if (dest != null) {
                    // Copy to file
                    File destFile = new File(dest);
                    IOUtils.copy(source, destFile);
                }
                else
                    // Copy to stdout
                    printCertificate(source);
            } catch (IOException e) {
                System.err.println("无法输出证书文件.");
                System.exit(1);
            }
        }
        else {
            System.err.println("找不到证书文件.");
            System.exit(1);
        }
    }

    private static void printCertificate(File source) throws IOException {
        // try-with-resources closes only the file stream; System.out stays open for the rest of
        // the process.
        try (FileInputStream in = new FileInputStream(source)) {
            IOUtils.copy(in, System.out);
        }
    }

    /**
     * Unlike CRT and PEM, this uses the context field set by setContext, and it passes a null File
     * when the output is stdout.
     */
    private void exportP12(SSLExportOptions options) {
        try {
            String dest = options.getPath();
            context.getSSLManager().exportPkcs12(options.getPassword().toCharArray(),
                                                 dest != null ? new File(dest) : null);
        } catch (UnrecoverableKeyException e) {
            System.err.println("无法提取Charles根证书详细信息.");
            System.exit(1);
        } catch (NoSuchAlgorithmException e) {
            System.err.println("无法提取Charles根证书详细信息.");
            System.exit(1);
        } catch (CertificateException e) {
            System.err.println("无法提取Charles根证书详细信息.");
            System.exit(1);
        } catch (KeyStoreException e) {
            System.err.println("无法提取Charles根证书详细信息.");
            System.exit(1);
        } catch (OperatorCreationException e) {
            System.err.println("无法提取Charles根证书详细信息.");
            System.exit(1);
        } catch (IOException e) {
            System.err.println("无法找到Charles根证书.");
            System.exit(1);
        }
    }

    /**
     * Parses args after "export". For ["export","root.p12","secret"] the extension gives P12,
     * optionIndex ends at 2 and length 3 equals 2+1, so "secret" becomes the password.
     * ["export","-"] yields PEM to stdout with length 2 equal to optionIndex 2.
     * ["export","-","crt"] yields CRT with optionIndex 3.
     */
    private SSLExportOptions parseOptions() {
        if (args.length < 2) {
            printUsage();
            return null;
        }

        int optionIndex = 1;
        String option = args[optionIndex++];
        String dest; SSLCertificateCommand$SSLExportType type;
        if (!"-".equals(option)) {
            dest = option;

            // Determine output format by file extension
            try {
                // substring(1) drops the first character of the extension; an empty extension
                // makes it throw StringIndexOutOfBoundsException, which is caught below as a usage
                // error.
                String extension = StringUtils.getExtension(dest).substring(1);
                try {
                    // The extension is upper-cased before the enum lookup, so "pem" maps to PEM; a
                    // name not in the enum throws IllegalArgumentException.
                    type = SSLCertificateCommand$SSLExportType.valueOf(extension.toUpperCase());
                } catch (IllegalArgumentException e) {
                    System.err.println("不支持的文件扩展名: " + extension);
                    printUsage();
                    return null;
                }

            } catch (StringIndexOutOfBoundsException e) {
                printUsage();
                return null;
            }
        }
        else {
            // stdout
            dest = null;

            // After "-" the format name is optional; "-" alone defaults to PEM.
            if (args.length > 2) {
                try {
                    type = SSLCertificateCommand$SSLExportType.valueOf(args[optionIndex++].toUpperCase());
                } catch (IllegalArgumentException e) {
                    printUsage();
                    return null;
                }
            }
            else
                if (args.length == 2)
                    // Default stdout to PEM
                    type = SSLCertificateCommand$SSLExportType.PEM;
                else {
                    printUsage();
                    return null;
                }
        }

        // P12 needs exactly one more argument, the password, and other types need none; any extra
        // or missing argument is a usage error.
        if (type == SSLCertificateCommand$SSLExportType.P12) {
            if (args.length == optionIndex + 1) {
                String password = args[optionIndex];
                return new SSLExportOptions(dest, type, password);
            }
            else {
                printUsage();
                return null;
            }
        }
        else {
            if (args.length == optionIndex) {
                return new SSLExportOptions(dest, type);
            }
            else {
                printUsage();
                return null;
            }
        }
    }

    /**
     * Ends with System.exit(1), so the return null statements after calls to this method never
     * run.
     */
    private static void printUsage() {
        System.err.println("用法: ssl export <file.pem | file.crt>");
        System.err.println("       ssl export <file.p12> <password>");
        System.err.println("       ssl export - [pem | crt]");
        System.err.println("       ssl export - p12 <password>");
        System.exit(1);
    }

    @Override public final void setContext(CharlesContext context) {
        this.context = context;
    }
}
