/*
 * Defines the app's shared palette: opaque base colors plus translucent white tints for cards and
 * icon backgrounds.
 */
package com.example.safesail.ui.theme

import androidx.compose.ui.graphics.Color

val SafeSailBlack = Color(0xFF000000)
val SafeSailWhite = Color(0xFFFFFFFF)
val SafeSailGray = Color(0xFF9E9E9E)
val SafeSailCard = Color.White.copy(alpha = 0.06f)
val SafeSailIconBg = Color.White.copy(alpha = 0.08f)
val SafeSailEmergency = Color(0xFFFF0000)
