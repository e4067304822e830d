package unified.vpn.sdk

class RetryService {

    /**
     * Decides whether another attempt follows the failed one.
     */
    fun interface IRetry {
        fun shouldRetry(attempt: Int, limit: Int, error: Throwable): Boolean
    }

    companion object {
        /**
         * Retries any error until the limit of attempts.
         */
        val ALL = IRetry { attempt, limit, _ -> attempt + 1 < limit }
    }

    /**
     * Calls block with 0, 1, 2… until it returns, or until iRetry (ALL when null) allows no
     * further try after an error, which the result then carries.
     */
    suspend fun <T> retry(method: String, attempts: Int, block: suspend (Int) -> T, iRetry: IRetry?): Result<T> {
        // attempt counts from 0 and is passed to both block and the policy.
        val policy = iRetry ?: ALL
        var attempt = 0
        while (true) {
            try {
                return Result.success(block(attempt))
            } catch (e: Exception) {
                // With ALL and attempts 3, block runs at most three times, with 0, 1 and 2.
                if (!policy.shouldRetry(attempt, attempts, e)) {
                    return Result.failure(e)
                }
            }
            attempt++
        }
    }
}
