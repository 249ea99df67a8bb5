/*
 * Tests SignatureVerifier against an RSA chain built in memory, in which a self-signed Root issues
 * Middle and Middle issues Signer. sign wraps content in CMS signed data that embeds Signer and
 * Middle but not Root, so Root can only come from SignerContext. Accepted input comes back without
 * the expected prefix, together with the signer certificate; a wrong prefix, non-CMS bytes,
 * altered content, an unrelated or impostor root and, when the boolean argument is true, an
 * expired signer must raise SignatureException.
 */
package com.jetbrains.codeWithMe.signature

import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import javax.security.auth.x500.X500Principal
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.bouncycastle.asn1.DERSet
import org.bouncycastle.asn1.cms.Attribute
import org.bouncycastle.asn1.cms.AttributeTable
import org.bouncycastle.asn1.cms.CMSAttributes
import org.bouncycastle.asn1.cms.Time
import org.bouncycastle.cert.jcajce.JcaCertStore
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.cms.CMSProcessableByteArray
import org.bouncycastle.cms.CMSSignedDataGenerator
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder

class SignatureVerifierTest {
    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000; certificates default to valid from a day before
     * now to a day after.
     */
    private val day = 86_400_000L
    private val now = System.currentTimeMillis()
    private val rootKey = newKey()
    private val root = certificate("CN=Root", rootKey, "CN=Root", rootKey)
    private val middleKey = newKey()
    private val middle = certificate("CN=Middle", middleKey, "CN=Root", rootKey)
    private val signerKey = newKey()
    private val signer = certificate("CN=Signer", signerKey, "CN=Middle", middleKey)
    private val prefix = "PREFIX:".toByteArray()

    @Test
    fun verifiesContentSignedThroughAChain() {
        // "PREFIX:payload" minus the seven-byte prefix "PREFIX:" leaves "payload".
        val result = SignatureVerifier(SignerContext(listOf(root)), true).verify(sign("PREFIX:payload"), prefix)
        assertEquals("payload", String(result.content))
        // The chain holder is the leaf Signer, not the root.
        assertEquals(signer, result.chainVerifier.holder)
    }

    @Test
    fun rejectsWhatDoesNotVerify() {
        val strict = SignatureVerifier(SignerContext(listOf(root)), true)
        assertFailsWith<SignatureException> { strict.verify(sign("OTHER:payload"), prefix) }
        assertFailsWith<SignatureException> { strict.verify(byteArrayOf(1, 2, 3), prefix) }
        val tampered = sign("PREFIX:payload")
        // ISO-8859-1 maps each byte to one char, so the index is a byte offset into the
        // encapsulated content; turning p into P breaks the signed digest.
        val at = String(tampered, Charsets.ISO_8859_1).indexOf("payload")
        tampered[at] = 'P'.code.toByte()
        assertFailsWith<SignatureException> { strict.verify(tampered, prefix) }

        val otherKey = newKey()
        val otherRoot = certificate("CN=Other", otherKey, "CN=Other", otherKey)
        val forgedRoot = certificate("CN=Root", otherKey, "CN=Root", otherKey)
        // otherRoot offers no issuer named CN=Root, so no path exists; forgedRoot has that name
        // but a different key, so Middle's signature check fails.
        for (roots in listOf(otherRoot, forgedRoot)) {
            assertFailsWith<SignatureException> {
                SignatureVerifier(SignerContext(listOf(roots)), true).verify(sign("PREFIX:payload"), prefix)
            }
        }

        // Valid from two days ago until one day ago, with a signing time one second into that
        // window; the strict verifier still rejects it, while the lenient one returns the content.
        val expired = certificate("CN=Signer", signerKey, "CN=Middle", middleKey, now - 2 * day, now - day)
        val signedWhileValid = sign("PREFIX:old", expired, now - 2 * day + 1000)
        assertFailsWith<SignatureException> { strict.verify(signedWhileValid, prefix) }
        val lenient = SignatureVerifier(SignerContext(listOf(root)), false).verify(signedWhileValid, prefix)
        assertEquals("old", String(lenient.content))
    }

    /**
     * Fresh 2048-bit RSA pair on each call.
     */
    private fun newKey(): KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()

    private fun certificate(
        subject: String,
        key: KeyPair,
        issuer: String,
        issuerKey: KeyPair,
        from: Long = now - day,
        to: Long = now + day,
    ): X509Certificate {
        val builder = JcaX509v3CertificateBuilder(
            X500Principal(issuer), BigInteger.valueOf(System.nanoTime()), Date(from), Date(to), X500Principal(subject), key.public,
        )
        // Signed with the issuer's private key, so only the issuer's public key verifies it.
        val holder = builder.build(JcaContentSignerBuilder("SHA256withRSA").build(issuerKey.private))
        return JcaX509CertificateConverter().getCertificate(holder)
    }

    /**
     * The CMS signature always uses signerKey, so the expired certificate, which holds the same
     * public key, still matches it.
     */
    private fun sign(content: String, certificate: X509Certificate = signer, signedAt: Long = now): ByteArray {
        val signingTime = AttributeTable(Attribute(CMSAttributes.signingTime, DERSet(Time(Date(signedAt)))))
        val generator = CMSSignedDataGenerator()
        generator.addSignerInfoGenerator(
            JcaSignerInfoGeneratorBuilder(JcaDigestCalculatorProviderBuilder().build())
                .setSignedAttributeGenerator(DefaultSignedAttributeTableGenerator(signingTime))
                .build(JcaContentSignerBuilder("SHA256withRSA").build(signerKey.private), certificate),
        )
        generator.addCertificates(JcaCertStore(listOf(certificate, middle)))
        // true encapsulates the content in the output, which the content checks and the tamper
        // step rely on.
        return generator.generate(CMSProcessableByteArray(content.toByteArray()), true).encoded
    }
}
