/*
 * Describes one spool job: every field has a default and can be set only inside the library, and
 * toString joins them all, nesting the settings' own string.
 */
package com.starmicronics.stario10

class StarSpoolJobStatus {
    var jobId               : Int = 0; internal set
    var jobState            : SpoolJobState = SpoolJobState.Unknown; internal set
    var elapsedTime         : Int = 0; internal set
    var jobReceivedInterface: SpoolJobReceivedInterface = SpoolJobReceivedInterface.Unknown; internal set
    var appInfo             : String = ""; internal set
    var hostModel           : String = ""; internal set
    var hostOS              : String = ""; internal set
    var hostIpAddress       : String = ""; internal set
    /**
     * Defaults to retry disabled and a timeout of 0, unlike the no-argument StarSpoolJobSettings,
     * which enables retry.
     */
    var jobSettings         : StarSpoolJobSettings = StarSpoolJobSettings(false, 0); internal set

    override fun toString(): String {
        return  "jobId : $jobId" +
                ", jobState : $jobState" +
                ", elapsedTime : $elapsedTime" +
                ", jobReceivedInterface : $jobReceivedInterface" +
                ", appInfo : $appInfo" +
                ", hostModel : $hostModel" +
                ", hostOS : $hostOS" +
                ", hostIpAddress : $hostIpAddress" +
                ", jobSettings : $jobSettings"
    }
}
