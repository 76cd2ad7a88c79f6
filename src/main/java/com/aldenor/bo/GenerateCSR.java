/*
 * Creates a 2048-bit RSA key pair as soon as an instance is constructed, using either the default
 * JCA provider lookup or a given provider. It exposes the public key, its encoded bytes and the
 * private key. Each getInstance call builds a new instance and stores it in the static gcsr,
 * replacing the previous one, so earlier key pairs survive only through references that callers
 * keep.
 */
package com.aldenor.bo;

import com.aldenor.util.MyLogger;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;

/******************************************************************************
 * @Description: This Class used for Generating KeyPair. 
 ******************************************************************************/
public class GenerateCSR {

	private PublicKey publicKey = null;
	private PrivateKey privateKey = null;
	private KeyPairGenerator keyGen = null;
	private static GenerateCSR gcsr = null;
	private KeyPair keyPair = null;

	private GenerateCSR() {
		try {
			keyGen = KeyPairGenerator.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		keyGen.initialize(2048, new SecureRandom());
		keyPair = keyGen.generateKeyPair();
		publicKey = keyPair.getPublic();
		privateKey = keyPair.getPrivate();

	}

	/**
	 * If the provider has no RSA algorithm, the error is rethrown as the unchecked
	 * ProviderException, so callers see no checked exception.
	 */
	private GenerateCSR(Provider provider) {
		try {
			keyGen = KeyPairGenerator.getInstance("RSA",provider);
		} catch (NoSuchAlgorithmException e) {
			throw new ProviderException(e);
		}
		keyGen.initialize(2048, new SecureRandom());
		keyPair = keyGen.generateKeyPair();
		publicKey = keyPair.getPublic();
		privateKey = keyPair.getPrivate();

	}

	public static GenerateCSR getInstance(Provider provider) {
		// The provider is dereferenced for logging, so it must not be null.
		MyLogger.log("---- generating key pair for provider:"+provider.getName());
		gcsr = new GenerateCSR(provider);
		return gcsr;
	}

	public static GenerateCSR getInstance() {
		gcsr = new GenerateCSR();
		return gcsr;
	}

	public byte[] getEnocdedPublicKey() {

		// For RSA keys, getEncoded returns the X.509 SubjectPublicKeyInfo DER bytes.
		return publicKey.getEncoded();
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

}
