/*
 * Builds PKCS#10 certificate signing requests with Bouncy Castle. GenerateV2CmCSR takes a
 * caller-supplied key pair, subject DN string and email address, signs the request with
 * SHA256withRSA and returns it as PEM text. main runs the same steps standalone with a freshly
 * generated 2048-bit RSA key and fixed example names, then prints the result.
 */
package com.aldenor;

import java.io.StringWriter;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;

public class GetV2CmCsr {
    /**
     * v2CmUserCN must parse as an X.500 name string such as "CN=Name,O=Unit", or X500Name throws.
     * priKey must be the RSA key matching pubKey because the signer is SHA256withRSA. Any failure
     * propagates to the caller as the declared Exception.
     */
    public static String GenerateV2CmCSR(String v2CmUserCN,String Rfc822Name,PublicKey pubKey,PrivateKey priKey) throws Exception {
        // Add BouncyCastle provider
        Security.addProvider(new BouncyCastleProvider());
        
        // Subject Distinguished Name (DN)
        X500Name x500Name = new X500Name(v2CmUserCN);
        // Create CSR builder
        JcaPKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(x500Name, pubKey);
        
        // Subject Alternative Name (SAN)
        GeneralNames subjectAltNames = new GeneralNames(new GeneralName(GeneralName.rfc822Name, Rfc822Name));
        
        // Add SAN extension
        p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new Extensions(new Extension(Extension.subjectAlternativeName, false, subjectAltNames.getEncoded())));
        
        // Content signer
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
        
        // Build CSR
        PKCS10CertificationRequest csr = p10Builder.build(csBuilder.build(priKey));
        
        // Write CSR as PEM text
        PemObject pemCSR = new PemObject("CERTIFICATE REQUEST", csr.getEncoded());
        // The PEM text includes the BEGIN/END CERTIFICATE REQUEST armour lines. The PEM writer
        // buffers its output, so it must be closed, which flushes it, before toString() reads the
        // buffer. Closing the StringWriter itself has no effect on its contents.
        StringWriter stringWriter = new StringWriter();
        JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter);
        pemWriter.writeObject(pemCSR);
        pemWriter.close();
        stringWriter.close();
        // The PEM is also echoed to standard output on every call.
        System.out.println(stringWriter.toString());
        
        return stringWriter.toString();
    }
    
    public static void main(String[] args) throws Exception {
        
        // Add BouncyCastle provider
        Security.addProvider(new BouncyCastleProvider());
        
        // Key pair generation
        KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");
        // The BC provider registered just above must exist for getInstance(..., "BC") to succeed;
        // otherwise NoSuchProviderException is thrown.
        keyPairGenerator.initialize(2048, new SecureRandom());
        KeyPair keyPair = keyPairGenerator.generateKeyPair();
        
        // Subject Distinguished Name (DN)
        X500Name x500Name = new X500Name("CN=example.com");
        
        // Create CSR builder
        JcaPKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(x500Name, keyPair.getPublic());
        
        // Subject Alternative Name (SAN)
        GeneralNames subjectAltNames = new GeneralNames(new GeneralName(GeneralName.rfc822Name, "user@example.com"));
        
        // Add SAN extension
        p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest,
                new Extensions(new Extension(Extension.subjectAlternativeName, false, subjectAltNames.getEncoded())));
        
        // Content signer
        JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");
        
        // Build CSR
        PKCS10CertificationRequest csr = p10Builder.build(csBuilder.build(keyPair.getPrivate()));
        
        // Write CSR as PEM text
        StringWriter stringWriter = new StringWriter();
        // try-with-resources closes and so flushes the PEM writer before the buffer is printed.
        // Here the CSR object is written directly rather than wrapped in a PemObject.
        try (JcaPEMWriter pemWriter = new JcaPEMWriter(stringWriter)) {
            pemWriter.writeObject(csr);
        }
        System.out.println(stringWriter);
    }
}
