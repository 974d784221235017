/*
 * Keys live in one static in-memory map that all Store instances share, and they are lost with the
 * JVM, while a device keeps them across processes.
 */
package com.evrivel.mobile.eossdk.stubs;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric does not have: a
 * KeyStore of AES keys kept in memory by alias, and an AES KeyGenerator that makes a key of the
 * KeyGenParameterSpec's size and keeps it under the spec's alias. Whoever plays the device calls
 * {@link #install()} before the SDK opens its keychain, as a device has the provider.
 */
public final class AndroidKeyStoreStub extends Provider
{
	public static final String NAME = "AndroidKeyStore";

	private static final Map<String, SecretKey> Keys = new ConcurrentHashMap<>();

	private AndroidKeyStoreStub()
	{
		super(NAME, "1.0", "In-memory stand-in for the device key store");
		putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null)
		{
			@Override
			public Object newInstance(Object constructorParameter)
			{
				return new Store();
			}
		});
		putService(new Service(this, "KeyGenerator", "AES", Generator.class.getName(), null, null)
		{
			@Override
			public Object newInstance(Object constructorParameter)
			{
				return new Generator();
			}
		});
	}

	/**
	 * Installs the provider JVM-wide, in place of an earlier copy (from another class loader).
	 */
	public static void install()
	{
		Security.removeProvider(NAME);
		Security.insertProviderAt(new AndroidKeyStoreStub(), 1);
	}

	public static final class Generator extends KeyGeneratorSpi
	{
		private String Alias;
		/**
		 * This stub makes 256-bit keys when the spec gives no size, while the device's AES
		 * generator defaults to 128 bits.
		 */
		private int KeySize = 256;
		private SecureRandom Random = new SecureRandom();

		@Override
		protected void engineInit(AlgorithmParameterSpec Spec, SecureRandom InRandom)
		{
			// KeyGenParameterSpec is read by reflection: it may come from another class loader.
			try
			{
				// Purposes, block modes and paddings in the spec are ignored, so keys work with
				// any mode, unlike on a device.
				Alias = (String)Spec.getClass().getMethod("getKeystoreAlias").invoke(Spec);
				int Size = (Integer)Spec.getClass().getMethod("getKeySize").invoke(Spec);
				if (Size > 0)
				{
					KeySize = Size;
				}
			}
			catch (ReflectiveOperationException e)
			{
				throw new IllegalArgumentException("Not a KeyGenParameterSpec: " + Spec, e);
			}
			if (InRandom != null)
			{
				Random = InRandom;
			}
		}

		@Override
		protected void engineInit(SecureRandom InRandom)
		{
			throw new IllegalStateException("A KeyGenParameterSpec with an alias is needed");
		}

		@Override
		protected void engineInit(int Size, SecureRandom InRandom)
		{
			throw new IllegalStateException("A KeyGenParameterSpec with an alias is needed");
		}

		@Override
		protected SecretKey engineGenerateKey()
		{
			if (Alias == null)
			{
				throw new IllegalStateException("Not initialized");
			}
			byte[] Bytes = new byte[KeySize / 8];
			Random.nextBytes(Bytes);
			// Here getEncoded gives the key bytes, while a key from the device key store gives
			// null.
			SecretKey Key = new SecretKeySpec(Bytes, "AES");
			Keys.put(Alias, Key);
			return Key;
		}
	}

	public static final class Store extends KeyStoreSpi
	{
		@Override
		public Key engineGetKey(String Alias, char[] Password)
		{
			return Keys.get(Alias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String Alias)
		{
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String Alias)
		{
			return null;
		}

		@Override
		public Date engineGetCreationDate(String Alias)
		{
			return Keys.containsKey(Alias) ? new Date() : null;
		}

		@Override
		public void engineSetKeyEntry(String Alias, Key Key, char[] Password, Certificate[] Chain)
		{
			Keys.put(Alias, new SecretKeySpec(Key.getEncoded(), Key.getAlgorithm()));
		}

		@Override
		public void engineSetKeyEntry(String Alias, byte[] Key, Certificate[] Chain)
		{
			Keys.put(Alias, new SecretKeySpec(Key, "AES"));
		}

		@Override
		public void engineSetCertificateEntry(String Alias, Certificate Cert)
		{
			throw new UnsupportedOperationException("Only AES keys are kept");
		}

		@Override
		public void engineDeleteEntry(String Alias)
		{
			Keys.remove(Alias);
		}

		@Override
		public Enumeration<String> engineAliases()
		{
			return Collections.enumeration(Keys.keySet());
		}

		@Override
		public boolean engineContainsAlias(String Alias)
		{
			return Keys.containsKey(Alias);
		}

		@Override
		public int engineSize()
		{
			return Keys.size();
		}

		@Override
		public boolean engineIsKeyEntry(String Alias)
		{
			return Keys.containsKey(Alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String Alias)
		{
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate Cert)
		{
			return null;
		}

		@Override
		public void engineStore(OutputStream Stream, char[] Password)
		{
			throw new UnsupportedOperationException("The keys live in memory only");
		}

		@Override
		public void engineLoad(InputStream Stream, char[] Password)
		{
		}
	}
}
