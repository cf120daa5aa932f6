// Stand-in for Android's system CA key store ("AndroidCAStore"), which the Robolectric host lacks.
// It serves the JDK's trusted roots, read-only, under "system:" aliases as a device does. The start
// and the tests register it with install().
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public final class SystemCaProvider extends Provider {
    public SystemCaProvider() {
        super("StandInAndroidCAStore", "1.0", "JDK trusted roots as Android's system CA store");
        put("KeyStore.AndroidCAStore", Spi.class.getName());
    }

    public static synchronized void install() {
        if (Security.getProvider("StandInAndroidCAStore") == null) {
            Security.addProvider(new SystemCaProvider());
        }
    }

    public static final class Spi extends KeyStoreSpi {
        private final Map<String, Certificate> anchors = new TreeMap<>();

        @Override
        public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
            File cacerts = new File(System.getProperty("java.home"), "lib/security/cacerts");
            try (InputStream input = new FileInputStream(cacerts)) {
                KeyStore roots = KeyStore.getInstance(KeyStore.getDefaultType());
                roots.load(input, null);
                anchors.clear();
                for (String alias : Collections.list(roots.aliases())) {
                    Certificate certificate = roots.getCertificate(alias);
                    if (!(certificate instanceof X509Certificate)) continue;
                    // The number in each alias is Java's hashCode of the certificate's subject,
                    // unlike a device, where it is the OpenSSL subject-name hash that also names
                    // the certificate's file, so aliases here will not match a device's.
                    int hash = ((X509Certificate) certificate).getSubjectX500Principal().hashCode();
                    String name = String.format("system:%08x", hash);
                    int index = 0;
                    while (anchors.containsKey(name + "." + index)) index++;
                    anchors.put(name + "." + index, certificate);
                }
            } catch (java.security.GeneralSecurityException error) {
                throw new java.io.IOException(error);
            }
        }

        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(anchors.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return anchors.containsKey(alias); }
        @Override public int engineSize() { return anchors.size(); }
        @Override public Certificate engineGetCertificate(String alias) { return anchors.get(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return anchors.containsKey(alias); }
        @Override public boolean engineIsKeyEntry(String alias) { return false; }
        @Override public Key engineGetKey(String alias, char[] password) { return null; }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        /**
         * Every stored root reports the epoch as its creation date, whereas a device reports the
         * modification time of the certificate's file.
         */
        @Override public Date engineGetCreationDate(String alias) { return anchors.containsKey(alias) ? new Date(0) : null; }

        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            for (Map.Entry<String, Certificate> entry : anchors.entrySet()) {
                if (entry.getValue().equals(certificate)) return entry.getKey();
            }
            return null;
        }

        @Override public void engineSetKeyEntry(String a, Key k, char[] p, Certificate[] c) { throw new UnsupportedOperationException("read-only"); }
        @Override public void engineSetKeyEntry(String a, byte[] k, Certificate[] c) { throw new UnsupportedOperationException("read-only"); }
        @Override public void engineSetCertificateEntry(String a, Certificate c) { throw new UnsupportedOperationException("read-only"); }
        @Override public void engineDeleteEntry(String a) { throw new UnsupportedOperationException("read-only"); }
        @Override public void engineStore(OutputStream s, char[] p) { throw new UnsupportedOperationException("read-only"); }
    }
}
