/*
 * Thrown when the printer is in use; error code stays None.
 */
package com.starmicronics.stario10

class StarIO10InUseException(message: String) : StarIO10Exception(message)
