/*
 * Defines four document filters; label turns each into display text by indexing the given
 * AppStrings with a fixed key.
 */
package com.example.safesail.ui.documents

import com.example.safesail.i18n.AppStrings

enum class DocFilter {
    ALL, VALID, EXPIRED, DUE_SOON;

    fun label(t: AppStrings): String = when (this) {
        ALL -> t["all"]
        VALID -> t["valid"]
        EXPIRED -> t["expired"]
        DUE_SOON -> t["soon"]
    }
}
