/*
 * Wraps a single image resource ID shown as one tutorial step.
 */
package com.privarel.model

data class TutorialStep(val imageResId: Int)
