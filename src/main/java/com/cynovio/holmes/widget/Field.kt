/*
 * Declares, with no implementation, the state a form field shares with the widget that shows it:
 * identifiers, stored and mobile values, type, indicator and label, choices, metadata, reference
 * data and formula, numeric and length limits, layout span, and the dirty, missing and error
 * flags. Required and disabled status are asked per screen name.
 */
package com.cynovio.holmes.widget

import com.cynovio.holmes.model.FormFieldFormula
import com.cynovio.holmes.model.Metadata
import com.cynovio.holmes.model.Option
import com.cynovio.holmes.model.repo.Form
import com.cynovio.holmes.model.repo.TemplateFieldRefData
import com.cynovio.holmes.model.repo.refdata.FormFieldRefData

interface Field {

    var id: String?
    var templateFieldId: String?
    var fieldId: String?
    var value: String?
    var mobileValue: String?

    var type: Int
    var indicator: Int
    var label: String

    var options: Collection<Option>?
    var metadata: Metadata?
    var metadataString: String?

    var refData: TemplateFieldRefData?
    var refDataValue: FormFieldRefData?
    var refDataValueString: String?
    var formula: FormFieldFormula?

    var decimalPlaces: Int
    var rounding: Int
    var otp: Boolean
    var maxLength: Int

    var helpText: String?

    var columnSpan: Int

    var isSpan2Columns: Boolean

    var isDirty: Boolean

    var isFieldMissing: Boolean

    val isTodayOnlyEnabled: Boolean

    val isNowOnlyEnabled: Boolean

    var error: String?

    var form: Form?

    fun shouldRetainOriginalImage(): Boolean

    /**
     * FormAddress.initRequiredField skips its required markers whenever this returns true.
     */
    fun hasError(): Boolean

    fun isRequired(screen: String): Boolean

    fun isDisabled(screen: String): Boolean
}
