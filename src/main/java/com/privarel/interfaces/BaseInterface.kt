package com.privarel.interfaces

/**
 * Implementers put their UI setup in setComponents, the only member declared here.
 */
interface BaseInterface {
    /**
     * Set up UI components
     */
    fun setComponents()
}
