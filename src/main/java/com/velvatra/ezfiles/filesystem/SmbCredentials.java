package com.velvatra.ezfiles.filesystem;

import com.hierynomus.smbj.auth.AuthenticationContext;

/**
 * The result of a successful SMB logon: the SMB1 (jcifs) authentication, the SMB2 (smbj)
 * authentication with the server address it was checked against, and which protocols work.
 * host is the base URL ("smb://server[:port]") that provider paths are appended to.
 */
public class SmbCredentials {
    jcifs.smb.NtlmPasswordAuthentication auth;
    AuthenticationContext smb2Auth;
    SmbFileHelper.SmbProtocol protocol;
    String host;
    String serverHost;
    int port;

    /** SMB2 only. */
    public SmbCredentials(AuthenticationContext smb2Auth, String serverHost, int port) {
        this.smb2Auth = smb2Auth;
        this.serverHost = serverHost;
        this.port = port;
        this.protocol = SmbFileHelper.SmbProtocol.SMB2;
        setUrl(port > 0 ? "smb://" + serverHost + ":" + port : "smb://" + serverHost);
    }

    /** SMB2 and SMB1. */
    public SmbCredentials(AuthenticationContext smb2Auth, String serverHost, int port, jcifs.smb.NtlmPasswordAuthentication auth) {
        this(smb2Auth, serverHost, port);
        this.auth = auth;
        this.protocol = SmbFileHelper.SmbProtocol.SMB1AND2;
    }

    /** SMB1 only. */
    public SmbCredentials(jcifs.smb.NtlmPasswordAuthentication auth) {
        this.auth = auth;
        this.protocol = SmbFileHelper.SmbProtocol.SMB1;
    }

    public void setUrl(String url) {
        this.host = url;
    }

    public String getUrl() {
        return host;
    }
}
