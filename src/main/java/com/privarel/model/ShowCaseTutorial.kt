/*
 * Holds six flags, one per tutorial screen, each false until code marks it seen.
 */
package com.privarel.model

class ShowCaseTutorial (
    var hasSeenHome: Boolean = false,
    var hasSeenCutMain: Boolean = false,
    var hasSeenCutReady: Boolean = false,
    var hasSeenEditMain: Boolean = false,
    var hasSeenEditText: Boolean = false,
    var hasSeenShare: Boolean = false
)
