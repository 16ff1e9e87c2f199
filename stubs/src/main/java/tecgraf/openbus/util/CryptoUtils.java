// Stand-in for the OpenBus SDK's CryptoUtils: reads DER keys and certificates and ciphers with RSA.
package tecgraf.openbus.util;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;

public class CryptoUtils {
    public static RSAPrivateKey readPrivateKey(String path) throws GeneralSecurityException, IOException {
        return (RSAPrivateKey) KeyFactory.getInstance("RSA")
                .generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(Paths.get(path))));
    }

    public static X509Certificate readCertificate(String path) throws CertificateException, FileNotFoundException {
        try (FileInputStream in = new FileInputStream(path)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (FileNotFoundException | CertificateException e) {
            throw e;
        } catch (IOException e) {
            throw new CertificateException(e);
        }
    }

    public static byte[] crypt(int mode, Key key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        return cipher.doFinal(data);
    }
}
