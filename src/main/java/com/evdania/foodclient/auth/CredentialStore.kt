/*
 * Declares storage for a single DeviceRecord that can be read, written or reset. Each method lists
 * the same set of key store, key, cipher, certificate and I/O exceptions, so an implementation may
 * fail on any of these.
 */
package com.evdania.foodclient.auth

interface CredentialStore {
    @Throws(
        java.security.InvalidKeyException::class,
        java.security.NoSuchAlgorithmException::class,
        java.security.InvalidAlgorithmParameterException::class,
        java.security.KeyStoreException::class,
        java.security.cert.CertificateException::class,
        java.io.IOException::class,
        java.security.UnrecoverableKeyException::class,
        java.security.NoSuchProviderException::class,
        javax.crypto.NoSuchPaddingException::class,
        javax.crypto.IllegalBlockSizeException::class,
        javax.crypto.BadPaddingException::class,
    )
    fun read(): DeviceRecord

    @Throws(
        java.security.InvalidKeyException::class,
        java.security.NoSuchAlgorithmException::class,
        java.security.InvalidAlgorithmParameterException::class,
        java.security.KeyStoreException::class,
        java.security.cert.CertificateException::class,
        java.io.IOException::class,
        java.security.UnrecoverableKeyException::class,
        java.security.NoSuchProviderException::class,
        javax.crypto.NoSuchPaddingException::class,
        javax.crypto.IllegalBlockSizeException::class,
        javax.crypto.BadPaddingException::class,
    )
    fun write(record: DeviceRecord)

    @Throws(
        java.security.InvalidKeyException::class,
        java.security.NoSuchAlgorithmException::class,
        java.security.InvalidAlgorithmParameterException::class,
        java.security.KeyStoreException::class,
        java.security.cert.CertificateException::class,
        java.io.IOException::class,
        java.security.UnrecoverableKeyException::class,
        java.security.NoSuchProviderException::class,
        javax.crypto.NoSuchPaddingException::class,
        javax.crypto.IllegalBlockSizeException::class,
        javax.crypto.BadPaddingException::class,
    )
    /**
     * Reset returns a DeviceRecord rather than Unit, so the caller gets a record back after the
     * reset.
     */
    fun reset(): DeviceRecord
}
