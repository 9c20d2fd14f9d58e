/*
 * Makes the key pair and self-signed X.509 certificate the Server serves HTTPS with. The JDK has no
 * public certificate builder, so the certificate is assembled with BouncyCastle's PKIX classes and
 * signed through the JDK's own providers. The key is EC P-256, signed with SHA256withECDSA. The
 * certificate names the given DNS names and IP addresses as subject alternative names; Clients do
 * not rely on them (they pin the fingerprint, see PinnedTls), but they keep the certificate
 * truthful about the machine it belongs to.
 */
package com.ixrelio.tls;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** A fresh key pair with a certificate signed by its own key. */
public final class SelfSignedCertificate {

    private static final String KEY_ALGORITHM = "EC";
    private static final String CURVE = "secp256r1";
    private static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The private key and the certificate that goes with it. */
    public record Generated(PrivateKey privateKey, X509Certificate certificate) {
    }

    private SelfSignedCertificate() {
    }

    /**
     * @param commonName the subject (and issuer) common name
     * @param dnsNames   host names the certificate covers
     * @param ipAddresses IP literals the certificate covers; entries that are not IP literals are skipped
     * @param notBefore  start of validity
     * @param notAfter   end of validity
     */
    public static Generated generate(String commonName, List<String> dnsNames, List<String> ipAddresses,
                                     Instant notBefore, Instant notAfter) throws GeneralSecurityException {
        if (!notAfter.isAfter(notBefore)) {
            throw new GeneralSecurityException("The certificate must end after it starts.");
        }
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        generator.initialize(new ECGenParameterSpec(CURVE), RANDOM);
        KeyPair keys = generator.generateKeyPair();

        X500Name subject = new X500NameBuilder(BCStyle.INSTANCE)
                .addRDN(BCStyle.CN, commonName == null || commonName.isBlank() ? "EBOS Server" : commonName)
                .build();
        // A positive random serial of up to 127 bits, never zero.
        BigInteger serial = new BigInteger(127, RANDOM).setBit(0);

        try {
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                    subject, serial, Date.from(notBefore), Date.from(notAfter), subject, keys.getPublic());

            JcaX509ExtensionUtils extensions = new JcaX509ExtensionUtils();
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            builder.addExtension(Extension.keyUsage, true,
                    new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyAgreement));
            builder.addExtension(Extension.extendedKeyUsage, false,
                    new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            builder.addExtension(Extension.subjectKeyIdentifier, false,
                    extensions.createSubjectKeyIdentifier(keys.getPublic()));

            List<GeneralName> names = new ArrayList<>();
            if (dnsNames != null) {
                for (String dns : dnsNames) {
                    if (dns != null && !dns.isBlank()) {
                        names.add(new GeneralName(GeneralName.dNSName, dns.trim()));
                    }
                }
            }
            if (ipAddresses != null) {
                for (String ip : ipAddresses) {
                    if (ip != null && isIpLiteral(ip.trim())) {
                        try {
                            names.add(new GeneralName(GeneralName.iPAddress, ip.trim()));
                        } catch (IllegalArgumentException notAnAddress) {
                            // Left out: the text only looked like an address.
                        }
                    }
                }
            }
            if (!names.isEmpty()) {
                builder.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(names.toArray(new GeneralName[0])));
            }

            ContentSigner signer = new JcaContentSignerBuilder(SIGNATURE_ALGORITHM).build(keys.getPrivate());
            X509CertificateHolder holder = builder.build(signer);
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(holder);
            // A certificate that does not verify against its own key is never handed out.
            certificate.verify(keys.getPublic());
            return new Generated(keys.getPrivate(), certificate);
        } catch (IOException | OperatorCreationException e) {
            throw new GeneralSecurityException("Could not create the certificate: " + e.getMessage(), e);
        }
    }

    /** Dotted IPv4 or colon IPv6 text, checked without any name lookup. */
    private static boolean isIpLiteral(String value) {
        if (value.isEmpty()) {
            return false;
        }
        if (value.indexOf(':') >= 0) {
            return value.matches("[0-9A-Fa-f:.]+");
        }
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            if (!part.matches("\\d{1,3}") || Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
