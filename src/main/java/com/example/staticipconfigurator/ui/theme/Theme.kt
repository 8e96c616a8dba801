/*
 * Wraps app content in the default Material 3 theme, with no custom colors or typography.
 */
package com.example.staticipconfigurator.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun StaticIPConfiguratorTheme(content: @Composable () -> Unit) {
    MaterialTheme(content = content)
}
