package com.velvatra.ezfiles.filesystem;

import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.util.Locale;

public class FtpSystemParserFactory extends j.a.a.d.f.q.c_2 {
    private j.a.a.d.f.h_2 createFallbackParser() {
        return new j.a.a.d.f.q.a_2(new j.a.a.d.f.h_2[]{new j.a.a.d.f.q.j_2(null), new j.a.a.d.f.q.p(null)});
    }

    @Override
    public j.a.a.d.f.h_2 b(String systemKey) throws j.a.a.d.f.q.n {
        if (systemKey != null) {
            // Upper-casing uses the English locale so matching doesn't depend on the device
            // language. "WIN32 FTPDMIN" is tested before plain "WIN32", so that server maps to
            // "UNIX" and not "WINDOWS".
            String upperKey = systemKey.toUpperCase(Locale.ENGLISH);
            // Handle freestyle ftpd as UNIX style
            if (upperKey.contains("FREESTYLE FTPD")) {
                return super.b("UNIX");
                // Handle this FTP as Unix system
            } else if (upperKey.contains("WIN32 FTPDMIN")) {
                return super.b("UNIX");
            } else if (upperKey.contains("WIN32")) {
                return super.b("WINDOWS");
            } else if (upperKey.contains("LINUX")) {
                return super.b("UNIX");
            } else if (upperKey.equals("UNKNOWN_SYSTEM_TYPE")) {
                return createFallbackParser();
            }
        }

        // Null keys and unmatched keys go to the parent lookup.
        try {
            return super.b(systemKey);
        } catch (j.a.a.d.f.q.n e) {
            // A failure is reported unless the key is null or one of two reply texts. The fallback
            // parser is returned either way.
            if (systemKey != null && !"CWD command successful.".equals(systemKey)
                    && !systemKey.contains("matches total")) {
                ReportBuilder reportBuilder = Reporter.builder();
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
