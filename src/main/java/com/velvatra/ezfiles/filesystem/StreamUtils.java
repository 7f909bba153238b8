/*
 * Copies bytes between streams with optional progress reports and cancellation checks every 256
 * KiB, and wraps a byte array as a reopenable stream source. copy, copyToFile and readBytes all go
 * through copyWithProgress into copyLoop, which reads 8 KiB at a time. Cancellation surfaces as
 * BareException, which copy turns into -1 and copyToFile answers by deleting the partial file.
 */
package com.velvatra.ezfiles.filesystem;

import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.util.Cancellable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	
	/**
	 * Swallows checked exceptions from close but lets runtime exceptions propagate; null is
	 * ignored.
	 */
	public static void closeQuietly(Closeable closeable){
		if(closeable != null){
			try{
				closeable.close();
			}
			catch(RuntimeException e){
				throw e;
			}
			catch(Exception ignore){
				
			}
		}
	}
	
	/**
	 * Copies without progress or cancellation; returns the byte count, or -1 if a BareException
	 * occurs.
	 */
	public static long copy(InputStream iStream, OutputStream oStream) throws IOException{
		try{
			return copyWithProgress(iStream, oStream, -1, null, null);
		}
		catch(BareException ignore){
			return -1;
		}
	}

	public static long copyWithProgress(final InputStream inStream, final OutputStream outStream, final long size, final Cancellable cancellable, final ProgressCallback progressCallback) throws BareException, IOException{
		return copyLoop(inStream, outStream, size, new byte[8192], false, cancellable, progressCallback);
	}

	/**
	 * Reads until end of stream, writing each chunk and returning the total bytes written; the
	 * buffer length sets the read size. When withIStreamProgress is set and the input exposes
	 * compression statistics, progress reports its compressed count instead of the total.
	 */
	public static long copyLoop(final InputStream inStream, final OutputStream outStream, final long size, final byte[] buf, boolean withIStreamProgress, final Cancellable cancellable, final ProgressCallback progressCallback) throws BareException, IOException{
		long last = 0;
		long total = 0;

		// progress is reported and cancellation checked every 256 KiB
		final long period = 256 * 1024;

        for(;;){
            final int read = inStream.read(buf);

            if(read < 0) break;
            // A zero-byte read is retried after a 5 ms pause rather than treated as end of stream.
            if(read == 0){
                try{
                    Thread.sleep(5);
                }
                catch(InterruptedException ignore){}
                continue;
            }

            outStream.write(buf, 0, read);
            total += read;

            // Example: with an 8192-byte buffer and full reads, the first checkpoint comes after
            // 32 reads, at 262144 bytes.
            if(total - last >= period){
                if(progressCallback != null) {
					// When requested, report that stream's compressed count in place of the written
					// total.
					if (withIStreamProgress && inStream instanceof org.apache.commons.compress.utils.InputStreamStatistics) {
						progressCallback.onProgress(((org.apache.commons.compress.utils.InputStreamStatistics) inStream).getCompressedCount(), size);
					} else
						progressCallback.onProgress(total, size);
				}
                // Cancellation is checked only at these checkpoints, so data written since the
                // last one stays in the output.
                if(cancellable != null && cancellable.isCancelled()) {
                	throw new BareException();
				}
                last = total;
            }
        }
		outStream.flush();

		// A final report gives the exact total even when it is below one period.
		if(progressCallback != null) progressCallback.onProgress(total, size);
		return total;
    }

	public static StreamSource fromBytes(final byte[] buffer){
		return new StreamSource(){
			@Override
			public InputStream open(long position) throws FileException{
				try{
					InputStream inputStream = new ByteArrayInputStream(buffer);
					if(position > 0) inputStream.skip(position);
					return inputStream;
				}
				catch(IOException e){
					throw new FileException(e);
				}
			}

			@Override
			public boolean isSeekable(){
				return true;
			}
		};
	}
	
	public static void copyToFile(InputStream inputStream, File outputFile, long fileSize, Cancellable cancellable) throws IOException, BareException {
		OutputStream outputStream = null;
		try{
			outputStream = new FileOutputStream(outputFile);
			copyWithProgress(inputStream, outputStream, fileSize, cancellable, null);
		}
		catch(BareException e){
			// The output is closed before deleting so the partial file can be removed; the finally
			// block closes it again, which closeQuietly tolerates.
			closeQuietly(outputStream);
			if(outputFile.exists()) outputFile.delete();
			throw e;
		}
		finally{
			// Both streams are closed on every path, including the input the caller passed in.
			closeQuietly(inputStream);
			closeQuietly(outputStream);
		}
	}

	public static byte[] readBytes(InputStream inputStream, int fileSize) throws IOException{
		// fileSize is only the initial buffer capacity; the array holds however many bytes were
		// read, and a negative size throws IllegalArgumentException.
		ByteArrayOutputStream array = new ByteArrayOutputStream(fileSize);
		StreamUtils.copy(inputStream, array);
		return array.toByteArray();
	}
}
