package unified.vpn.sdk

import java.security.MessageDigest

/**
 * The SHA-512 of the text's UTF-8 bytes, as lowercase hex.
 */
internal fun sha512(text: String): String =
    MessageDigest.getInstance("SHA-512")
        .digest(text.toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }
