/*
 * Edits one Address through seven text inputs and exposes it as the field's value in JSON. Setting
 * value parses JSON into address and fills the inputs. Once bindListeners has run, every edit
 * writes the input's text into the matching Address property, pushes the JSON (or an empty string
 * when the address prints as empty) through updateFieldValue, and refreshes a summary line and a
 * navigation button from Address.toString(). The getter, the setter path and all seven watchers
 * share the one address object and dereference it with !!. Only city and province also get
 * required markers.
 */
package com.cynovio.holmes.widget

import android.content.Context
import android.support.design.widget.TextInputLayout
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import com.cynovio.holmes.R
import com.cynovio.holmes.commons.ui.util.UIUtils
import com.cynovio.holmes.commons.ui.widget.NavigationLauncherButton
import com.cynovio.holmes.commons.util.GsonUtil
import com.cynovio.holmes.commons.util.StringUtils
import com.cynovio.holmes.model.FormFieldIndicator
import com.cynovio.holmes.model.repo.Address

/**
 * The required flag is copied onto the base widget in init; the layout resource is fixed to the
 * address layout, and headerId is passed through unchanged.
 */
class FormAddress(context: Context, formField: Field,
                  required: Boolean, headerId: Int) : FormWidget(context, formField, R.layout.widget_form_address, headerId) {

    /**
     * Starts as an empty Address and is replaced only by a successful parse in applyValue; nothing
     * shown sets it to null, which the !! dereferences in the text watchers depend on.
     */
    private var address: Address? = Address()

    /**
     * One input per Address part: unitLotNo, buildingName, street, barangayVillage, city, province
     * and zipCode, in that order.
     */
    private val unitLotNo: EditText
    private val bldgName: EditText
    private val street: EditText
    private val barangayVillage: EditText
    private val city: EditText
    private val province: EditText
    private val zipCode: EditText
    /**
     * Wrapping layouts of the seven inputs; all of them receive showError in init, and city and
     * province are also passed to initTextInputLayoutRequired.
     */
    private val unitLotNoTxtInLayout: TextInputLayout
    private val bldgNameTxtInLayout: TextInputLayout
    private val streetTxtInLayout: TextInputLayout
    private val barangayVillageTxtInLayout: TextInputLayout
    private val cityTxtInLayout: TextInputLayout
    private val provinceTxtInLayout: TextInputLayout
    private val zipCodeTxtInLayout: TextInputLayout

    /**
     * The getter always serializes address, even when every part is empty, whereas updateValue
     * sends an empty string in that case; the setter delegates to applyValue.
     */
    override var value: String?
        get() = GsonUtil.toJson(address, Address::class.java)
        set(value) = applyValue(value)

    /**
     * Views must be looked up first, because initErrorMessage and the indicator check read them;
     * each cast throws if an id is missing or is bound to another view type.
     */
    init {
        unitLotNo = getAddressFieldViewById(R.id.unit_lot_no)
        bldgName = getAddressFieldViewById(R.id.bldg_name)
        street = getAddressFieldViewById(R.id.street)
        barangayVillage = getAddressFieldViewById(R.id.barangay_village)
        city = getAddressFieldViewById(R.id.city)
        province = getAddressFieldViewById(R.id.province)
        zipCode = getAddressFieldViewById(R.id.zip_code)
        unitLotNoTxtInLayout = getTextInputLayoutById(R.id.widget_unit_lot_no)
        bldgNameTxtInLayout = getTextInputLayoutById(R.id.widget_bldg_name)
        streetTxtInLayout = getTextInputLayoutById(R.id.widget_street)
        barangayVillageTxtInLayout = getTextInputLayoutById(R.id.widget_barangay_village)
        cityTxtInLayout = getTextInputLayoutById(R.id.widget_city)
        provinceTxtInLayout = getTextInputLayoutById(R.id.widget_province)
        zipCodeTxtInLayout = getTextInputLayoutById(R.id.widget_zip_code)
        this.required = required
        // The dispatch status icon is visible only when the field's indicator decodes to
        // DispatchAddress, and it is removed from layout otherwise.
        val indicator = FormFieldIndicator.fromInt(formField.indicator)
        val iconView = layout.findViewById<View>(R.id.form_address_dispatch_status_icon) as ImageView
        iconView.visibility = if (FormFieldIndicator.DispatchAddress == indicator) View.VISIBLE else View.GONE
        initErrorMessage()
    }

    /**
     * Replaces address with the parsed value. When parsing yields null, address, the EditTexts and
     * summary keep their previous content. If listeners are already bound, each setText below fires
     * afterTextChanged, which writes the same trimmed text back and pushes an update.
     */
    private fun applyValue(value: String?) {
        val parsed: Address? = GsonUtil.fromJson(value, Address::class.java)
        if (parsed == null) {
            return
        }
        // Because the reference is replaced first, the watchers fired by the setText calls below
        // write into the new object, not the old one.
        address = parsed
        unitLotNo.setText(StringUtils.trim(address!!.unitLotNo))
        bldgName.setText(StringUtils.trim(address!!.buildingName))
        street.setText(StringUtils.trim(address!!.street))
        barangayVillage.setText(StringUtils.trim(address!!.barangayVillage))
        city.setText(StringUtils.trim(address!!.city))
        province.setText(StringUtils.trim(address!!.province))
        zipCode.setText(StringUtils.trim(address!!.zipCode))
        // Refreshing here keeps the summary in step even before listeners are bound, when setText
        // triggers no update.
        onValuesUpdated()
    }

    /**
     * Applies the state to the children of the address container through the base class helper
     * rather than to each EditText one by one.
     */
    override fun setFormFieldEnabled(isEnabled: Boolean) {
        val layout_address = layout.findViewById<ViewGroup>(R.id.field_address_layout)
        super.enableLayoutChildFields(layout_address, isEnabled)
    }

    /**
     * Derives the summary text from Address.toString(). When that string is empty, the summary and
     * the navigation button are both hidden and the old text stays in the hidden TextView.
     * Otherwise the string becomes both the shown text and the navigation destination, together
     * with the address's navigation coordinates.
     */
    private fun onValuesUpdated() {
        if (address == null) {
            return
        }
        val addressStr = address!!.toString()
        var textView = layout.findViewById<View>(R.id.form_address_display_value) as TextView
        // Both views are looked up on every refresh rather than cached in fields.
        var addressNavigationLauncher = layout.findViewById<View>(R.id.form_address_nav_launcher) as NavigationLauncherButton
        if (TextUtils.isEmpty(addressStr)) {
            addressNavigationLauncher.visibility = View.GONE
            textView.visibility = View.GONE
            return
        }
        textView.text = addressStr
        textView.visibility = View.VISIBLE
        addressNavigationLauncher.setDestinationString(addressStr)
        val latitude = address!!.latitudeForNavigation
        val longitude = address!!.longitudeForNavigation
        addressNavigationLauncher.setDestinationLatLong(latitude, longitude)
        addressNavigationLauncher.visibility = View.VISIBLE
    }

    /**
     * Called by each input's focus listener when that input loses focus.
     */
    private fun hideSoftKeyboard(input: EditText) {
        UIUtils.hideSoftKeyboard(context, input)
    }

    /**
     * Leaves required markers alone while the field already reports an error. Otherwise only city
     * and province are checked against their current values in address; the other five parts never
     * get a required marker.
     */
    public override fun initRequiredField() {
        if (formField!!.hasError()) {
            return
        }
        initTextInputLayoutRequired(address?.city, cityTxtInLayout)
        initTextInputLayoutRequired(address?.province, provinceTxtInLayout)
    }

    /**
     * Runs once from init, after all seven layouts are assigned.
     */
    private fun initErrorMessage() {
        super.showError(unitLotNoTxtInLayout)
        super.showError(bldgNameTxtInLayout)
        super.showError(streetTxtInLayout)
        super.showError(barangayVillageTxtInLayout)
        super.showError(cityTxtInLayout)
        super.showError(provinceTxtInLayout)
        super.showError(zipCodeTxtInLayout)
    }

    private fun getTextInputLayoutById(id: Int): TextInputLayout {
        return layout.findViewById(id) as TextInputLayout
    }

    private fun getAddressFieldViewById(id: Int): EditText {
        return layout.findViewById(id) as EditText
    }

    /**
     * An address that prints as empty is stored as an empty string rather than as JSON, so
     * clearing every input leaves the field value blank. In either case the summary is refreshed
     * afterwards.
     */
    private fun updateValue() {
        if (TextUtils.isEmpty(address.toString())) {
            super.updateFieldValue("")
        } else {
            super.updateFieldValue(GsonUtil.toJson(address, Address::class.java))
        }
        onValuesUpdated()
    }

    /**
     * Each of the seven inputs gets the same pair: a focus listener that hides the keyboard when
     * focus leaves, and a watcher in which only afterTextChanged does work.
     */
    override fun bindListeners() {
        unitLotNo.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    hideSoftKeyboard(unitLotNo)
                }
            }
        }
        unitLotNo.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
                // Do nothing.
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                // Do nothing.
            }

            override fun afterTextChanged(s: Editable) {
                // The property is written before updateValue, so the JSON that is pushed and the
                // summary already include this edit.
                address!!.unitLotNo = StringUtils.trim(s.toString())
                updateValue()
                // The missing indicator follows only this input. For example, clearing street
                // shows it even when the other six are filled, and typing one character into zip
                // code hides it even when all the others are empty.
                val showFieldMissingIndicator = TextUtils.isEmpty(s.toString()) || TextUtils.isEmpty(unitLotNo.text.toString())
                toggleMissingFieldIndicatorDisplay(showFieldMissingIndicator)
            }
        })
        bldgName.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    hideSoftKeyboard(bldgName)
                }
            }
        }
        bldgName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
                // Do nothing.
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                // Do nothing.
            }

            override fun afterTextChanged(s: Editable) {
                address!!.buildingName = StringUtils.trim(s.toString())
                updateValue()
                // Same per-input rule as the unit/lot watcher; whichever input was edited last
                // decides the indicator.
                val showFieldMissingIndicator = TextUtils.isEmpty(s.toString()) || TextUtils.isEmpty(bldgName.text.toString())
                toggleMissingFieldIndicatorDisplay(showFieldMissingIndicator)
            }
        })
        street.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    hideSoftKeyboard(street)
                }
            }
        }
        street.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
                // Do nothing.
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                // Do nothing.
            }

            override fun afterTextChanged(s: Editable) {
                address!!.street = StringUtils.trim(s.toString())
                updateValue()
                val showFieldMissingIndicator = TextUtils.isEmpty(s.toString()) || TextUtils.isEmpty(street.text.toString())
                toggleMissingFieldIndicatorDisplay(showFieldMissingIndicator)
            }
        })
        barangayVillage.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    hideSoftKeyboard(barangayVillage)
                }
            }
        }
        barangayVillage.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
                // Do nothing.
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                // Do nothing.
            }

            override fun afterTextChanged(s: Editable) {
                address!!.barangayVillage = StringUtils.trim(s.toString())
                updateValue()
                val showFieldMissingIndicator =
                        TextUtils.isEmpty(s.toString()) || TextUtils.isEmpty(barangayVillage.text.toString())
                toggleMissingFieldIndicatorDisplay(showFieldMissingIndicator)
            }
        })
        city.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    hideSoftKeyboard(city)
                }
            }
        }
        city.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
                // Do nothing.
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                // Do nothing.
            }

            override fun afterTextChanged(s: Editable) {
                address!!.city = StringUtils.trim(s.toString())
                updateValue()
                val showFieldMissingIndicator = TextUtils.isEmpty(s.toString()) || TextUtils.isEmpty(city.text.toString())
                toggleMissingFieldIndicatorDisplay(showFieldMissingIndicator)
                // Unlike the first four parts, city also refreshes its required marker on each
                // edit, using the raw text of the input rather than the value stored in address.
                initTextInputLayoutRequired(s.toString(), cityTxtInLayout)
            }

        })
        province.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    hideSoftKeyboard(province)
                }
            }
        }
        province.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
                // Do nothing.
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                // Do nothing.
            }

            override fun afterTextChanged(s: Editable) {
                address!!.province = StringUtils.trim(s.toString())
                updateValue()
                val showFieldMissingIndicator = TextUtils.isEmpty(s.toString()) || TextUtils.isEmpty(province.text.toString())
                toggleMissingFieldIndicatorDisplay(showFieldMissingIndicator)
                // Province repeats the city rule; initRequiredField reads the stored address
                // values, while this call reads the raw input.
                initTextInputLayoutRequired(s.toString(), provinceTxtInLayout)
            }

        })
        zipCode.onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!hasFocus) {
                    hideSoftKeyboard(zipCode)
                }
            }
        }
        zipCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int,
                                           count: Int, after: Int) {
                // Do nothing.
            }

            override fun onTextChanged(s: CharSequence, start: Int,
                                       before: Int, count: Int) {
                // Do nothing.
            }

            // Like the first four parts, zip code updates the value and the indicator but gets no
            // required marker.
            override fun afterTextChanged(s: Editable) {
                address!!.zipCode = StringUtils.trim(s.toString())
                updateValue()
                val showFieldMissingIndicator = TextUtils.isEmpty(s.toString()) || TextUtils.isEmpty(zipCode.text.toString())
                toggleMissingFieldIndicatorDisplay(showFieldMissingIndicator)
            }

        })
    }

}
