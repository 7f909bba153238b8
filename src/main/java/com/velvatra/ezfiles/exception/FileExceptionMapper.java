/*
 * Turns arbitrary exceptions into FileException subtypes, with the file path as the new message
 * and the original exception as the cause. mapException first looks for errno names or fixed
 * phrases in the message, then hands off to wrapException. wrapException detects network failures
 * on the exception or anywhere in its cause chain, then recognises SMB timeout messages. Anything
 * that matches none of these becomes a plain FileException.
 */
package com.velvatra.ezfiles.exception;

import jcifs.smb.SmbException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * File exception related handlers that can be used to determine an EzFile exception from an exception of some other source.
 */
public class FileExceptionMapper {
    public static FileException mapException(String filePath, Exception e) {
        // A null message skips every text check, which leaves only the type-based tests in
        // wrapException.
        String msg = e.getMessage();
        if (msg != null) {
            // Checks run in order and the first match wins, so a message that holds both ENOSPC
            // and EACCES gives NoSpaceException. Example: "write failed: ENOSPC (No space left on
            // device)" maps to NoSpaceException.
            if (msg.contains("ENOSPC"))
                return new NoSpaceException(filePath, e);
            if (msg.contains("EACCES"))
                return new PermissionDeniedException(filePath, e);
            if (msg.contains("EINVAL"))
                return new InvalidArgumentException(filePath, e);
            if (msg.contains("EFBIG"))
                return new FileTooLargeException(filePath, e);
            if (msg.contains("EROFS"))
                return new ReadOnlyFileException(filePath, e);
            if (msg.contains("Read-only file system"))
                return new ReadOnlyFileException(filePath, e);
            // Encryption is reported only for this zip exception type; other exceptions with the
            // same text fall through to wrapException.
            if (e instanceof org.apache.commons.compress.archivers.zip.UnsupportedZipFeatureException) {
                if (msg.contains("unsupported feature encryption used"))
                    return new EncryptedFileException(filePath, e);
            }
        }
        return wrapException(filePath, e);
    }

    public static FileException wrapException(String filePath, Exception e) {
        if (isNetworkError(e))
            return new NetworkException(filePath, e);
        if (e instanceof com.dropbox.core.NetworkIOException)
            return new NetworkException(filePath, e);
        // Walks the cause chain. A SocketTimeoutException nested two levels down still yields
        // NetworkException, which wraps the outer exception e, not the cause it found.
        Throwable caused = e.getCause();
        while (caused != null) {
            if (isNetworkError(caused))
                return new NetworkException(filePath, e);
            // Stops if a throwable reports itself as its own cause, so the walk does not revisit
            // it.
            if (caused == caused.getCause())
                break;
            caused = caused.getCause();
        }

        if (e instanceof com.hierynomus.protocol.transport.TransportException) {
            if (e.getMessage() != null && e.getMessage().contains("Timeout expired")) {
                return new NetworkException(filePath, e);
            }
        } else if (e instanceof SmbException) {
            SmbException ex = (SmbException) e;
            // This substring lacks the trailing " to" that direct TransportException instances must
            // contain.
            if (ex.getRootCause() instanceof jcifs.util.transport.TransportException) {
                Throwable cause = ex.getRootCause();
                if (cause.getMessage() != null && cause.getMessage().contains("timedout waiting for response")) {
                    return new NetworkException(filePath, e);
                }
            }
        } else if (e instanceof jcifs.util.transport.TransportException) {
            if (e.getMessage() != null && e.getMessage().contains("timedout waiting for response to")) {
                return new NetworkException(filePath, e);
            }
        }
        return new FileException(filePath, e);
    }

    private static boolean isNetworkError(Throwable e) {
        if (e instanceof SocketException)
            return true;
        // SocketTimeoutException is not a SocketException subclass, so it needs its own test.
        if (e instanceof SocketTimeoutException)
            return true;
        if (e instanceof UnknownHostException)
            return true;
        if (e instanceof SSLException)
            return true;
        return false;
    }
}
