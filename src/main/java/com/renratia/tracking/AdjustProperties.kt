/*
 * Serializes the four nullable strings into a JSON object string, with null fields written as
 * empty strings.
 */
package com.renratia.tracking

import org.json.JSONObject

class AdjustProperties(val adgroup: String?, val campaign: String?, val creative: String?, val network: String?) {
    fun toJSON(): String {
        // The keys are capitalized ("Adgroup", "Campaign", "Creative", "Network"), so null and
        // empty inputs give the same output.
        return JSONObject()
                .put("Adgroup", adgroup.orEmpty())
                .put("Campaign", campaign.orEmpty())
                .put("Creative", creative.orEmpty())
                .put("Network", network.orEmpty())
                .toString()
    }
}
