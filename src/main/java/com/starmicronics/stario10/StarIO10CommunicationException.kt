/*
 * Thrown when communication with the printer fails; its error code stays None.
 */
package com.starmicronics.stario10

class StarIO10CommunicationException(message: String) : StarIO10Exception(message)
