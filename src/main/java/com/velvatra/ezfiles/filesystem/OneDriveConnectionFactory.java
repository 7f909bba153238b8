/*
 * Supplies the Graph SDK with HTTP connections. Where SdkVersions.isSdkAtLeast21Gate6() is false,
 * these connections also get an SSLContext whose trust manager accepts chains trusted by a bundled
 * CA certificate or by the system store. The constructor builds that context once through
 * createTrustManager. createFromRequest passes it, possibly null, to every HttpConnection. A
 * failure while building is only logged and leaves sslContext null.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.Context;
import android.content.res.AssetManager;

import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.util.AssertUtils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import com.microsoft.graph.http.IConnection;
import com.microsoft.graph.http.IConnectionFactory;
import com.microsoft.graph.http.IHttpRequest;

public class OneDriveConnectionFactory implements IConnectionFactory {
	private static final Logger LOG = Logger.getLogger("FileManager.OneDriveConnectionFactory");
	/**
	 * Stays null when the SDK gate passes, when no bundled certificate loads, or when setup
	 * throws.
	 */
	private SSLContext sslContext;
	
	public OneDriveConnectionFactory(Context ct) {
		if(!SdkVersions.isSdkAtLeast21Gate6()) {
			try {
				TrustManager tm = createTrustManager(ct);
				if(tm!=null) {
					SSLContext tls = SSLContext.getInstance("TLS");
					tls.init(null, new TrustManager[] { tm },  null);
					sslContext = tls;
				}
			}catch(Exception e) {
				LOG.severe("failed to add certificate");
				e.printStackTrace();
			}
		}
	}

	private static TrustManager createTrustManager(Context ctx) throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
		try {
			KeyStore emptyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with null parameters creates an empty keystore, so it holds only the
			// certificates added below.
			emptyStore.load(null, null);
			AssetManager mgr = ctx.getAssets();
			boolean loaded = false;
			String[] certificates = new String[] { "digicert_global_g2.cer" };
			for(String filename : certificates) {
				CertificateFactory cf = CertificateFactory.getInstance("X.509");
				// An asset that cannot be opened throws IOException, which the outer catch turns
				// into a null result; a certificate that fails to parse is logged and skipped.
				InputStream caInput = new BufferedInputStream(mgr.open(filename));
				try {
					emptyStore.setCertificateEntry(filename, cf.generateCertificate(caInput));
					loaded = true;
					LOG.fine("CA certificate loaded : " + filename);
				}catch(Exception e) {
					LOG.severe("CA certificated load failed : " + filename);
					AssertUtils.debugLog(e.getMessage());
				}finally {
					caInput.close();
				}
			}
			
			// With no certificate loaded there is nothing beyond system trust to add, so no custom
			// manager is built.
			if(!loaded) {
				return null;
			}
			
			String algo = TrustManagerFactory.getDefaultAlgorithm();
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(algo);
			// Initializing with a null keystore yields the platform's default trust store, used as
			// the fallback below.
			tmf.init((KeyStore)null);
			X509TrustManager x509DefaultTm = null;
			// get the default trust manager
			if(tmf.getTrustManagers()!=null) {
				for(TrustManager tm : tmf.getTrustManagers()) {
					if(tm instanceof X509TrustManager) {
						x509DefaultTm = (X509TrustManager) tm;
						break;
					}
				}
			}
			
			tmf = TrustManagerFactory.getInstance(algo);
			tmf.init(emptyStore);
			X509TrustManager x509BundledTm = null;
			if(tmf.getTrustManagers()==null)
				return null;
			
			// get the trust manager backed by the bundled certificates
			for(TrustManager tm : tmf.getTrustManagers()) {
				if(tm instanceof X509TrustManager) {
					x509BundledTm = (X509TrustManager)tm;
					break;
				}
			}
			
			if(x509BundledTm==null)
				return null;
			
			final X509TrustManager bundled = x509BundledTm;
			final X509TrustManager def = x509DefaultTm;
			
			// Checks the bundled store first and asks the default manager only when that check
			// throws; if no default manager was found, the bundled failure is rethrown.
			X509TrustManager tm = new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					try {
						bundled.checkClientTrusted(chain, authType);
					}catch(CertificateException e) {
						if(def==null)
							throw e;
						else
							def.checkClientTrusted(chain, authType);
					}
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					try {
						bundled.checkServerTrusted(chain, authType);
					}catch(CertificateException e) {
						if(def==null)
							throw e;
						else
							def.checkServerTrusted(chain, authType);
					}
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					if(def==null)
						return bundled.getAcceptedIssuers();
					X509Certificate[] c1 = bundled.getAcceptedIssuers();
					X509Certificate[] c2 = def.getAcceptedIssuers();
					// Bundled issuers come first, then the defaults; for example, 1 bundled and
					// 150 default issuers give an array of 151.
					X509Certificate[] certificates = Arrays.copyOf(c1, c1.length+c2.length);
					System.arraycopy(c2, 0, certificates, c1.length, c2.length);
					return certificates;
				}
			};
			
			return tm;
		}catch(IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public IConnection createFromRequest(IHttpRequest request) throws IOException {
		return new HttpConnection(request, sslContext);
	}
}
