import com.jetbrains.codeWithMe.config.ConnectionInfo
import com.jetbrains.codeWithMe.signature.SignatureVerifier
import com.jetbrains.codeWithMe.signature.SignerContext
import java.io.File
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import kotlinx.serialization.json.Json

// Arguments: a ConnectionInfo JSON file, a trusted root certificate (PEM), a signed file (DER), the expected prefix.
fun main(args: Array<String>) {
    val info = Json.decodeFromString<ConnectionInfo>(File(args[0]).readText())
    println(info)
    println(Json.encodeToString(info))

    val root = File(args[1]).inputStream().use {
        CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
    }
    val result = SignatureVerifier(SignerContext(listOf(root)), true).verify(File(args[2]).readBytes(), args[3].toByteArray())
    println(String(result.content))
}
