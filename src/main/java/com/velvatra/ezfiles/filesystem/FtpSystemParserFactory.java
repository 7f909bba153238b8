/*
 * Chooses an Apache Commons Net directory-listing parser from an FTP server's system reply string.
 * A few known server strings are first mapped to the library's UNIX or WINDOWS keys. Any other key
 * goes to the library's default factory, and if that factory cannot build a parser, the key is
 * reported and a composite parser is used instead.
 */
package com.velvatra.ezfiles.filesystem;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.Locale;

public class FtpSystemParserFactory extends org.apache.commons.net.ftp.parser.DefaultFTPFileEntryParserFactory {
    /**
     * The composite tries the NT-style parser before the Unix-style one, for servers whose listing
     * format is not known.
     */
    private org.apache.commons.net.ftp.FTPFileEntryParser createFallbackParser() {
        return new org.apache.commons.net.ftp.parser.CompositeFileEntryParser(new org.apache.commons.net.ftp.FTPFileEntryParser[]{new org.apache.commons.net.ftp.parser.NTFTPEntryParser(null), new org.apache.commons.net.ftp.parser.UnixFTPEntryParser(null)});
    }

    @Override
    public org.apache.commons.net.ftp.FTPFileEntryParser createFileEntryParser(String systemKey) throws org.apache.commons.net.ftp.parser.ParserInitializationException {
        if (systemKey != null) {
            // Locale.ENGLISH keeps the upper-casing the same on every device locale, so the
            // contains checks match whatever the language settings.
            String upperKey = systemKey.toUpperCase(Locale.ENGLISH);
            // Handle freestyle ftpd as UNIX style
            if (upperKey.contains("FREESTYLE FTPD")) {
                return super.createFileEntryParser("UNIX");
                // Handle this FTP as Unix system
            } else if (upperKey.contains("WIN32 FTPDMIN")) {
                return super.createFileEntryParser("UNIX");
            } else if (upperKey.contains("WIN32")) {
                return super.createFileEntryParser("WINDOWS");
            } else if (upperKey.contains("LINUX")) {
                return super.createFileEntryParser("UNIX");
            } else if (upperKey.equals("UNKNOWN_SYSTEM_TYPE")) {
                return createFallbackParser();
            }
        }

        try {
            return super.createFileEntryParser(systemKey);
        } catch (org.apache.commons.net.ftp.parser.ParserInitializationException e) {
            // These two keys are left out of the error report but still get the fallback parser.
            if (systemKey != null && !"CWD command successful.".equals(systemKey)
                    && !systemKey.contains("matches total")) {
                ReportBuilder reportBuilder = Reporter.create();
                reportBuilder.setOnce();
                reportBuilder.error("FTP PARSER UNKNOWN SYST");
                reportBuilder.setThrowable(e);
                reportBuilder.setData("key : " + systemKey);
                reportBuilder.send();

            }
            return createFallbackParser();
        }
    }
}
