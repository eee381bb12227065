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
    val host = endpointProbeHost.value
    val path = endpointProbePath.value
    val profile = endpointProbeProfile.value
    // Placeholder text shown while the request is in flight.
    endpointProbeResult.value = "Probing ${host.origin}$path …"
    val response = repo.probeEndpoint(profile, host, path)
    // The result names the host, path and profile that were probed, even if they were edited
    // meanwhile. A null response is reported as missing credentials.
    endpointProbeResult.value =
        if (response == null) {
            "No credentials for ${profile.label}"
        } else {
            "GET ${host.origin}$path\nHTTP ${response.code}\n\n${response.body}"
        }
    endpointProbeRunning.value = false
}
