/*
 * Validates name, email and password input and reads text assets, with the asset name given as the
 * receiver string.
 */
package com.rallarel.SwingCatalyst.presentation.tools.ext

import android.content.res.AssetManager
import java.nio.charset.Charset
import java.util.regex.Pattern

private const val EMAIL_REGEX = "[a-zA-Z0-9_+&*-]+(?:\\.[a-zA-Z0-9_+&*-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,7}"
/**
 * The lookahead requires at least one word character, and the whole value must be 6 to 36
 * characters long.
 */
private const val PASSWORD_REGEX = """^(?=.*\w).{6,36}$"""
private const val NAME_MIN_LENGTH = 2
private const val NAME_MAX_LENGTH = 25

fun String.isNameValid(): Boolean {
    // Whitespace counts toward the inclusive 2 to 25 length.
    return length in NAME_MIN_LENGTH..NAME_MAX_LENGTH
}

fun String.isEmailValid(): Boolean {
    val pattern = Pattern.compile(EMAIL_REGEX, Pattern.CASE_INSENSITIVE)
    return pattern.matcher(this).matches()
}

fun String.isPasswordValid(): Boolean {
    val pattern = Pattern.compile(PASSWORD_REGEX, Pattern.CASE_INSENSITIVE)
    return pattern.matcher(this).matches()
}

fun String.getJsonFromAssets(assetManager: AssetManager): String {
    val stream = assetManager.open(this)
    // The buffer is sized from available(), and the bytes are decoded as UTF-8.
    val size = stream.available()
    val buffer = ByteArray(size)
    stream.read(buffer)
    stream.close()
    val charset = Charset.forName("UTF-8")
    return String(buffer, charset)
}
