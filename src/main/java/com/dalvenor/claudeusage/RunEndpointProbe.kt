package com.dalvenor.claudeusage

import androidx.compose.runtime.MutableState

import com.dalvenor.claudeusage.data.ApiClient
import com.dalvenor.claudeusage.data.Profile
import com.dalvenor.claudeusage.data.UsageRepository

/** Runs a raw GET probe against the chosen host and path and shows the response. */
internal suspend fun runEndpointProbe(
    repo: UsageRepository,
    endpointProbeRunning: MutableState<Boolean>,
    endpointProbeHost: MutableState<ApiClient.ProbeHost>,
    endpointProbePath: MutableState<String>,
    endpointProbeResult: MutableState<String>,
    endpointProbeProfile: MutableState<Profile>,
) {
    endpointProbeRunning.value = true
    // Placeholder text shown while the request is in flight.
    endpointProbeResult.value = "Probing ${endpointProbeHost.value.origin}${endpointProbePath.value} …"
    val response = repo.probeEndpoint(
        endpointProbeProfile.value,
        endpointProbeHost.value,
        endpointProbePath.value,
    )
    // Host, path and profile are read again after the probe returns, so edits made meanwhile show
    // here. A null response is reported as missing credentials.
    endpointProbeResult.value =
        if (response == null) {
            "No credentials for ${endpointProbeProfile.value.label}"
        } else {
            "GET ${endpointProbeHost.value.origin}${endpointProbePath.value}\nHTTP ${response.code}\n\n${response.body}"
        }
    endpointProbeRunning.value = false
}
