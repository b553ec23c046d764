/*
 * Reports which required contact fields are missing and lists any required custom fields left
 * empty.
 */
package com.melvinia.beacon.internal.validation.missingfields

import com.melvinia.beacon.internal.domain.model.CustomField

internal data class MissingFields(
        val nameMissing: Boolean,
        val subjectMissing: Boolean,
        val messageMissing: Boolean,
        val emailMissing: Boolean,
        val missingRequiredCustomFields: MutableList<CustomField>
) {
    /**
     * Relies on data-class equality, including list equality. For example, all flags false with an
     * empty list gives true, but a single entry in missingRequiredCustomFields gives false.
     */
    fun hasNoMissingFields() =
            this == MissingFields(
                    nameMissing = false,
                    subjectMissing = false,
                    messageMissing = false,
                    emailMissing = false,
                    missingRequiredCustomFields = mutableListOf()
            )
}
