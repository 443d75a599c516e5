/*
 * Thrown when the printer is not found; error code stays None.
 */
package com.starmicronics.stario10

class StarIO10NotFoundException(message: String) : StarIO10Exception(message)
