/*
 * Thrown when the printer's answer is malformed; no error code set.
 */
package com.starmicronics.stario10

class StarIO10BadResponseException(message: String) : StarIO10Exception(message)
