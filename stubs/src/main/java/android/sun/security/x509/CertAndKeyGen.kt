/*
 * Stand-in for sun-security-android's android.sun.security.x509.CertAndKeyGen (not served by any registry here):
 * only what AdbWifiInstaller calls. A key pair from the JDK and a self-signed X.509 certificate built by BouncyCastle.
 */
package android.sun.security.x509

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

class CertAndKeyGen(private val keyType: String, private val sigAlg: String) {
    private var keyPair: KeyPair? = null

    fun generate(keyBits: Int) {
        keyPair = KeyPairGenerator.getInstance(keyType).apply { initialize(keyBits) }.generateKeyPair()
    }

    val privateKey: PrivateKey get() = checkNotNull(keyPair) { "generate() first" }.private

    /** A certificate for [name], signed with its own key, valid from [firstDate] for [validity] seconds. */
    fun getSelfCertificate(name: X500Name, firstDate: Date, validity: Long): X509Certificate {
        val pair = checkNotNull(keyPair) { "generate() first" }
        val builder = JcaX509v3CertificateBuilder(
            name.bcName, BigInteger.valueOf(System.nanoTime()), firstDate,
            Date(firstDate.time + validity * 1000L), name.bcName, pair.public
        )
        val signer = JcaContentSignerBuilder(sigAlg).build(pair.private)
        return JcaX509CertificateConverter().getCertificate(builder.build(signer))
    }
}
