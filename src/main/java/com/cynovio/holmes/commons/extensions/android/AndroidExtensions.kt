/*
 * Kotlin extensions over Android framework classes, meant to be called directly on a Context,
 * Window, File or Location. They cover file hash checks, version-dependent API choices, system
 * service lookups, permission checks, notification channels and a short click vibration. Most
 * compat helpers test Build.VERSION.SDK_INT and fall back to an older API on earlier releases. The
 * notification helpers share the notificationManager property defined here, so a channel should be
 * created before notify posts to it on Android O and later.
 */
package com.cynovio.holmes.commons.extensions.android

import android.Manifest
import android.app.Activity
import android.app.AlarmManager
import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.location.Location
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.SearchRecentSuggestions
import android.provider.Settings
import android.support.annotation.ColorInt
import android.support.annotation.ColorRes
import android.support.annotation.DrawableRes
import android.support.annotation.RequiresPermission
import android.support.v4.app.ActivityCompat
import android.support.v4.app.NotificationManagerCompat
import android.util.Base64
import android.view.Window
import android.view.WindowManager
import android.webkit.MimeTypeMap

import com.cynovio.holmes.commons.extensions.file.FileUtil
import com.cynovio.holmes.commons.logs.Logger

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

@Deprecated("Moved to another class.", replaceWith = ReplaceWith("validateSha1(checkString: String)", "com.cynovio.holmes.commons.extensions.file"))
fun File.validateSha1(checkString: String): Boolean {
    // Delegates to validate with a fresh SHA-1 digest, so the expected string must be a Base64
    // SHA-1 hash rather than hex.
    return this.validate(
        checkString,
        MessageDigest.getInstance("SHA-1")
    )
}

@Deprecated("Moved to another class.", replaceWith = ReplaceWith("validateSha512(checkString: String)", "com.cynovio.holmes.commons.extensions.file"))
fun File.validateSha512(checkString: String): Boolean {
    return validate(
        checkString,
        MessageDigest.getInstance("SHA-512")
    )
}

@Deprecated("Moved to another class.", replaceWith = ReplaceWith("validate(checkString: String, messageDigest: MessageDigest)", "com.cynovio.holmes.commons.extensions.file"))
fun File.validate(checkString: String, messageDigest: MessageDigest): Boolean {
    // The file is read in 1 KB chunks, so large files never load fully into memory, and use closes
    // the stream even if a read throws.
    val stream = BufferedInputStream(FileInputStream(this))
    stream.use {
        val array = ByteArray(1024)
        var count = it.read(array)
        while (count != -1) {
            // Only count bytes are fed, because the final read usually fills less than the whole
            // buffer.
            messageDigest.update(array, 0, count)
            count = it.read(array)
        }
    }

    // digest() also resets the passed MessageDigest, so the same instance can be reused for
    // another file. NO_WRAP keeps the Base64 text on one line.
    val digest = Base64.encodeToString(messageDigest.digest(), Base64.NO_WRAP)
    // The comparison is exact and case-sensitive. Only the computed value is trimmed, so
    // whitespace around checkString makes the check fail.
    return checkString == digest.trim()
}


//Compat----------------------------------------------------------------------------------------

fun MimeTypeMap.getExtensionFromMimeTypeCompat(mimeType: String?): String? {
    // A null or empty MIME type gives null without any lookup.
    return if (!mimeType.isNullOrEmpty()) MimeTypeMapCompat.getExtensionFromMimeType(mimeType) else null
}

fun MimeTypeMap.getMimeTypeFromExtensionCompat(fileName: String?): String? {
    // The full file name is reduced to its extension with FileUtil before the lookup. A null or
    // empty name gives null.
    return if (!fileName.isNullOrEmpty()) MimeTypeMapCompat.getMimeTypeFromExtension(FileUtil.getFileExtension(fileName)) else null
}

/**
 * Before KitKat this does nothing. On KitKat it only clears translucency, and the color is applied
 * only from Lollipop, where the window must draw the system bar background.
 */
fun Window.setStatusBarColorCompat(@ColorInt color: Int) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            this.statusBarColor = color
        }
    }
}

fun Activity.getColorCompat(@ColorRes color: Int): Int {
    // Context.getColor exists from API 23. Earlier releases fall back to Resources.getColor.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) getColor(color) else resources.getColor(color)
}

/**
 * Saves the query with a null second line.
 */
fun SearchRecentSuggestions.saveRecentQuery(query: String) = saveRecentQuery(query, null)

/**
 * Registers a receiver that other apps' broadcasts don't reach: not exported from API 33, and
 * below that guarded by a signature permission that the manifest declares.
 */
fun Context.registerAppReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
    if (Build.VERSION.SDK_INT >= 33) {
        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
        // Passing a null scheduler means the receiver runs on the main thread.
        registerReceiver(receiver, filter, "$packageName.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null)
    }
}

/**
 * The as casts throw if the service lookup returns null, instead of producing a nullable value.
 */
val Context.downloadManager
    get() = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

val Context.alarmManager
    get() = getSystemService(Context.ALARM_SERVICE) as AlarmManager

val Context.notificationManager
    get() = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager


/**
 * The !! throws if the secure setting has no ANDROID_ID value.
 */
val Context.deviceId: String
    get() = Settings.Secure.getString(this.contentResolver, Settings.Secure.ANDROID_ID)!!

val Context.hasLocationPermissions: Boolean
    get() {
        val fine = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
        // Either permission is enough, so this is true when only coarse location is granted.
        return fine == PackageManager.PERMISSION_GRANTED || coarse == PackageManager.PERMISSION_GRANTED
    }

val Context.hasCoarseLocationPermission: Boolean
    get() = ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED


val Location.info: String
    get() = "coordinates(lat,long)=$latitude,$longitude,time=$time,accu=${accuracy}m"


fun Context.getDrawableCompat(@DrawableRes resId: Int): Drawable {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        getDrawable(resId)
    }else{
        resources.getDrawable(resId)
    }
}

fun Context.createNotificationChannelIfNotExists(id: String, name: String, desc: String, priority: Int) {
    // Channels exist only from Android O, so older releases skip setup entirely.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
        return
    }

    // The lookup result is logged on every call. An existing channel is left as it is, so a new
    // name, description or priority passed here has no effect on it.
    if (notificationManager.getNotificationChannel(id).also {
        Logger.i("NOTIFICATION", "$id = $it")
    } != null){
        return
    }

    // priority is handed to the channel as its importance level.
    val notificationChannel = NotificationChannel(id, name, priority)
    notificationChannel.description = desc

    notificationManager.createNotificationChannel(notificationChannel)
}

fun Context.notify(id: Int, notification: Notification) {
    NotificationManagerCompat.from(this).notify(id, notification)
}

/**
 * The haptic feedback is skipped on devices that report no vibrator.
 */
@RequiresPermission(Manifest.permission.VIBRATE)
fun Context.clickVibrateEffect() {
    val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    if (!vibrator.hasVibrator()){
        return
    }


    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
        // The waveform vibrates for 10 ms at amplitude 96, pauses 20 ms at 64, then vibrates 10 ms
        // at 96, with -1 meaning it does not repeat.
        vibrator.vibrate(
            VibrationEffect.createWaveform(
                longArrayOf(0, 10, 20, 10),
                intArrayOf(0, 96, 64, 96),
                -1
            )
        )
    }else{
        // Before O, amplitude cannot be set, so a single 15 ms pulse is used.
        vibrator.vibrate(15)
    }
}
