/*
 * A spooled job's state: waiting, printing, completed, failed or unknown.
 */
package com.starmicronics.stario10

enum class SpoolJobState {
    Unknown,
    Waiting,
    Printing,
    Completed,
    Failed,
}
