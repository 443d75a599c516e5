/*
 * An error of unknown cause; its error code stays None.
 */
package com.starmicronics.stario10

class StarIO10UnknownException(message: String) : StarIO10Exception(message)
