package unified.vpn.sdk

/**
 * A request's form parameters, sent form-encoded on POST and DELETE.
 */
class SdkRequestBody(val params: Map<String, String>) {
    companion object {
        /**
         * Sends an empty form, the same as a null body.
         */
        fun empty(): SdkRequestBody = SdkRequestBody(emptyMap())
    }
}
