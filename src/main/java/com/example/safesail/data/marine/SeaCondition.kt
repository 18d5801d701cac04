package com.example.safesail.data.marine

/** Overall sea state. */
enum class SeaCondition { CALM, MODERATE, ROUGH }
