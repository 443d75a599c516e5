/*
 * Thrown when the printer's model is not supported; error code None.
 */
package com.starmicronics.stario10

class StarIO10UnsupportedModelException(message: String) : StarIO10Exception(message)
