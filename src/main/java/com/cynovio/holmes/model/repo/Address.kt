/*
 * ORMLite row for a location that holds text address parts and coordinates. toString joins the
 * non-empty parts into one line. The companion's isValid requires city and province.
 */
package com.cynovio.holmes.model.repo

import android.text.TextUtils
import com.j256.ormlite.field.DatabaseField
import com.j256.ormlite.table.DatabaseTable
import java.util.Date

@DatabaseTable(tableName = "address")
class Address {
    @DatabaseField
    var unitLotNo: String? = null
    @DatabaseField
    var buildingName: String? = null
    @DatabaseField
    var street: String? = null
    @DatabaseField
    var barangayVillage: String? = null
    @DatabaseField
    var city: String? = null
    @DatabaseField
    var zipCode: String? = null
    @DatabaseField
    var country: String? = null
    @DatabaseField
    var province: String? = null
    /**
     * Defaults to 0.0, and the navigation getters treat 0.0 as "no coordinate".
     */
    @DatabaseField
    var latitude: Double = 0.toDouble()
    @DatabaseField
    var longitude: Double = 0.toDouble()
    @DatabaseField
    var accuracy: Float? = null
    @DatabaseField
    var timestamp: Date? = null
    /**
     * Transient at JVM level, so serializers that skip transient fields, such as Gson by default,
     * leave it out. ORMLite still stores it and assigns it on create.
     */
    @Transient
    @DatabaseField(generatedId = true)
    var mobileAddressId: Int = 0

    constructor() {}

    constructor(latitude: Double, longitude: Double) {
        this.latitude = latitude
        this.longitude = longitude
    }

    /**
     * Gives null instead of 0.0, so an unset latitude is not passed on as a real point.
     */
    val latitudeForNavigation: Double?
        get() = if (latitude == 0.0) {
            null
        } else latitude

    val longitudeForNavigation: Double?
        get() = if (longitude == 0.0) {
            null
        } else longitude

    /**
     * True only when both values are strictly greater than zero.
     */
    val isLatLngNotEmpty: Boolean
        get() = latitude > 0 && longitude > 0

    /**
     * Joins the non-empty parts with spaces. A comma goes before city and before the province/zip
     * block unless the text is empty or already ends in one. For example, unit "5", street "Rizal
     * Ave", city "Cebu", province "Cebu" and zip "6000" give "5 Rizal Ave, Cebu, Cebu 6000". City
     * "Cebu" alone gives "Cebu".
     */
    override fun toString(): String {
        val address = StringBuilder()
        if (!TextUtils.isEmpty(unitLotNo)) {
            address.append(unitLotNo)
        }

        if (!TextUtils.isEmpty(buildingName)) {
            if (address.toString().length > 0) {
                address.append(' ')
                address.append(buildingName)
            } else {
                address.append(buildingName)
            }
        }

        if (!TextUtils.isEmpty(street)) {
            if (address.toString().length > 0) {
                address.append(' ')
                address.append(street)
            } else {
                address.append(street)
            }
        }

        if (!TextUtils.isEmpty(barangayVillage)) {
            if (address.toString().length > 0) {
                address.append(' ')
                address.append(barangayVillage)
            } else {
                address.append(barangayVillage)
            }
        }

        if (!TextUtils.isEmpty(city)) {
            if (address.isNotEmpty() && address[address.length - 1] != ',') {
                address.append(',')
            }
            if (address.toString().length > 0) {
                address.append(' ')
                address.append(city)
            } else {
                address.append(city)
            }
        }

        // Province and zip share one comma: zip follows province after a space, with no comma
        // between them.
        if (!TextUtils.isEmpty(province) || !TextUtils.isEmpty(zipCode)) {
            if (address.isNotEmpty() && address[address.length - 1] != ',') {
                address.append(',')
            }
            if (!TextUtils.isEmpty(province)) {
                if (address.toString().length > 0) {
                    address.append(' ')
                    address.append(province)
                } else {
                    address.append(province)
                }
            }

            if (!TextUtils.isEmpty(zipCode)) {
                if (address.toString().length > 0) {
                    address.append(' ')
                    address.append(zipCode)
                } else {
                    address.append(zipCode)
                }
            }
        }

        return address.toString()
    }

    companion object {

        /**
         * We can only consider an address object valid if it has both province and city information
         * @param address The address object to be validated
         */
        fun isValid(address: Address?): Boolean {
            // Returns false for a null address or one with an empty or null city or province.
            return address != null
                    && (!TextUtils.isEmpty(address.city)
                    && !TextUtils.isEmpty(address.province))
        }
    }
}
