/*
 * Adds Context helpers for the device id, inflater, colors, connectivity, toasts and dp
 * conversion, plus top-level date parsing and formatting helpers. Server timestamps without
 * fractions are read as UTC into epoch millis and then formatted in the device's default time
 * zone. Millisecond timestamps are parsed with a two-digit fallback and, failing that, the current
 * time. Profile dates are parsed and formatted in the local time zone, not UTC.
 */
package com.rallarel.SwingCatalyst.presentation.tools.ext

import android.content.Context
import android.net.ConnectivityManager
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.rallarel.SwingCatalyst.domain.model.Swing
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

val Context.deviceId: String
    get() = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)

val Context.layoutInflater: LayoutInflater
    get() = LayoutInflater.from(this)

fun Context.color(res: Int): Int {
    return ContextCompat.getColor(this, res)
}

fun Context.isOnline(): Boolean {
    val connectivityManager =
        getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val networkInfo = connectivityManager.activeNetworkInfo
    // activeNetworkInfo is null when there is no network, so this is true only when a network
    // exists and reports itself connected.
    return networkInfo != null && networkInfo.isConnected
}

/**
 * The receiver is nullable, so a null context shows nothing instead of failing.
 */
fun Context?.showToast(message: String) {
    this?.let {
        Toast.makeText(it, message, Toast.LENGTH_SHORT).show()
    }
}

fun Context.convertDpToPixel(dp: Float): Float {
    // densityDpi divided by the 160 dpi baseline gives the scale, so a 480 dpi screen gives 3.0
    // and 8dp becomes 24px.
    return dp * (resources.displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)
}

/**
 * The string is read as UTC by convertStringToMillis, which throws if it cannot be parsed.
 */
fun getDate(time: String) = getDate(convertStringToMillis(time))

fun getDate(milliSeconds: Long): String {

    // This is a 24-hour clock, rendered in the default locale and time zone.
    val formatter = SimpleDateFormat("EEEE, MMMM dd, yyyy 'at' HH:mm", Locale.getDefault())
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = milliSeconds
    return formatter.format(calendar.time)
}

fun getDateItem(time: String) = getDateItem(convertStringToMillis(time))

fun getDateItem(milliSeconds: Long): String {
    val formatter = SimpleDateFormat("EEEE, MMMM dd, yyyy", Locale.getDefault())
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = milliSeconds
    return formatter.format(calendar.time)
}

/**
 * Because when covers the enum exhaustively, adding a SwingType constant fails compilation until
 * it is mapped here.
 */
fun convertToIntSwingType(type: Swing.SwingType): Int {
    return when (type) {
        Swing.SwingType.SWING -> 0
        Swing.SwingType.LESSON -> 1
        Swing.SwingType.TOUR_SWING -> 2
    }
}

fun getDateString(date: Date): String {
    val output = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
    return output.format(date)
}

/**
 * This tries a three-digit fraction first, then a two-digit one in the backup, and finally falls
 * back to the current time, so a parse failure never throws.
 */
fun getDateFromString(string: String): Date {
    val output = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
    return try {
        output.parse(string)!!
    } catch (e: Exception) {
        e.printStackTrace()
        getDateFromStringBackup(string)
    }
}

fun getDateFromStringBackup(string: String): Date {
    val output = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SS", Locale.getDefault())
    return try {
        output.parse(string)!!
    } catch (e: Exception) {
        e.printStackTrace()
        Date()
    }
}

fun convertStringToMillis(date: String): Long {
    val input = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
    // With UTC set, the text is taken as a UTC instant. Trailing text such as fractional seconds
    // is ignored, because parse does not have to consume the whole string.
    input.timeZone = TimeZone.getTimeZone("UTC")
    val output = input.parse(date)!!
    return output.time
}

fun getDateShareFormat(time: String?): String {
    val output = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
    // A null or empty input formats today's date.
    return if (time.isNullOrEmpty())
        output.format(Date())
    else
        output.format(Date(convertStringToMillis(time)))

}

/**
 * The picked day is parsed as local midnight, so the result always ends in 00:00:00.000.
 */
fun convertPickedToDate(picked: String): String {
    val output = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
    return getDateString(output.parse(picked)!!)
}

/**
 * Unlike convertStringToMillis, this uses the local time zone, and it throws on unparseable input.
 */
fun getProfileDate(str: String): Date {
    val output = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
    return output.parse(str)!!
}

fun getProfileDateString(date: Date): String {
    val output = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault())
    return output.format(date)
}

fun formatProfileDate(str: String?): String {
    val output = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
    return if (str.isNullOrEmpty())
        output.format(Date())
    else
        output.format(getProfileDate(str))
}

fun formatProfileDate(date: Date): String {
    val output = SimpleDateFormat("MM/dd/yyyy", Locale.getDefault())
    return output.format(date)
}

/**
 * These millis come from a local-time parse, so they differ from convertStringToMillis by the zone
 * offset.
 */
fun convertProfileDateToMillis(str: String): Long {
    return getProfileDate(str).time
}
