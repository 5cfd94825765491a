/*
 * Writes capture metadata into the EXIF block of the image at resizedImageUri. It copies the
 * capture timestamp from oldExif when that has one. When a Location is given, it stores latitude
 * and longitude as EXIF degree, minute and second rationals, plus hemisphere references. The two
 * converters build those rational strings for photoExifGenerator, which saves all attributes in
 * one call at the end.
 */
package com.cynovio.holmes.location.utils

import android.location.Location
import android.media.ExifInterface
import com.cynovio.holmes.commons.logs.Logger
import java.io.IOException
import kotlin.math.abs
import kotlin.math.floor

class LocationConverter {

    fun photoExifGenerator(location: Location?, resizedImageUri: String, oldExif: ExifInterface?) {
        try {
            val ei = ExifInterface(resizedImageUri)

            // The timestamp is copied only when oldExif exists and carries one; otherwise the file
            // keeps whatever timestamp it already had.
            if (oldExif?.getAttribute(ExifInterface.TAG_DATETIME) != null) {
                ei.setAttribute(ExifInterface.TAG_DATETIME, oldExif.getAttribute(ExifInterface.TAG_DATETIME))
            }

            if (location != null) {
                ei.setAttribute(ExifInterface.TAG_GPS_LATITUDE, convertLatitudeToDMS(location.latitude))
                ei.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, convertLongitudeToDMS(location.longitude))
                // A latitude of exactly 0 is written as S, because only values above zero count as
                // north.
                ei.setAttribute(
                    ExifInterface.TAG_GPS_LATITUDE_REF,
                    if (location.latitude > 0) {
                        "N"
                    } else {
                        "S"
                    }
                )
                // Likewise a longitude of exactly 0 is written as W.
                ei.setAttribute(
                    ExifInterface.TAG_GPS_LONGITUDE_REF,
                    if (location.longitude > 0) {
                        "E"
                    } else {
                        "W"
                    }
                )
            }
            // Nothing reaches the file until saveAttributes runs, and an IOException from here or
            // from opening the file is only logged, so callers get no failure signal.
            ei.saveAttributes()
        } catch (e: IOException) {
            Logger.e(TAG, "Error Processing Image", e)
        }
    }

    fun convertLongitudeToDMS(lon: Double): String {
        val degree = floor(abs(lon)).toInt()
        // For -33.75: degree 33, minute floor(0.75*60)=45, seconds (33.75-33.75)*3600000=0.0,
        // giving 33/1,45/1,0.0/1000; the sign is dropped here and carried by the reference tag
        // instead.
        val minute = floor((abs(lon) - degree) * 60).toInt()
        // Seconds expressed in thousandths for the EXIF rational
        val seconds = (abs(lon) - (degree + minute / 60.0)) * 3600000
        var longitude = degree.toString() + "/1,"
        longitude += "$minute/1,"
        longitude += "$seconds/1000"
        return longitude
    }

    fun convertLatitudeToDMS(lat: Double): String {
        val degree = floor(abs(lat)).toInt()
        val minute = floor((abs(lat) - degree) * 60).toInt()
        // Seconds expressed in thousandths for the EXIF rational
        val seconds = (abs(lat) - (degree + minute / 60.0)) * 3600000
        var latitudeObj = degree.toString() + "/1,"
        latitudeObj += "$minute/1,"
        latitudeObj += "$seconds/1000"
        return latitudeObj
    }

    companion object {
        val TAG = "LocationConverter"
    }
}
