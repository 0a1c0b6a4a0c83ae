/*
 * Creates, once per process, an RSA key pair and a self-signed certificate held in static fields,
 * and turns them into a TLS server socket factory. While building the certificate it stores the
 * encoded public key as a pin. isLocalhostCertificate and needCustomTrustManagers compare a
 * presented certificate's public key with that pin. validateSystemTrust picks the trust managers
 * captured from the local key store when the leaf matches the pin, and the platform default trust
 * managers otherwise. Until createSecuredSocketFactory has run, the pin is null and no certificate
 * matches it.
 */
package com.sap.cloud4custex.security;

import android.content.Context;
import android.net.http.SslCertificate;
import android.os.Build;

import com.sap.cloud4custex.logger.ExLOG;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x500.X500NameBuilder;
import org.spongycastle.asn1.x500.style.BCStyle;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.Time;
import org.spongycastle.cert.X509CertificateHolder;
import org.spongycastle.cert.X509v3CertificateBuilder;
import org.spongycastle.cert.jcajce.JcaX509CertificateConverter;
import org.spongycastle.jce.provider.BouncyCastleProvider;
import org.spongycastle.operator.ContentSigner;
import org.spongycastle.operator.OperatorCreationException;
import org.spongycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Provide helper methods in generating the necessary certificates and in
 * validating certificates
 */
public class SecurityUtil {

	/**
	 * Years added to the creation time to get the certificate's end date.
	 */
	private static final Integer EXPIRATION_YEAR = 100;
	/**
	 * Encoded public key of the generated pair; stays null until the first certificate is built.
	 */
	private static byte[] certificatePublicKey = null;
	/**
	 * Replaced on every createSecuredSocketFactory call and read by validateSystemTrust.
	 */
	private static TrustManager[] trustManagers = null;
	private static KeyPair keyPair = null;
	/**
	 * Generated together with keyPair; a non-null value marks both as ready.
	 */
	private static X509Certificate certificate = null;

	/**
	 * Implementation of createSecuredSocketFactory : generates a self-signed
	 * certificate once for the process and returns a server socket factory that uses it,
	 * so the local servers (9043, 9044) share the key that getCertificatePinForLocalhost gives
	 */
	public static SSLServerSocketFactory createSecuredSocketFactory(
			Context context) throws IOException, CertificateException,
			NoSuchAlgorithmException, KeyStoreException,
			UnrecoverableKeyException, KeyManagementException,
			NoSuchProviderException {
		// Only the first call generates keys, so every later factory serves the same certificate
		// and the pin stays valid.
		if (certificate == null) {
			keyPair = generateKeyPair("RSA");
			certificate = generateCertificate(keyPair);
		}

		// On the first call, generateCertificate has already registered the SpongyCastle provider,
		// which is looked up here as "SC". Loading with null creates an empty in-memory store.
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType(), "SC");
		keyStore.load(null, null);
		keyStore.setKeyEntry("c4c_cert", keyPair.getPrivate(), null,
				new X509Certificate[] { certificate });

		KeyManagerFactory keyManagerFactory = KeyManagerFactory
				.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, null);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
		// Trust managers built from this store trust exactly the self-signed certificate.
		tmf.init(keyStore);

		trustManagers = tmf.getTrustManagers();

		SSLContext ctx = SSLContext.getInstance("TLS");
		// Only key managers are given; null trust managers and random source leave the platform
		// defaults.
		ctx.init(keyManagerFactory.getKeyManagers(), null, null);

		return ctx.getServerSocketFactory();
	}

	/**
	 * Implementation of generateKeyPair : generate key
	 *
	 * @param algo the key algorithm
	 */
	private static KeyPair generateKeyPair(final String algo) {
        KeyPairGenerator keyGen = null;
		try {
			keyGen = KeyPairGenerator.getInstance(algo);
		} catch (final NoSuchAlgorithmException nae) {
            ExLOG.e("SecurityUtil:generateKeyPair:NoSuchAlgorithmException " + nae, "Unable to get instance of algo " + algo);
        }
		// 2048-bit keys seeded from a fresh SecureRandom.
		keyGen.initialize(2048, new SecureRandom());
		return keyGen.genKeyPair();
	}

	/**
	 * Implementation of generateCertificate : generates certificate
	 * @param pair the keypair
	 */
	private static X509Certificate generateCertificate(final KeyPair pair) throws CertificateException {
		final Date from = new Date();
		final Calendar cal = Calendar.getInstance();
		cal.setTime(from);
		// For example, a certificate made now runs until the same instant 100 years later.
		cal.add(Calendar.YEAR, EXPIRATION_YEAR);
		final Date to = cal.getTime();

		// The English locale keeps the encoded times independent of the device locale.
		final Time certificateStartTime = new Time(from, Locale.ENGLISH);
		final Time certificateEndTime = new Time(to, Locale.ENGLISH);

		final X500NameBuilder subjectBuilder = new X500NameBuilder(BCStyle.INSTANCE);
		subjectBuilder.addRDN(BCStyle.O, "SAP");
		subjectBuilder.addRDN(BCStyle.OU, "C4C");
		final X500Name subjectName = subjectBuilder.build();
		// Side effect: this is where the pin returned by getCertificatePinForLocalhost is set.
		certificatePublicKey = pair.getPublic().getEncoded();
		SubjectPublicKeyInfo publicKeyInfo = SubjectPublicKeyInfo.getInstance(certificatePublicKey);
        // Issuer and subject are the same name, which makes the certificate self-signed; the
        // serial number is a random long.
        X509v3CertificateBuilder builder = new X509v3CertificateBuilder(
				subjectName,
				BigInteger.valueOf(new SecureRandom().nextLong()),
				certificateStartTime,
				certificateEndTime,
				subjectName,
				publicKeyInfo
		);

		ContentSigner contentSigner = null;
		try {
			// addProvider leaves an already-registered provider in place, so repeated calls add
			// nothing.
			Security.addProvider(new BouncyCastleProvider());
			contentSigner = new JcaContentSignerBuilder("SHA256WithRSAEncryption")
			        .setProvider("SC").build(pair.getPrivate());
		} catch (OperatorCreationException e) {
		    ExLOG.e("SecurityUtil:generateCertificate:OperatorCreationException " + e, "Unable to prepare signature");
        }

        X509CertificateHolder certificateHolder = builder.build(contentSigner);

		return new JcaX509CertificateConverter().setProvider("SC").getCertificate(certificateHolder);
	}

	public static byte[] getCertificatePinForLocalhost() {
		// Returns the field array itself, or null before any certificate exists.
		return certificatePublicKey;
	}

	/**
	 * Whether a certificate a WebView reports is the local servers' own: its public key is the
	 * one generated here.
	 */
	public static boolean isLocalhostCertificate(final SslCertificate sslCertificate) {
		try {
			// getX509Certificate needs API 29; before it, the certificate is only in the saved state
			X509Certificate certificate = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? sslCertificate.getX509Certificate()
					: (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
							SslCertificate.saveState(sslCertificate).getByteArray("x509-certificate")));
			// Only public keys are compared, so a certificate with the same key but other fields
			// still matches.
			return certificate != null && Arrays.equals(certificate.getPublicKey().getEncoded(), getCertificatePinForLocalhost());
		} catch (final CertificateException e) {
			ExLOG.e("SecurityUtil:isLocalhostCertificate:CertificateException " + e, e.getMessage());
			return false;
		}
	}

	/**
	 * Implementation of validateSystemTrust : validates the certificate against the system
	 * default trust manager
	 *
	 * @param certificates all the certs
	 * @param algo the authentication type
	 */
	public static boolean validateSystemTrust(final X509Certificate[] certificates, final String algo) {

		//The system doesn't know the C4C certificate public key. Need to use our
		//own trust manager.
		TrustManager[] targetTrustManagers = null;
		try {
			// A leaf carrying the pinned key is checked only against the locally built trust
			// managers.
			if (needCustomTrustManagers(certificates)) {
				targetTrustManagers = trustManagers;
			} else {
				final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null key store selects the system's default trusted roots.
				tmf.init((KeyStore) null);
				targetTrustManagers = tmf.getTrustManagers();
			}
			// Null when the local path is taken before any factory was created, which ends in
			// false.
			if (targetTrustManagers != null) {
				// Every manager must accept the chain; the first rejection throws and the method
				// returns false.
				for (final TrustManager trustManager : targetTrustManagers) {
					((X509TrustManager) trustManager).checkServerTrusted(certificates, algo);
				}
				return true;
			}
		} catch (final CertificateException e) {
		    ExLOG.e("SecurityUtil:validateSystemTrust:CertificateException " + e, e.getMessage());
		} catch (final NoSuchAlgorithmException e) {
		    ExLOG.e("SecurityUtil:validateSystemTrust:NoSuchAlgorithmException " + e, e.getMessage());
		} catch (final KeyStoreException e) {
            ExLOG.e("SecurityUtil:validateSystemTrust:KeyStoreException " + e, e.getMessage());
		}
		return false;
	}

	private static boolean needCustomTrustManagers(final X509Certificate[] certificates) {
		// Only the first, leaf certificate of the chain is compared with the pin.
		final X509Certificate c4cServerCertificate = certificates[0];
		return (c4cServerCertificate != null && Arrays.equals(c4cServerCertificate.getPublicKey().getEncoded(), getCertificatePinForLocalhost()));

	}
}
