/*
 * Stand-in for sun-security-android's android.sun.security.x509.X500Name (not served by any registry here):
 * only what AdbWifiInstaller calls. Hands on to BouncyCastle's X500Name.
 */
package android.sun.security.x509

class X500Name(name: String) {
    internal val bcName = org.bouncycastle.asn1.x500.X500Name(name)

    override fun toString(): String = bcName.toString()
}
