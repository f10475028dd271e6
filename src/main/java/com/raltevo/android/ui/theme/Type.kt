package com.raltevo.android.ui.theme

import androidx.compose.material3.Typography

// Material 3's default type scale; the screens set their own sizes where they differ.
val AppTypography = Typography()
