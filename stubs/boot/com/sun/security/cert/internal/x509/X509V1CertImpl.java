/*
 * Stand-in for the JDK's missing javax.security.cert implementation (Android has one, JDK 17 does
 * not): javax.security.cert.X509Certificate.getInstance loads this class by name from the boot
 * class path. It wraps a java.security.cert.X509Certificate and prints its DNs as RFC 1779 names.
 * Compiled into target/boot by the build and put on surefire's -Xbootclasspath/a.
 */
package com.sun.security.cert.internal.x509;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.util.Date;

import javax.security.auth.x500.X500Principal;
import javax.security.cert.CertificateEncodingException;
import javax.security.cert.CertificateException;
import javax.security.cert.CertificateExpiredException;
import javax.security.cert.CertificateNotYetValidException;
import javax.security.cert.X509Certificate;

public class X509V1CertImpl extends X509Certificate {
    private final java.security.cert.X509Certificate cert;

    public X509V1CertImpl(byte[] encoded) throws CertificateException {
        this(new ByteArrayInputStream(encoded));
    }

    public X509V1CertImpl(InputStream in) throws CertificateException {
        try {
            cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(in);
        } catch (java.security.cert.CertificateException e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public byte[] getEncoded() throws CertificateEncodingException {
        try {
            return cert.getEncoded();
        } catch (java.security.cert.CertificateEncodingException e) {
            throw new CertificateEncodingException(e.getMessage());
        }
    }

    /**
     * Any failure becomes CertificateException here, whereas the JDK's class lets
     * NoSuchAlgorithmException, InvalidKeyException, NoSuchProviderException and
     * SignatureException through.
     */
    public void verify(PublicKey key) throws CertificateException {
        try {
            cert.verify(key);
        } catch (Exception e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException {
        try {
            cert.verify(key, sigProvider);
        } catch (Exception e) {
            throw new CertificateException(e.getMessage());
        }
    }

    public String toString() {
        return cert.toString();
    }

    public PublicKey getPublicKey() {
        return cert.getPublicKey();
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException {
        checkValidity(new Date());
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException {
        try {
            cert.checkValidity(date);
        } catch (java.security.cert.CertificateExpiredException e) {
            throw new CertificateExpiredException(e.getMessage());
        } catch (java.security.cert.CertificateNotYetValidException e) {
            throw new CertificateNotYetValidException(e.getMessage());
        }
    }

    public int getVersion() {
        return cert.getVersion() - 1;
    }

    public BigInteger getSerialNumber() {
        return cert.getSerialNumber();
    }

    public Principal getIssuerDN() {
        return rfc1779(cert.getIssuerX500Principal());
    }

    public Principal getSubjectDN() {
        return rfc1779(cert.getSubjectX500Principal());
    }

    /**
     * Unlike the JDK's DNs, this Principal keeps Object's equals, so two calls never return equal
     * names.
     */
    private static Principal rfc1779(X500Principal principal) {
        final String name = principal.getName(X500Principal.RFC1779);
        return new Principal() {
            public String getName() {
                return name;
            }

            public String toString() {
                return name;
            }
        };
    }

    public Date getNotBefore() {
        return cert.getNotBefore();
    }

    public Date getNotAfter() {
        return cert.getNotAfter();
    }

    public String getSigAlgName() {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID() {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams() {
        return cert.getSigAlgParams();
    }
}
