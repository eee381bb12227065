package com.dalvenor.claudeusage.data

/** The outcome of one fetch; a success always reads "OK". */
sealed class FetchResult(val message: String) {
    class Success(val data: UsageData?) : FetchResult("OK")
    class Error(val kind: ErrorKind, message: String) : FetchResult(message)
}
